package ca.lanrazo.application.view.tree;

import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.OperationDto;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.TreeCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

/**
 * Drag-and-drop handlers for the operation tree: drag an entry onto a root-level sibling to
 * {@code reorder}, drag a grouped operation onto a sibling in the same group to reorder within that
 * group, drag an operation onto a {@code group} to move it into that group, or drag a grouped
 * operation onto an ungrouped operation to {@code detach} it back to the root level. A reorder drag
 * shows a horizontal insertion line on the hovered cell's top (upper half) or bottom (lower half)
 * edge and inserts the dragged entry above or below that sibling.
 * <p>
 * The which-zone decisions live in pure helpers ({@link OperationNodes} / {@link OperationReorder});
 * this installs the JavaFX glue and holds the in-flight drag.
 */
final class OperationDragHandlers {

    /** Dragboard format for the dragged entry's id (operations and groups alike). */
    static final DataFormat OPERATION_FORMAT = new DataFormat("application/x-lanrazo-operation");

    /**
     * These replace the cell's whole inline style. Clearing resets it to "", so the cell must
     * carry no other inline style.
     */
    private static final String INSERT_ABOVE = "-fx-border-color: -fx-accent; -fx-border-width: 2 0 0 0;";
    private static final String INSERT_BELOW = "-fx-border-color: -fx-accent; -fx-border-width: 0 0 2 0;";
    private static final String MOVE_INTO = "-fx-background-color: derive(-fx-accent, 80%);";
    private static final String DETACH_OUT = "-fx-border-color: -fx-accent; -fx-border-width: 0 0 0 3; -fx-background-color: derive(-fx-accent, 88%);";

    /**
     * Read on every drag event, so the current list and callbacks apply. A null callback turns the
     * matching drop into a no-op.
     */
    private final Supplier<ObservableList<OperationDto>> operations;
    private final Supplier<Consumer<List<String>>> onReorder;
    private final Supplier<BiConsumer<String, List<String>>> onReorderInGroup;
    private final Supplier<ProjectTreeView.GroupOperationHandler> groupHandler;

    /** Id of the entry being dragged, or null when no drag is in flight. */
    private String draggedEntryId;

    OperationDragHandlers(Supplier<ObservableList<OperationDto>> operations,
                          Supplier<Consumer<List<String>>> onReorder,
                          Supplier<BiConsumer<String, List<String>>> onReorderInGroup,
                          Supplier<ProjectTreeView.GroupOperationHandler> groupHandler) {
        this.operations = operations;
        this.onReorder = onReorder;
        this.onReorderInGroup = onReorderInGroup;
        this.groupHandler = groupHandler;
    }

    /** Installs drag-source + drop target handlers on an operation cell. */
    void installOperation(TreeCell<Object> cell, OperationDto op) {
        installDragSource(cell, op.id());
        cell.setOnDragOver(event -> {
            if (event.getDragboard().hasContent(OPERATION_FORMAT)) {
                // Must be checked before the reorder test. A grouped op over an ungrouped op also
                // passes isReorderTarget, because the ids differ.
                if (isDetachTarget(op.id())) {
                    // A grouped op dropped onto an ungrouped op detaches it out of its group; the
                    // target keeps its own membership, so this shows its own accent strip rather
                    // than a sibling insertion line that would imply the target moves too.
                    event.acceptTransferModes(TransferMode.MOVE);
                    cell.setStyle(DETACH_OUT);
                } else if (isReorderTarget(op.id()) || isWithinGroupTarget(op.id())) {
                    // Same-group sibling drop (e.g. grouped op onto a sibling in its group) shows the
                    // plain insertion line; the drop itself is reordered within the shared group.
                    event.acceptTransferModes(TransferMode.MOVE);
                    // Upper half draws the line above, lower half below. The drop handler uses the
                    // same split (>= for below), so the drop lands where the line was drawn.
                    cell.setStyle(event.getY() < cell.getHeight() / 2.0 ? INSERT_ABOVE : INSERT_BELOW);
                }
            }
            // Consumed even when nothing was accepted. Without acceptTransferModes the drop is
            // refused on this cell.
            event.consume();
        });
        cell.setOnDragExited(clearStyle(cell));
        cell.setOnDragDropped(event -> {
            boolean below = event.getY() >= cell.getHeight() / 2.0;
            boolean completed;
            // Same precedence as in drag-over: detach first, then within-group, then root-level
            // reorder.
            if (isDetachTarget(op.id())) {
                completed = detachDragged();
            } else if (isWithinGroupTarget(op.id())) {
                completed = applyWithinGroupReorder(op.id(), below);
            } else {
                completed = applyReorder(op.id(), below);
            }
            event.setDropCompleted(completed);
            event.consume();
        });
        installDragDone(cell);
    }

    /** Strips all drag handlers and style from a cell (for cells that are neither op nor group). */
    void clear(TreeCell<Object> cell) {
        // Cells are reused for other items, so handlers bound to a previous op or group must not
        // survive here.
        cell.setOnDragDetected(null);
        cell.setOnDragOver(null);
        cell.setOnDragExited(null);
        cell.setOnDragDropped(null);
        cell.setOnDragDone(null);
        cell.setStyle("");
    }

