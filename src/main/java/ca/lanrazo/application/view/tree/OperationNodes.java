package ca.lanrazo.application.view.tree;

import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.OperationDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure tree-building and drag/drop decision logic for the operation tree.
 * <p>Operation entries are either operations or containers ({@code type="group"}); an operation
 * inside a group carries that group's id as its {@code parentGroupId}. All side-effect-free; the
 * JavaFX DnD wiring lives in {@link OperationDragHandlers}.
 */
public final class OperationNodes {

    private OperationNodes() {}

    /** A tree row; its {@code value} is the {@link GroupDto} (container) or {@link OperationDto} (operation). */
    public record Row(Object value, boolean group, String id, String parentGroupId) {}

    /** One row per operation entry, in list order, each carrying its parent group id (null when ungrouped). */
    public static List<Row> rows(List<OperationDto> operations, List<GroupDto> groups) {
        // Groups with duplicate ids collapse to the last one listed.
        Map<String, GroupDto> byId = groupsById(groups);
        List<Row> rows = new ArrayList<>();
        if (operations != null) {
            for (OperationDto entry : operations) {
                // Only the exact type "group" marks a container. The parent id is copied as-is,
                // with no check that the group exists.
                boolean isGroup = "group".equals(entry.type());
                rows.add(new Row(resolveValue(entry, isGroup, byId), isGroup, entry.id(), entry.parentGroupId()));
            }
        }
        return rows;
    }

    /** Index of the groups by id. */
    public static Map<String, GroupDto> groupsById(List<GroupDto> groups) {
        Map<String, GroupDto> byId = new HashMap<>();
        if (groups != null) for (GroupDto group : groups) byId.put(group.id(), group);
        return byId;
    }

    /**
     * Resolves an operation entry to the tree-row value: the {@link GroupDto} for a group whose
     * record is known, otherwise the {@link OperationDto}.
     */
    public static Object resolveValue(OperationDto entry, boolean isGroup, Map<String, GroupDto> byId) {
        // A group entry with no matching GroupDto stays an OperationDto row. groupId() accepts
        // both forms.
        return isGroup && byId.containsKey(entry.id()) ? byId.get(entry.id()) : entry;
    }

    /** The name of the group entry {@code groupId}, the id as fallback. */
    public static String nodeName(List<OperationDto> operations, String groupId) {
        OperationDto entry = groupEntry(operations, groupId);
        // Falls back to the raw id when no group entry has that id.
        return entry != null ? entry.name() : groupId;
    }

    /** Reflects the group operation's own enabled flag for its checkbox. */
    public static boolean nodeEnabled(List<OperationDto> operations, String groupId) {
        OperationDto entry = groupEntry(operations, groupId);
        // Missing groups count as enabled.
        return entry == null || entry.enabled();
    }

    /** Reflects whether the group is effectively enabled; true when the group entry is missing. */
    public static boolean nodeEffectiveEnabled(List<OperationDto> operations, String groupId) {
        OperationDto entry = groupEntry(operations, groupId);
        // A missing group entry counts as effectively enabled, matching nodeEnabled.
        return entry == null || entry.effectiveEnabled();
    }

    /** The ids of the operations whose parent is {@code groupId}, in list order. */
    public static List<String> childIds(List<OperationDto> operations, String groupId) {
        List<String> ids = new ArrayList<>();
        if (operations != null) {
            for (OperationDto op : operations) {
                // groupId must be non-null. A null id throws here.
                if (groupId.equals(op.parentGroupId())) ids.add(op.id());
            }
        }
        return ids;
    }

    /**
     * The groups an operation can **move into** from its current parent: every group except the
     * parent it already belongs to. Works for an ungrouped operation (parent {@code null}, so all
     * groups) and for a grouped one (its own group excluded).
     */
    public static List<GroupDto> moveTargets(List<GroupDto> groups, String excludeParentGroupId) {
        List<GroupDto> targets = new ArrayList<>();
        if (groups != null) {
            for (GroupDto group : groups) {
                // Group ids must be non-null. A null exclude id keeps every group.
                if (!group.id().equals(excludeParentGroupId)) targets.add(group);
            }
        }
        return targets;
    }

    /** The id of an operation/group tree item, or {@code null} for any other value. */
    public static String entryId(Object value) {
        if (value instanceof OperationDto o) return o.id();
        if (value instanceof GroupDto g) return g.id();
        return null;
    }

    /** The own id of a group tree item (a {@link GroupDto} or a group-typed operation entry), or
     * {@code null} for an operation or any other value. */
    public static String groupId(Object value) {
        if (value instanceof GroupDto g) return g.id();
        if (value instanceof OperationDto o && "group".equals(o.type())) return o.id();
        return null;
    }

    /** True when {@code id} is a group entry in the operations list. */
    public static boolean isGroup(List<OperationDto> operations, String id) {
        return groupEntry(operations, id) != null;
    }

    /**
     * True when dragging grouped operation {@code draggedId} onto {@code targetId} would detach it
     * out of its group: the dragged entry is an operation that is currently a child of a group
     * ({@code parentGroupId != null}) and the target is an ungrouped operation. Groups, same-entry
     * drops, unknown entries, and drops onto a grouped op or a group return false.
     * Drives the target cell's detach indicator (a left-edge accent strip rather than the sibling
     * insertion line, which would wrongly imply the ungrouped target also moves).
     */
    public static boolean isDetachDrop(List<OperationDto> operations, String draggedId, String targetId) {
        if (draggedId == null || draggedId.equals(targetId)) return false;
        OperationDto dragged = operationEntry(operations, draggedId);
        // Groups never detach, and an already ungrouped op has nothing to detach from.
        if (dragged == null || "group".equals(dragged.type()) || dragged.parentGroupId() == null) return false;
        OperationDto target = operationEntry(operations, targetId);
        // The target must be a root-level operation. Root-level groups are handled as move-into
        // targets instead.
        return target != null && !"group".equals(target.type()) && target.parentGroupId() == null;
    }

    private static OperationDto operationEntry(List<OperationDto> operations, String id) {
        if (operations == null || id == null) return null;
        // With duplicate ids, the first entry in list order decides.
        for (OperationDto op : operations) if (id.equals(op.id())) return op;
        return null;
    }

    private static OperationDto groupEntry(List<OperationDto> operations, String groupId) {
        if (operations != null) {
            for (OperationDto op : operations) {
                // Every entry id must be non-null. A null groupId never matches and yields null.
                if ("group".equals(op.type()) && op.id().equals(groupId)) return op;
            }
        }
        return null;
    }
}
