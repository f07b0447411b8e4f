package ca.lanrazo.application.view.tree;

import ca.lanrazo.api.dto.library.ToolDto;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.scene.control.TreeItem;

/**
 * The Tools section's model: the project's tools rendered as leaf rows. Owned by
 * {@link ProjectTreeView}.
 */
final class ToolsSection {

    private final Supplier<TreeItem<Object>> toolsNode;
    private final Consumer<Runnable> preserve;

    private List<ToolDto> tools = List.of();

    ToolsSection(Supplier<TreeItem<Object>> toolsNode, Consumer<Runnable> preserve) {
        this.toolsNode = toolsNode;
        this.preserve = preserve;
    }

    /**
     * Set the tools and rebuild the rows through the {@code preserve} wrapper.
     */
    void set(List<ToolDto> projectTools) {
        // A null argument becomes an empty list. The copy keeps later changes to the caller's list
        // out of the rows.
        this.tools = projectTools == null ? List.of() : List.copyOf(projectTools);
        preserve.accept(this::rebuildRows);
    }

    private void rebuildRows() {
        TreeItem<Object> node = toolsNode.get();
        // With no Tools node yet, the tools are still stored but no rows are built until the next
        // set.
        if (node == null) {
            return;
        }
        node.getChildren().clear();
        for (ToolDto tool : tools) {
            node.getChildren().add(new TreeItem<Object>(tool));
        }
    }
}