    /** Installs drag-source + cell-level drop targets on a group cell. */
    void installGroup(TreeCell<Object> cell, GroupDto group) {
        installDragSource(cell, group.id());
        cell.setOnDragOver(event -> {
            // Drags that did not start in this tree leave draggedEntryId null and are not accepted
            // on groups.
            if (draggedEntryId != null && event.getDragboard().hasContent(OPERATION_FORMAT)) {
                if (draggedIsGroup()) {
                    // A group may be reordered among the root-level nodes (before/after another root
                    // node), but never dropped into another group.
                    if (isReorderTarget(group.id())) {
                        event.acceptTransferModes(TransferMode.MOVE);
                        cell.setStyle(event.getY() < cell.getHeight() / 2.0 ? INSERT_ABOVE : INSERT_BELOW);
                    }
                } else {
                    // Any non-group op is accepted, including one already inside this group. That
                    // drop still calls moveOperationToGroup with its current group.
                    event.acceptTransferModes(TransferMode.MOVE);
                    cell.setStyle(MOVE_INTO);
                }
            }
            event.consume();
        });
        cell.setOnDragExited(clearStyle(cell));
        cell.setOnDragDropped(event -> {
            // Not rechecked against isReorderTarget. applyReorder itself rejects a group dropped
            // on itself.
            boolean completed = draggedIsGroup()
                    ? applyReorder(group.id(), event.getY() >= cell.getHeight() / 2.0)
                    : moveIntoGroup(group.id());
            event.setDropCompleted(completed);
            event.consume();
        });
        installDragDone(cell);
    }

    /** Makes a cell draggable; the dragboard carries the entry id (source-side only). */
    private void installDragSource(TreeCell<Object> cell, String id) {
        cell.setOnDragDetected(event -> {
            // Without a reorder callback no drag starts at all, which also disables moving ops
            // into or out of groups.
            if (onReorder.get() == null) return;
            // The drag-over and drop handlers read this field. The dragboard content is only
            // checked for its format, never read back.
            draggedEntryId = id;
            Dragboard db = cell.startDragAndDrop(TransferMode.MOVE);
            ClipboardContent content = new ClipboardContent();
            content.put(OPERATION_FORMAT, id);
            db.setContent(content);
            event.consume();
        });
    }

    private void installDragDone(TreeCell<Object> cell) {
        cell.setOnDragDone(event -> {
            // Fires on the source cell whether or not the drop completed, ending the in-flight
            // drag. Only the source cell's style is reset here.
            draggedEntryId = null;
            cell.setStyle("");
            event.consume();
        });
    }

    private static EventHandler<DragEvent> clearStyle(TreeCell<Object> cell) {
        return event -> {
            cell.setStyle("");
            event.consume();
        };
    }

    /** True while a drag is in flight and would reorder the dragged entry with {@code targetId}. */
    private boolean isReorderTarget(String targetId) {
        // Compares ids only. Whether both are root-level entries is decided by
        // OperationReorder.reorder at drop time.
        return draggedEntryId != null && !draggedEntryId.equals(targetId);
    }

    /**
     * True when the in-flight drag is a grouped op dropped onto an ungrouped op, i.e. it will detach
     * the dragged op out of its group. Lets the target cell show its own detach indicator instead of a
     * sibling insertion line that would misleadingly imply the ungrouped target moved as well.
     */
    private boolean isDetachTarget(String targetId) {
        return OperationNodes.isDetachDrop(operations.get(), draggedEntryId, targetId);
    }

    /** True when the drop on {@code targetId} would reorder two ops that share a parent group. */
    private boolean isWithinGroupTarget(String targetId) {
        // The drop side is irrelevant here. Only whether a shared-group result exists matters.
        return draggedEntryId != null
                && OperationReorder.reorderWithinGroup(operations.get(), draggedEntryId, targetId, false).isPresent();
    }

    /** Reorders the dragged op among {@code targetId}'s siblings inside their shared group. */
    private boolean applyWithinGroupReorder(String targetId, boolean dropBelow) {
        BiConsumer<String, List<String>> callback = onReorderInGroup.get();
        if (callback != null) {
            OperationReorder.reorderWithinGroup(operations.get(), draggedEntryId, targetId, dropBelow)
                    .ifPresent(gr -> callback.accept(gr.groupId(), gr.order()));
        }
        // Reports completion even with no callback or no resulting order.
        return true;
    }

    /** Moves the dragged (grouped) op to the root level. */
    private boolean detachDragged() {
        if (draggedEntryId == null) return false;
        ProjectTreeView.GroupOperationHandler handler = groupHandler.get();
        if (handler != null) {
            // A null group id moves the op to the root level.
            handler.moveOperationToGroup(draggedEntryId, null);
        }
        return true;
    }

    private boolean draggedIsGroup() {
        return draggedEntryId != null && OperationNodes.isGroup(operations.get(), draggedEntryId);
    }

    /** Reorders the dragged entry (op or group) to just before/after {@code targetId} when the move lands on a valid sibling; the cross-zone rules are enforced by {@link OperationReorder#reorder}. */
    private boolean applyReorder(String targetId, boolean dropBelow) {
        // Also guards against a missing in-flight drag, for which the reorder math would throw on
        // a null id.
        if (draggedEntryId == null || draggedEntryId.equals(targetId)) return false;
        Consumer<List<String>> callback = onReorder.get();
        if (callback != null) {
            OperationReorder.reorder(operations.get(), draggedEntryId, targetId, dropBelow)
                    .ifPresent(callback);
        }
        return true;
    }

    /** Moves the dragged op into {@code groupId}. */
    private boolean moveIntoGroup(String groupId) {
        if (draggedEntryId == null) return false;
        ProjectTreeView.GroupOperationHandler handler = groupHandler.get();
        if (handler != null) {
            handler.moveOperationToGroup(draggedEntryId, groupId);
        }
        return true;
    }
}
