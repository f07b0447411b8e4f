package ca.lanrazo.application.view.tree;

import ca.lanrazo.api.dto.OperationDto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure, JavaFX-free snapshotting of the operations tree's rebuildable structure.
 */
public final class OperationsTreeStructure {

    /** Sentinel parent key for top-level (ungrouped) operations. */
    public static final String TOP_LEVEL = "";

    private OperationsTreeStructure() {
    }

    /**
     * Map from parent key (group id, or {@link #TOP_LEVEL} for a null parent) to the ordered list of
     * operation ids it contains, in current operation order.
     */
    public static Map<String, List<String>> signature(List<OperationDto> projection) {
        // Insertion-ordered. A null projection gives an empty map.
        Map<String, List<String>> sig = new LinkedHashMap<>();
        if (projection != null) {
            for (OperationDto op : projection) {
                // Example: ops a (no parent), b (group g1) and c (no parent) give {TOP_LEVEL=[a,
                // c], g1=[b]}.
                String parent = op.parentGroupId() != null ? op.parentGroupId() : TOP_LEVEL;
                sig.computeIfAbsent(parent, k -> new ArrayList<>()).add(op.id());
            }
        }
        return sig;
    }
}
