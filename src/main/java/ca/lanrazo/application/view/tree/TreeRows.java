/*
 * Static helpers that walk a JavaFX TreeItem tree depth-first, either to find one row (by value
 * equality or by an id read from its value) or to snapshot the tree into maps and lists: the
 * nesting signature, an id-to-row index, the expansion flags of group, part and path-group rows,
 * and the path ids in tree order. All of them only read the tree except expandParents, which
 * changes the expansion state of ancestor rows.
 */
package ca.lanrazo.application.view.tree;

import ca.lanrazo.api.dto.PartDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathGroupDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.TreeItem;

/**
 * Lookups and snapshot queries over the operation tree. Rows are resolved by
 * value or id rather than by index.
 */
final class TreeRows {
    private TreeRows() {
    }

    /**
     * Pre-order search that checks the node itself before its children and returns the first
     * match. target must not be null because equals is called on it; a null parent gives null.
     */
    static TreeItem<Object> find(TreeItem<Object> parent, Object target) {
        if (parent == null) {
            return null;
        }
        if (target.equals(parent.getValue())) {
            return parent;
        }
        for (TreeItem<Object> child : parent.getChildren()) {
            TreeItem<Object> found = find(child, target);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Same pre-order search as find, but compares the id taken from each row's value. id must not
     * be null because equals is called on it.
     */
    static TreeItem<Object> findById(TreeItem<Object> parent, String id) {
        if (parent == null) {
            return null;
        }
        if (id.equals(TreeRowValues.id(parent.getValue()))) {
            return parent;
        }
        for (TreeItem<Object> child : parent.getChildren()) {
            TreeItem<Object> found = findById(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Expands every ancestor but not the item itself, so the item's row becomes visible without
     * opening its own children.
     */
    static void expandParents(TreeItem<Object> item) {
        for (TreeItem<Object> parent = item.getParent(); parent != null; parent = parent.getParent()) {
            parent.setExpanded(true);
        }
    }

    /**
     * Snapshots the rendered nesting as parent id to ordered child ids. Top-level
     * entries are keyed by the empty string; groups by their group id.
     */
    static Map<String, List<String>> signature(TreeItem<Object> container) {
        Map<String, List<String>> sig = new LinkedHashMap<>();
        // The container itself is not recorded; only its descendants are. A parent whose children
        // carry no entry id gets no key at all.
        collectSignature(container, "", sig);
        return sig;
    }

    private static void collectSignature(TreeItem<Object> node, String parentKey,
                                         Map<String, List<String>> into) {
        for (TreeItem<Object> child : node.getChildren()) {
            String id = OperationNodes.entryId(child.getValue());
            // A row without an entry id is skipped along with its whole subtree.
            if (id == null) {
                continue;
            }
            // Example: container children a and group row g (group id G) holding b and c give {""
            // -> [a, g's entry id], G -> [b, c]}.
            into.computeIfAbsent(parentKey, k -> new ArrayList<>()).add(id);
            String groupId = OperationNodes.groupId(child.getValue());
            if (groupId != null) {
                // Recursion happens only under group rows. Two groups with the same group id would
                // add their children to one shared list.
                collectSignature(child, groupId, into);
            }
        }
    }

    /** Entry id to row lookup over the whole container. */
    static Map<String, TreeItem<Object>> rowsById(TreeItem<Object> container) {
        Map<String, TreeItem<Object>> into = new HashMap<>();
        collectRowsById(container, into);
        return into;
    }

    private static void collectRowsById(TreeItem<Object> node,
                                        Map<String, TreeItem<Object>> into) {
        for (TreeItem<Object> child : node.getChildren()) {
            String id = OperationNodes.entryId(child.getValue());
            if (id != null) {
                // If two rows share an id, the later one in pre-order overwrites the earlier one.
                into.put(id, child);
            }
            // Descends under every row, including rows without an id, unlike the signature walk.
            collectRowsById(child, into);
        }
    }

    /** Snapshots which group rows are expanded, keyed by group id. */
    static Map<String, Boolean> groupExpansion(TreeItem<Object> container) {
        Map<String, Boolean> into = new HashMap<>();
        collectGroupExpansion(container, into);
        return into;
    }

    private static void collectGroupExpansion(TreeItem<Object> node,
                                              Map<String, Boolean> into) {
        for (TreeItem<Object> child : node.getChildren()) {
            String groupId = OperationNodes.groupId(child.getValue());
            if (groupId != null) {
                into.put(groupId, child.isExpanded());
            }
            collectGroupExpansion(child, into);
        }
    }

    /** Snapshots which part/path-group rows are expanded, keyed by id. */
    static Map<String, Boolean> partExpansion(TreeItem<Object> node) {
        Map<String, Boolean> into = new HashMap<>();
        collectPartExpansion(node, into);
        return into;
    }

    private static void collectPartExpansion(TreeItem<Object> node, Map<String, Boolean> into) {
        for (TreeItem<Object> child : node.getChildren()) {
            Object value = child.getValue();
            // Part ids and path-group ids share one map, so an equal id in both overwrites the
            // earlier entry.
            if (value instanceof PartDto part) {
                into.put(part.id(), child.isExpanded());
            } else if (value instanceof PathGroupDto group) {
                into.put(group.id(), child.isExpanded());
            }
            collectPartExpansion(child, into);
        }
    }

    static List<String> pathIds(TreeItem<Object> root) {
        List<String> ids = new ArrayList<>();
        collectPathIds(root, ids);
        return ids;
    }

    private static void collectPathIds(TreeItem<Object> node, List<String> out) {
        if (node == null) {
            return;
        }
        // Unlike the other walks, this one checks the starting node itself. Ids are added in
        // pre-order, so the list follows the tree's top-to-bottom order.
        if (node.getValue() instanceof PathDto path) {
            out.add(path.id());
        }
        for (TreeItem<Object> child : node.getChildren()) {
            collectPathIds(child, out);
        }
    }
}
