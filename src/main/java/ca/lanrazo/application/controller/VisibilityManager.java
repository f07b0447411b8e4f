package ca.lanrazo.application.controller;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Session-only visibility of parts, operations and groups, shared by the trees and the canvas.
 * Everything is visible until hidden; nothing is persisted and the state is not kept per tab
 * (the session clears it on every tab switch). Callers fire their own refresh after a change.
 */
public class VisibilityManager {

    /** Ids the user has hidden. Concurrent because the canvas renderer may read it off the FX thread. */
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();

    /** {@code true} unless {@code id} was hidden; unknown ids are visible. */
    public boolean isVisible(UUID id) {
        return !hidden.contains(id);
    }

    public void setVisible(UUID id, boolean visible) {
        if (visible) {
            hidden.remove(id);
        } else {
            hidden.add(id);
        }
    }

    /** Makes everything visible again. */
    public void clear() {
        hidden.clear();
    }
}
