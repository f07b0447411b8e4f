package ca.lanrazo.application.controller.canvas;

import ca.lanrazo.api.dto.OperationDto;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Operation enablement: an operation is EFFECTIVELY enabled only when it and EVERY ancestor
 *  — the group it sits inside, that group's group, and so on to the root — are enabled.
 *  A disabled group disables ALL of its children. Pure and JavaFX-free. */
public final class OperationEnablement {

    private OperationEnablement() {
    }

    /** The ids of every operation that counts as enabled once group chains are honored. */
    public static Set<String> effectivelyEnabledIds(List<OperationDto> operations) {
        // With duplicate ids the later op wins for parent lookups, but each op is still judged on
        // its own flag.
        Map<String, OperationDto> byId = new HashMap<>();
        for (OperationDto op : operations) {
            byId.put(op.id(), op);
        }
        Set<String> enabled = new HashSet<>();
        for (OperationDto op : operations) {
            if (isEffectivelyEnabled(op, byId)) {
                enabled.add(op.id());
            }
        }
        return enabled;
    }

    private static boolean isEffectivelyEnabled(OperationDto op, Map<String, OperationDto> byId) {
        Set<String> seen = new HashSet<>(); // cycle guard: a malformed parent loop must not hang
        for (OperationDto node = op; node != null && seen.add(node.id());
             node = node.parentGroupId() == null ? null : byId.get(node.parentGroupId())) {
            if (!node.enabled()) {
                return false; // any disabled ancestor — its own flag included — disables the op
            }
        }
        return true;
    }
}
