package ca.lanrazo.application.view.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Key and id helpers for tree selection restore and multi-select.
 */
final class TreeSelectionKeys {
    private TreeSelectionKeys() {
    }

    /** The first non-null id among the arguments, or {@code null}. */
    static String firstNonNull(String... ids) {
        for (String id : ids) {
            if (id != null) {
                return id;
            }
        }
        return null;
    }

    /**
     * Captures the full selection state (part, operation, group, and the sorted
     * path set) as a single comparable string.
     */
    static String selectionKey(String partId, String operationId, String groupId,
                               Collection<String> pathIds) {
        // Sorting a copy makes the key independent of collection order and leaves the caller's
        // collection untouched. Null path ids would make the sort throw.
        List<String> paths = new ArrayList<>(pathIds);
        Collections.sort(paths);
        // Example: part p1, no operation, group g2, paths {b, a} gives
        // "part=p1;op=null;group=g2;paths=[a, b]".
        return "part=" + partId + ";op=" + operationId + ";group=" + groupId
                + ";paths=" + paths;
    }

    /**
     * The contiguous run of path ids from the anchor to the cursor, inclusive,
     * in list order. Falls back to just the cursor when either endpoint is not in
     * the ordered list.
     */
    static List<String> pathRange(List<String> ordered, String fromId, String toId) {
        int from = ordered.indexOf(fromId);
        int to = ordered.indexOf(toId);
        if (from < 0 || to < 0) {
            // A missing anchor or cursor selects only the cursor.
            return List.of(toId);
        }
        // Copied so the result does not track later changes to ordered. Example: ordered [a, b, c,
        // d], from c to a gives [a, b, c]. indexOf uses the first occurrence of a repeated id.
        return new ArrayList<>(ordered.subList(Math.min(from, to), Math.max(from, to) + 1));
    }
}
