package ca.lanrazo.application.controller.tree;

import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.application.controller.SelectionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Wires the project-tree interaction to the host's mutation surface. It is stateless beyond
 * the mutator and the selection manager. Every mutation goes through the {@link TreeMutator};
 * deleting an operation or part clears the selection first. {@link #moveOperationUp}/{@link #moveOperationDown}
 * compute the new top-level order here and apply it with {@link TreeMutator#reorderOperations}.
 */
public final class ProjectTreeController {

    private final TreeMutator mutator;

    // -- Selection --
    private SelectionManager selectionManager;

    public ProjectTreeController(TreeMutator mutator, SelectionManager selectionManager) {
        this.mutator = Objects.requireNonNull(mutator, "mutator");
        // May be null. clearSelection then skips.
        this.selectionManager = selectionManager;
    }

    /** Rebinds the selection manager cleared on delete. */
    public void setSelectionManager(SelectionManager selectionManager) {
        this.selectionManager = selectionManager;
    }

    // -- Operation mutations --

    public void deleteOperation(String operationId) {
        // Selection is cleared before the delete is dispatched, so nothing stays selected that
        // refers to the removed operation.
        clearSelection();
        mutator.deleteOperation(operationId);
    }

    public void setOperationEnabled(String operationId, boolean enabled) {
        mutator.setOperationEnabled(operationId, enabled);
    }

    public void reorderOperations(List<String> operationIdsInOrder) {
        mutator.reorderOperations(operationIdsInOrder);
    }

    /** Reorders ops within a group. */
    public void reorderOperationsInGroup(String groupId, List<String> orderedIds) {
        mutator.reorderOperationsInGroup(groupId, orderedIds);
    }

    /**
     * Move an ungrouped operation one slot earlier in the top-level order; grouped or unknown
     * operations are left alone.
     */
    public void moveOperationUp(String operationId) {
        moveBy(operationId, -1);
    }

    /** Move an ungrouped operation one slot later in the top-level order. */
    public void moveOperationDown(String operationId) {
        moveBy(operationId, 1);
    }

    /** Reassign an operation to a group, or pull it out to top level with {@code null}. */
    public void moveOperationToGroup(String operationId, String targetGroupId) {
        mutator.moveOperationToGroup(operationId, targetGroupId);
    }

    /** "Add to group": move the operation into {@code groupId}. */
    public void addOperationToGroup(String operationId, String groupId) {
        mutator.moveOperationToGroup(operationId, groupId);
    }

    /** "Remove from group": pull the operation back to the top level. */
    public void removeOperationFromGroup(String operationId) {
        mutator.moveOperationToGroup(operationId, null);
    }

    // -- Group mutations --

    public void createGroup(String name) {
        mutator.createGroup(name);
    }

    public void deleteGroup(String groupId) {
        mutator.deleteGroup(groupId);
    }

    public void renameGroup(String groupId, String name) {
        mutator.renameGroup(groupId, name);
    }

    // -- Part / path mutations --

    public void deletePart(String partId) {
        // Same order as deleteOperation: clear the selection first, then delete the part.
        clearSelection();
        mutator.deletePart(partId);
    }

    public void renamePath(String partId, String pathId, String name) {
        mutator.renamePath(partId, pathId, name);
    }

    /** Shifts the ungrouped operation {@code operationId} by {@code delta} within the top-level order. */
    private void moveBy(String operationId, int delta) {
        // Only ungrouped ids are collected, in the order operations() returns them. Grouped
        // operations are neither moved nor counted.
        List<String> ids = new ArrayList<>();
        for (OperationDto op : mutator.operations()) {
            if (op.parentGroupId() == null) {
                ids.add(op.id());
            }
        }
        // Unknown and grouped ids are absent from this list, so the move is dropped.
        int index = ids.indexOf(operationId);
        if (index < 0) {
            return;
        }
        int target = index + delta;
        // Moving the first operation up or the last one down sends no reorder.
        if (target < 0 || target >= ids.size()) {
            return;
        }
        // Example: for ids [a, b, c], moving c up gives index 2 and target 1. Removing c leaves
        // [a, b], and inserting at 1 gives [a, c, b].
        ids.remove(index);
        ids.add(target, operationId);
        // The whole top-level order is sent, not just the moved id.
        mutator.reorderOperations(ids);
    }

    private void clearSelection() {
        if (selectionManager != null) {
            selectionManager.clearSelection();
        }
    }
}
