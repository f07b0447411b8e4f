/*
 * Turns mouse clicks and key presses on the project tree into SelectionManager calls and delete
 * callbacks. install adds a press filter that raises the host's mouse-interacting flag, a click
 * handler that finds the clicked cell and calls applyClick, and a key handler for Escape, Delete
 * and Backspace. applyClick keeps anchorPathId between calls: plain, ctrl and anchorless shift
 * clicks on a path set it, a shift-click with an anchor selects the path ids from anchor to target
 * in row order, and clicks on other rows clear it.
 */
package ca.lanrazo.application.view.tree;

import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.PartDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathGroupDto;
import ca.lanrazo.application.controller.SelectionManager;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

/**
 * Applies tree input gestures: click selection, keyboard delete. Owned by {@link ProjectTreeView}.
 *
 * <p>Holds a tiny selection anchor so shift-click can select a run of path rows.
 */
final class TreeInputHandlers {

    /**
     * Read on every event; with no manager, clicks change no selection.
     */
    private final Supplier<SelectionManager> manager;
    private final Supplier<TreeItem<Object>> root;
    /**
     * The host's flag, set true on each mouse press and false when handleClick finishes.
     */
    private final Consumer<Boolean> setMouseInteracting;
    private final Supplier<Consumer<String>> onDeleteOperation;
    private final Supplier<Consumer<String>> onDeletePart;

    /**
     * The last path row clicked or toggled, anchoring shift-based range selection.
     */
    private String anchorPathId;

    TreeInputHandlers(Supplier<SelectionManager> manager, Supplier<TreeItem<Object>> root,
                      Consumer<Boolean> setMouseInteracting,
                      Supplier<Consumer<String>> onDeleteOperation,
                      Supplier<Consumer<String>> onDeletePart) {
        this.manager = manager;
        this.root = root;
        this.setMouseInteracting = setMouseInteracting;
        this.onDeleteOperation = onDeleteOperation;
        this.onDeletePart = onDeletePart;
    }

    void install(TreeView<Object> tree) {
        // Flag mouse interaction on every press; handleClick clears the flag once the click is handled.
        tree.addEventFilter(MouseEvent.MOUSE_PRESSED,
                event -> setMouseInteracting.accept(true));
        // setOnMouseClicked and setOnKeyPressed replace any handler of the same kind already on
        // the tree.
        tree.setOnMouseClicked(this::handleClick);
        tree.setOnKeyPressed(event -> handleKey(tree, event));
    }

    private void handleClick(MouseEvent event) {
        try {
            if (manager.get() == null) {
                return;
            }
            // Let TreeView's disclosure arrows keep their own expand/collapse behavior.
            if (isWithinDisclosureNode(event.getPickResult().getIntersectedNode())) {
                return;
            }
            // Climbs from the picked node to its TreeCell, so clicks on a checkbox, label or
            // padding resolve to the same row.
            TreeCell<?> cell = enclosingCell(event.getPickResult().getIntersectedNode());
            if (cell == null || cell.getTreeItem() == null) {
                return;
            }
            Object item = cell.getTreeItem().getValue();
            if (item == null) {
                return;
            }
            applyClick(item, event.isControlDown(), event.isShiftDown());
        } finally {
            // Runs on every exit, including the early returns, so the flag raised on press is
            // lowered after each handled click.
            setMouseInteracting.accept(false);
        }
    }

    /** Apply a click to the selection manager. */
    void applyClick(Object item, boolean ctrlDown, boolean shiftDown) {
        SelectionManager selectionManager = manager.get();
        if (selectionManager == null) {
            return;
        }
        if (item instanceof PathDto path && (ctrlDown || shiftDown)) {
            // Shift with an anchor replaces the selection with the range between anchor and
            // clicked path and keeps the anchor, so further shift-clicks extend from the same
            // start; shift with no anchor falls through to a toggle.
            if (shiftDown && anchorPathId != null) {
                selectionManager.selectPaths(
                        TreeSelectionKeys.pathRange(TreeRows.pathIds(root.get()), anchorPathId, path.id()));
            } else {
                selectionManager.togglePath(path.id());
                anchorPathId = path.id();
            }
            return;
        }
        // A path group click selects every path id beneath it and clears the anchor.
        if (item instanceof PathGroupDto group) {
            selectionManager.selectPaths(PartPathTree.allPathIds(group));
            anchorPathId = null;
            return;
        }
        // Any other row, including a plain path click, goes through select; only a path row leaves
        // an anchor behind.
        selectionManager.select(item);
        anchorPathId = item instanceof PathDto p ? p.id() : null;
    }

    private void handleKey(TreeView<Object> tree, KeyEvent event) {
        // TreeView's own Escape binding consumes the key, so it is handed on to the scene's handler.
        if (event.getCode() == KeyCode.ESCAPE && tree.getScene() != null) {
            Event.fireEvent(tree.getScene(), event.copyFor(tree.getScene(), tree.getScene()));
            return;
        }
        // Delete and Backspace are handled alike; all other keys are ignored.
        if (event.getCode() != KeyCode.DELETE && event.getCode() != KeyCode.BACK_SPACE) {
            return;
        }
        TreeItem<Object> selectedItem = tree.getSelectionModel().getSelectedItem();
        if (selectedItem == null) {
            return;
        }
        Object item = selectedItem.getValue();
        // Only operation and part rows are deletable from the keyboard, and the event is consumed
        // only when a callback ran.
        if (item instanceof OperationDto op && onDeleteOperation.get() != null) {
            onDeleteOperation.get().accept(op.id());
            event.consume();
        } else if (item instanceof PartDto part && onDeletePart.get() != null) {
            onDeletePart.get().accept(part.id());
            event.consume();
        }
    }

    /** True if {@code node} or an ancestor is a TreeView disclosure arrow. */
    static boolean isWithinDisclosureNode(Node node) {
        for (Node n = node; n != null; n = n.getParent()) {
            // Stops at the first TreeCell so the search stays within the clicked row; a click on
            // the arrow graphic still matches through its disclosure-node parent.
            if (n.getStyleClass().contains("tree-disclosure-node")) {
                return true;
            }
            if (n instanceof TreeCell) {
                return false;
            }
        }
        return false;
    }

    private static TreeCell<?> enclosingCell(Node node) {
        for (Node n = node; n != null; n = n.getParent()) {
            if (n instanceof TreeCell<?> cell) {
                return cell;
            }
        }
        return null;
    }
}
