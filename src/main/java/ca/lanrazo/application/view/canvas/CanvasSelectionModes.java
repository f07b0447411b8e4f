/*
 * Tracks which of five click-to-pick modes is active on the canvas and the target each one works
 * on, and turns a world-space click into either a pick for that mode or a normal selection. Each
 * enter method stores its flag and target and each exit clears them; both then repaint through the
 * redraw callback. applyClick hands the five flag/target pairs to CanvasClickRouter, which chooses
 * the action, and the matching apply method forwards the click to the CanvasInputHandler given by
 * setInputHandler. Entry-point and edge picks end their mode on the first click, while island,
 * corner and tab stay active until their exit method runs. Every call to the handler is skipped
 * while it is unset.
 */
package ca.lanrazo.application.view.canvas;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State machines that sit above the canvas's basic select clicks: five "pick modes"
 * (entry-point, island, edge, corner, tab). A click outside any mode runs the normal select flow.
 *
 * <p>No other component should flip a mode directly: always use the matching
 * {@code enter…}/{@code exit…} so {@code isInSpecialMode} stays accurate.
 */
final class CanvasSelectionModes {

    private static final Logger log = LoggerFactory.getLogger(CanvasSelectionModes.class);

    /**
     * Run after every enter and exit, after one-shot entry-point and edge picks, and after a
     * normal select, so the canvas repaints to match the new state.
     */
    private final Runnable redraw;
    /**
     * Set after construction, so it is null until setInputHandler runs; each use checks it first.
     */
    private CanvasInputHandler inputHandler;

    private boolean entryPointSelectionMode;
    private String entryPointTargetOperationId;
    private boolean islandSelectionMode;
    private String islandTargetOperationId;
    private boolean edgeSelectionMode;
    private String edgeTargetOperationId;

    private boolean cornerSelectionMode;
    private String cornerTargetPathId;
    /**
     * -1 means no target layer: enter sets the real index, exit restores -1, and corner() passes
     * the value on to the overlay.
     */
    private int cornerTargetLayerIndex = -1;

    private boolean tabSelectionMode;
    private String tabTargetOperationId;
    /**
     * Stored at entry and passed with every tab click; exit clears the operation id but leaves the
     * size until the next enter.
     */
    private double tabWidth;
    private double tabHeight;

    CanvasSelectionModes(Runnable redraw) {
        this.redraw = redraw;
    }

    void setInputHandler(CanvasInputHandler inputHandler) {
        this.inputHandler = inputHandler;
    }

    void enterEntryPointSelectionMode(String operationId) {
        this.entryPointSelectionMode = true;
        this.entryPointTargetOperationId = operationId;
        log.debug("Entered entry point selection mode for operation: {}", operationId);
        redraw.run();
    }

    void exitEntryPointSelectionMode() {
        this.entryPointSelectionMode = false;
        this.entryPointTargetOperationId = null;
        redraw.run();
    }

    boolean isInEntryPointSelectionMode() {
        return entryPointSelectionMode;
    }

    void enterIslandSelectionMode(String operationId) {
        this.islandSelectionMode = true;
        this.islandTargetOperationId = operationId;
        log.debug("Entered island selection mode for operation: {}", operationId);
        redraw.run();
    }

    void exitIslandSelectionMode() {
        this.islandSelectionMode = false;
        this.islandTargetOperationId = null;
        // Island, corner and tab exits cancel the handler's pending pick because those modes stay
        // active across clicks; the entry-point and edge exits do not call cancelPick.
        if (inputHandler != null) {
            inputHandler.cancelPick();
        }
        redraw.run();
    }

    boolean isInIslandSelectionMode() {
        return islandSelectionMode;
    }

    void enterEdgeSelectionMode(String operationId) {
        this.edgeSelectionMode = true;
        this.edgeTargetOperationId = operationId;
        log.debug("Entered edge selection mode for operation: {}", operationId);
        redraw.run();
    }

    void exitEdgeSelectionMode() {
        this.edgeSelectionMode = false;
        this.edgeTargetOperationId = null;
        redraw.run();
    }

    boolean isInEdgeSelectionMode() {
        return edgeSelectionMode;
    }

    void enterCornerSelectionMode(String pathId, int layerIndex) {
        this.cornerSelectionMode = true;
        this.cornerTargetPathId = pathId;
        this.cornerTargetLayerIndex = layerIndex;
        log.debug("Entered corner selection mode for path {} layer {}", pathId, layerIndex);
        redraw.run();
    }

    void exitCornerSelectionMode() {
        this.cornerSelectionMode = false;
        this.cornerTargetPathId = null;
        this.cornerTargetLayerIndex = -1;
        if (inputHandler != null) {
            inputHandler.cancelPick();
        }
        redraw.run();
    }

    boolean isInCornerSelectionMode() {
        return cornerSelectionMode;
    }

