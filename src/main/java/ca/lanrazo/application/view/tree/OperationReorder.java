package ca.lanrazo.application.view.tree;

import ca.lanrazo.api.dto.OperationDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Pure order math for drag-and-drop reordering of the <em>root level</em> (ungrouped operations and
 * groups, which co-reorder together) and, separately, of a single group's children. Given the
 * authoritative {@code operations} list, a dragged id, a target id, and the drop side, returns the
 * new id order to persist.
 *
 * <ul>
 *   <li>{@link #reorder} — root level only. Scans the operations list for entries without a parent
 *       group. Returns empty when either id is not a root entry (a grouped op isn't reorderable at
 *       the root), is unknown, or is the same entry.</li>
 *   <li>{@link #reorderWithinGroup} — children of one group. Returns that group's id plus the new
 *       child-id order when both ids are operations under the <em>same</em> group; empty otherwise.
 *       Drop-below inserts after the target.</li>
 * </ul>
 *
 * Side-effect-free and JavaFX-free; the DnD wiring lives in {@link OperationDragHandlers}.
 */
public final class OperationReorder {

    private OperationReorder() {}

    /**
     * Moves {@code draggedId} to just before/after {@code targetId} in the root-level order.
     *
     * @param operations the authoritative operations list
     * @param draggedId  the root-level entry being dragged (op or group)
     * @param targetId   the root-level entry dropped on
     * @param dropBelow  true to insert after the target, false to insert before it
     * @return the new id order, or empty when it cannot change the layout
     */
    public static Optional<List<String>> reorder(List<OperationDto> operations,
                                                 String draggedId, String targetId, boolean dropBelow) {
        // draggedId must be non-null. A null targetId simply fails the contains check below and
        // yields empty.
        if (operations == null || draggedId.equals(targetId)) return Optional.empty();
        List<String> ids = new ArrayList<>();
        for (OperationDto op : operations) {
            // The root level is every entry without a parent, both ungrouped ops and group
            // entries, in list order.
            if (op.parentGroupId() == null) ids.add(op.id());
        }
        if (!ids.contains(draggedId) || !ids.contains(targetId)) return Optional.empty();
        // Removing first makes the target index refer to the shortened list. Example: [A,B,C,D],
        // drag A below C: [B,C,D], C at 1, insert at 2 → [B,C,A,D].
        ids.remove(draggedId);
        int targetIndex = ids.indexOf(targetId);
        int insertAt = dropBelow ? targetIndex + 1 : targetIndex;
        ids.add(insertAt, draggedId);
        return Optional.of(ids);
    }

    /** A group's id together with the new id order of its children. */
    public record GroupReorder(String groupId, List<String> order) {}

    /**
     * Moves a grouped operation within its own group: both {@code draggedId} and {@code targetId}
     * must be operations under the <em>same</em> group. Returns that group's id plus its children
     * re-ordered with the dragged child spliced just before/after the target; empty when either id
     * is not a grouped operation, the two differ in group, or it can't change anything.
     */
    public static Optional<GroupReorder> reorderWithinGroup(List<OperationDto> operations,
                                                            String draggedId, String targetId, boolean dropBelow) {
        if (operations == null || draggedId.equals(targetId)) return Optional.empty();
        // Null unless both ids are operations under one group, which also rules out group entries.
        String group = sharedGroup(operations, draggedId, targetId);
        if (group == null) return Optional.empty();
        List<String> ids = new ArrayList<>();
        for (OperationDto op : operations) {
            if (group.equals(op.parentGroupId())) ids.add(op.id());
        }
        if (!ids.contains(draggedId) || !ids.contains(targetId)) return Optional.empty();
        ids.remove(draggedId);
        int targetIndex = ids.indexOf(targetId);
        int insertAt = dropBelow ? targetIndex + 1 : targetIndex;
        // Example: children [B,C,D], drag D above B: [B,C], B at 0, insert at 0 → [D,B,C].
        ids.add(insertAt, draggedId);
        return Optional.of(new GroupReorder(group, ids));
    }

    /** The group shared by two operation ids, or null when either is not an operation under the same group. */
    private static String sharedGroup(List<OperationDto> operations, String firstId, String secondId) {
        String firstGroup = groupOfOperation(operations, firstId);
        String secondGroup = groupOfOperation(operations, secondId);
        return firstGroup != null && firstGroup.equals(secondGroup) ? firstGroup : null;
    }

    /** The group an operation id belongs to, or null when it is ungrouped, missing, or is a group entry. */
    private static String groupOfOperation(List<OperationDto> operations, String id) {
        // Every entry id must be non-null. The first entry with a matching id decides.
        for (OperationDto op : operations) {
            if (op.id().equals(id)) {
                return "group".equals(op.type()) ? null : op.parentGroupId();
            }
        }
        return null;
    }
}
