package ca.lanrazo.application.view.tree;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.scene.control.TreeItem;

/**
 * The project-outline scaffolding: the {@code Project / Parts / Operations /
 * Tools} root and its three fixed section nodes.
 */
final class TreeScaffold {
    private final Supplier<TreeItem<Object>> getRoot;
    private final Consumer<TreeItem<Object>> setRoot;
    private TreeItem<Object> partsNode;
    private TreeItem<Object> operationsNode;
    private TreeItem<Object> toolsNode;

    TreeScaffold(Supplier<TreeItem<Object>> getRoot, Consumer<TreeItem<Object>> setRoot) {
        this.getRoot = getRoot;
        this.setRoot = setRoot;
    }

    /**
     * Builds the {@code Project / Parts / Operations / Tools} outline and keeps
     * it; the root is only replaced when the current one no longer holds the
     * parts node.
     */
    void ensureOutline() {
        // Rebuilds whenever the parts node was never built or the root was replaced, for example
        // by ensureOperations(false). A rebuild makes new section nodes, so references from
        // partsNode(), operationsNode() and toolsNode() go stale.
        if (partsNode != null && getRoot.get() != null && getRoot.get().getChildren().contains(partsNode)) {
            return;
        }
        TreeItem<Object> root = expanded("Project");
        partsNode = expanded("Parts");
        operationsNode = expanded("Operations");
        toolsNode = expanded("Tools");
        root.getChildren().add(partsNode);
        root.getChildren().add(operationsNode);
        root.getChildren().add(toolsNode);
        // The root is published only after all three sections are attached.
        setRoot.accept(root);
    }

    void ensureOperations(boolean outline) {
        if (outline) {
            ensureOutline();
            return;
        }
        TreeItem<Object> root = getRoot.get();
        // Any root labelled "Operations" is kept with its children. The "Project" outline root is
        // always replaced here, while the section fields keep pointing at the old nodes.
        if (root == null || !"Operations".equals(root.getValue())) {
            setRoot.accept(expanded("Operations"));
        }
    }

    /** The node operations are rendered into: the section node in outline mode, else the root. */
    TreeItem<Object> operationsContainer(boolean outline) {
        // In outline mode this is null until ensureOutline has run.
        return outline ? operationsNode : getRoot.get();
    }

    TreeItem<Object> partsNode() {
        return partsNode;
    }

    TreeItem<Object> operationsNode() {
        return operationsNode;
    }

    TreeItem<Object> toolsNode() {
        return toolsNode;
    }

    private static TreeItem<Object> expanded(String label) {
        TreeItem<Object> n = new TreeItem<>(label);
        n.setExpanded(true);
        return n;
    }
}