    /** Tab mode: clicks place a tab of the given size for the operation. */
    void enterTabSelectionMode(String operationId, double width, double height) {
        this.tabSelectionMode = true;
        this.tabTargetOperationId = operationId;
        this.tabWidth = width;
        this.tabHeight = height;
        log.debug("Entered tab selection mode for operation {} (w={}, h={})", operationId, width, height);
        redraw.run();
    }

    void exitTabSelectionMode() {
        this.tabSelectionMode = false;
        this.tabTargetOperationId = null;
        if (inputHandler != null) {
            inputHandler.cancelPick();
        }
        redraw.run();
    }

    boolean isInTabSelectionMode() {
        return tabSelectionMode;
    }

    /** True while ANY special pick mode is active. */
    boolean isInSpecialMode() {
        return entryPointSelectionMode
                || islandSelectionMode
                || edgeSelectionMode
                || cornerSelectionMode
                || tabSelectionMode;
    }

    /** Value-object snapshot of the corner-overlay state for the painter. */
    CanvasOverlay.Corner corner() {
        // A new record is built on each call, so the painter gets the values as they are now; with
        // corner mode inactive it carries false, null and -1.
        return new CanvasOverlay.Corner(cornerSelectionMode, cornerTargetPathId, cornerTargetLayerIndex);
    }

    /**
     * Click routing via {@link CanvasClickRouter} over entry-point, island, edge, corner and tab
     * modes, otherwise {@link CanvasInputHandler#clickSelect}. A click in any pick mode is handled
     * by that mode without entering normal select.
     */
    void applyClick(double worldX, double worldY, double tolerance, boolean additive) {
        // Each Target pairs a mode's flag with whether that mode has a target id, and the router
        // decides the action from these five pairs.
        CanvasClickRouter.Action action = CanvasClickRouter.route(
                new CanvasClickRouter.Target(entryPointSelectionMode, entryPointTargetOperationId != null),
                new CanvasClickRouter.Target(islandSelectionMode, islandTargetOperationId != null),
                new CanvasClickRouter.Target(edgeSelectionMode, edgeTargetOperationId != null),
                new CanvasClickRouter.Target(cornerSelectionMode, cornerTargetPathId != null),
                new CanvasClickRouter.Target(tabSelectionMode, tabTargetOperationId != null));

        switch (action) {
            case ENTRY_POINT -> applyEntryPoint(worldX, worldY);
            case ISLAND -> applyIsland(worldX, worldY, tolerance);
            case EDGE -> applyEdge(worldX, worldY, tolerance);
            case CORNER -> applyCorner(worldX, worldY, tolerance);
            case TAB -> applyTab(worldX, worldY, tolerance);
            case SELECT -> applySelect(worldX, worldY, tolerance, additive);
            // Any other action leaves the click unhandled and skips the redraw.
            default -> {
            }
        }
    }

    private void applyEntryPoint(double worldX, double worldY) {
        // The id is copied before the mode is cleared, so the handler still gets it; clearing
        // first makes this a one-shot pick, and the next click goes to normal selection unless the
        // mode is entered again.
        String operationId = entryPointTargetOperationId;
        entryPointSelectionMode = false;
        entryPointTargetOperationId = null;
        // With no operation id nothing is picked, yet the mode is still cleared and the canvas
        // redrawn.
        if (inputHandler != null && operationId != null) {
            inputHandler.pickEntryPoint(operationId, worldX, worldY);
        }
        redraw.run();
    }

    private void applyIsland(double worldX, double worldY, double tolerance) {
        // The mode and target stay set, so each further click picks another island for the same
        // operation; no redraw happens here.
        if (inputHandler != null) {
            inputHandler.pickIsland(islandTargetOperationId, worldX, worldY, tolerance);
        }
    }

    private void applyEdge(double worldX, double worldY, double tolerance) {
        // Like the entry-point pick this is one-shot: the mode is cleared before the handler runs,
        // then the canvas is redrawn.
        String operationId = edgeTargetOperationId;
        edgeSelectionMode = false;
        edgeTargetOperationId = null;
        if (inputHandler != null) {
            inputHandler.pickEdge(operationId, worldX, worldY, tolerance);
        }
        redraw.run();
    }

    private void applyCorner(double worldX, double worldY, double tolerance) {
        // Corner mode stays active, so every click reuses the same path id and layer index.
        if (inputHandler != null) {
            inputHandler.pickCorner(cornerTargetPathId, cornerTargetLayerIndex, worldX, worldY, tolerance);
        }
    }

    private void applyTab(double worldX, double worldY, double tolerance) {
        // The tab size stored by enterTabSelectionMode goes with each click, and the mode stays
        // active for further tabs.
        if (inputHandler != null) {
            inputHandler.pickTab(tabTargetOperationId, worldX, worldY, tolerance, tabWidth, tabHeight);
        }
    }

    private void applySelect(double worldX, double worldY, double tolerance, boolean additive) {
        if (inputHandler != null) {
            inputHandler.clickSelect(worldX, worldY, tolerance, additive);
        }
        redraw.run();
    }
}
