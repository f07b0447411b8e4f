package ca.lanrazo.application.view.tree;

import ca.lanrazo.api.dto.ProjectStateDto;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

/**
 * Owns the project-outline parts projection: binding, listener, and the expansion-preserving
 * rebuild of the part rows.
 */
final class PartsSection {

    private final Supplier<TreeItem<Object>> partsNode;
    private final Consumer<Runnable> preserve;

    private ObservableList<ProjectStateDto.PartStateDto> parts;
    private ListChangeListener<ProjectStateDto.PartStateDto> listener;

    /** {@code partsNode} supplies the live parts container row; {@code preserve} rebuilds tree rows
     *  while keeping the current selection. */
    PartsSection(Supplier<TreeItem<Object>> partsNode, Consumer<Runnable> preserve) {
        this.partsNode = partsNode;
        this.preserve = preserve;
    }

    /** Bind the parts projection and (re)build rows, preserving expansion and selection. */
    void bind(ObservableList<ProjectStateDto.PartStateDto> projection) {
        // Detaches from the previous list so it no longer triggers rebuilds.
        if (parts != null && listener != null) {
            parts.removeListener(listener);
        }
        parts = projection;
        // Runs even for null, which empties the part rows. Every later change rebuilds all part
        // rows; there is no in-place path here.
        preserve.accept(this::rebuildRows);
        if (projection != null) {
            listener = change -> preserve.accept(this::rebuildRows);
            projection.addListener(listener);
        }
    }

    private void rebuildRows() {
        TreeItem<Object> node = partsNode.get();
        if (node == null) {
            return;
        }
        // Preserve expansion state so rebuilding doesn't collapse the tree.
        Map<String, Boolean> wasExpanded = TreeRows.partExpansion(node);

        // Cleared before the null check, so a null projection leaves the container empty.
        node.getChildren().clear();
        if (parts == null) {
            return;
        }
        for (ProjectStateDto.PartStateDto part : parts) {
            TreeItem<Object> partRow = new TreeItem<>(part.part());
            // A part with no recorded state starts collapsed, while groups in buildNodeRow start
            // expanded. The same map is queried by part id and by group id.
            partRow.setExpanded(wasExpanded.getOrDefault(part.part().id(), false));
            // Render the part's geometry beneath it as paths + nested groups.
            for (PartPathTree.Node child : PartPathTree.build(part)) {
                partRow.getChildren().add(buildNodeRow(child, wasExpanded));
            }
            node.getChildren().add(partRow);
        }
    }

    private static TreeItem<Object> buildNodeRow(PartPathTree.Node node, Map<String, Boolean> wasExpanded) {
        if (node instanceof PartPathTree.GroupNode groupNode) {
            TreeItem<Object> row = new TreeItem<>(groupNode.group());
            row.setExpanded(wasExpanded.getOrDefault(groupNode.group().id(), true));
            for (PartPathTree.Node child : groupNode.children()) {
                row.getChildren().add(buildNodeRow(child, wasExpanded));
            }
            return row;
        }
        // Node permits only GroupNode and PathNode, so anything that is not a group is a PathNode.
        return new TreeItem<>(((PartPathTree.PathNode) node).path());
    }
}
