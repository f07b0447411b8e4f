package ca.lanrazo.application.view.canvas;

import java.util.Optional;

/**
 * Mutation surface that the canvas's click / drag handlers need to apply
 * (DIP). The canvas owns the world↔DTO coordinate transform and the
 * hit-test decisions, but the actual mutations (selection changes,
 * modifier pushes, entry-point updates) belong to the application layer.
 * Defining them here means a test can hand the canvas a stub and assert
 * the canvas called the right method.
 */
public interface CanvasInputHandler {

    /**
     * Resolve a click at (worldX, worldY) to a part id. Returns empty
     * when the click landed on no visible geometry. The tolerance is
     * caller-supplied.
     */
    Optional<String> hitTestPart(double worldX, double worldY, double tolerance);

    /**
     * Apply a click-selection at (worldX, worldY). {@code additive}
     * adds rather than replaces.
     */
    void clickSelect(double worldX, double worldY, double tolerance, boolean additive);

    /** Apply a rubber-band selection over the given world rectangle. */
    void selectInWorldRect(double minX, double minY, double maxX, double maxY);

    /** Move-by-delta of a part in world units. */
    void commitPartDrag(String partId, double deltaX, double deltaY);

    /** Pick-entry-point mode: set the entry point to (worldX, worldY) on a part. */
    void pickEntryPoint(String partId, double worldX, double worldY);

    /** Pick-edge mode: toggle the edge nearest (worldX, worldY) on a part. */
    void pickEdge(String partId, double worldX, double worldY, double tolerance);

    /** Pick-island mode: toggle the island nearest (worldX, worldY) on a part. */
    void pickIsland(String partId, double worldX, double worldY, double tolerance);

    /** Pick-corner mode: toggle the dogbone on a corner of the operation's source shape. */
    void pickCorner(String partId, int operationLayerIndex, double worldX, double worldY, double tolerance);

    /** Pick-tab mode: place a manual tab at (worldX, worldY) on a part. */
    void pickTab(String partId, double worldX, double worldY, double defaultRadius,
                 double defaultThickness, double defaultTolerance);

    /** Cancel any active pick-mode. */
    void cancelPick();
}
