package ca.lanrazo.application.controller.canvas;

import ca.lanrazo.api.dto.geometry.PathRefDto;
import ca.lanrazo.api.dto.geometry.Vec3;

import java.util.ArrayList;
import java.util.List;

/** The transient canvas pick sessions, per kind: island paths for an operation target, corners to
 *  exclude on a path, manual marks for tab positions. Each session restarts from the given seed set
 *  when its target changes. Pure and JavaFX-free. */
public final class PickSessions {

    /**
     * One session per kind: picking for another op or path discards the previous session of that
     * kind.
     */
    private String islandPickOpId;
    private final List<PathRefDto> islandPickRefs = new ArrayList<>();
    private String cornerPickPathId;
    private int cornerPickLayerIndex = -1;
    private final List<Vec3> cornerPickMarkers = new ArrayList<>();
    private String tabPickOpId;
    private final List<Vec3> tabPickPositions = new ArrayList<>();

    /** Adds a clicked path to the operation's island-pick session. A fresh session for another
     *  operation restarts from {@code seedIslands}. Returns the session's refs. */
    public List<PathRefDto> pickIsland(String operationId, PathRefDto ref, List<PathRefDto> seedIslands) {
        // operationId must be non-null. The initial null id makes the first pick always start a
        // fresh, seeded session.
        if (!operationId.equals(islandPickOpId)) {
            islandPickOpId = operationId;
            islandPickRefs.clear();
            // The seed is read only on restart; it is ignored while the session continues.
            islandPickRefs.addAll(seedIslands);
        }
        // Island picks only add, never toggle off, and a ref already present is not added twice.
        if (!islandPickRefs.contains(ref)) {
            islandPickRefs.add(ref);
        }
        // A copy, so callers cannot alter the session.
        return List.copyOf(islandPickRefs);
    }

    /** Toggles the clicked point against the layer's corner-exclusion pick session: a click on an
     *  existing marker removes it, anywhere else adds one. A fresh session restarts from
     *  {@code seedCorners}. Returns the session's markers. */
    public List<Vec3> pickCorner(String pathId, int layerIndex, double worldX, double worldY,
                                 double tolerance, List<Vec3> seedCorners) {
        // The session is keyed by path and layer together; changing either restarts it from the
        // seed.
        if (!pathId.equals(cornerPickPathId) || layerIndex != cornerPickLayerIndex) {
            cornerPickPathId = pathId;
            cornerPickLayerIndex = layerIndex;
            cornerPickMarkers.clear();
            cornerPickMarkers.addAll(seedCorners);
        }
        // A hit removes only the one marker at that index.
        int hit = CanvasHitTester.indexOfMarkerNear(cornerPickMarkers, worldX, worldY, tolerance);
        if (hit >= 0) {
            cornerPickMarkers.remove(hit);
        } else {
            // New markers lie in the z = 0 plane.
            cornerPickMarkers.add(new Vec3(worldX, worldY, 0));
        }
        return List.copyOf(cornerPickMarkers);
    }

    /** Toggles the clicked world point against the operation's tab pick session: a nearby marker
     *  is removed, anywhere else adds one. A fresh session restarts from {@code seedPositions}.
     *  Returns the session's positions. */
    public List<Vec3> pickTab(String operationId, double worldX, double worldY, double tolerance,
                              List<Vec3> seedPositions) {
        if (!operationId.equals(tabPickOpId)) {
            tabPickOpId = operationId;
            tabPickPositions.clear();
            tabPickPositions.addAll(seedPositions);
        }
        int hit = CanvasHitTester.indexOfMarkerNear(tabPickPositions, worldX, worldY, tolerance);
        if (hit >= 0) {
            tabPickPositions.remove(hit);
        } else {
            tabPickPositions.add(new Vec3(worldX, worldY, 0));
        }
        return List.copyOf(tabPickPositions);
    }

    /** Drops every session. */
    public void cancel() {
        // Resetting to null and -1 makes the next pick of each kind start fresh.
        islandPickOpId = null;
        islandPickRefs.clear();
        cornerPickPathId = null;
        cornerPickLayerIndex = -1;
        cornerPickMarkers.clear();
        tabPickOpId = null;
        tabPickPositions.clear();
    }
}
