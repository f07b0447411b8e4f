package ca.lanrazo.application.controller.canvas;

import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.geometry.PathRefDto;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Selector-match highlighting: the matched path ids of the selected operation. Empty whenever no
 *  operation is selected, it is not found, or it has no match set, so the canvas never invents highlights. */
public final class SelectorMatchHighlight {

    private SelectorMatchHighlight() {
    }

    public static Set<String> matchedPathIds(String selectedOperationId, List<OperationDto> operations) {
        if (selectedOperationId == null || operations == null) {
            // Null-safe on both inputs; returns an immutable empty set.
            return Set.of();
        }
        for (OperationDto op : operations) {
            // The first op with the selected id decides; later duplicates are never looked at.
            if (selectedOperationId.equals(op.id())) {
                if (op.matchedPaths() == null) {
                    return Set.of();
                }
                // Duplicate refs to one path collapse to a single id.
                Set<String> ids = new HashSet<>();
                for (PathRefDto ref : op.matchedPaths()) {
                    ids.add(ref.pathId());
                }
                return ids;
            }
        }
        return Set.of();
    }
}
