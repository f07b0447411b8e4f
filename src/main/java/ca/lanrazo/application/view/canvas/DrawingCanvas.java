package ca.lanrazo.application.view.canvas;

import ca.lanrazo.api.dto.geometry.PolygonSetDto;
import ca.lanrazo.api.dto.geometry.SurfaceGeometryDto;
import ca.lanrazo.api.dto.toolpath.ToolpathGeometryDto;
import ca.lanrazo.application.controller.SelectionManager;
import ca.lanrazo.application.controller.VisibilityManager;

import java.util.Map;
import java.util.function.Consumer;

import javafx.animation.AnimationTimer;
import javafx.beans.Observable;
import javafx.scene.Group;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;

/**
 * Canvas rendering with grid, parts display, zoom, and pan.
 *
 * The pane stacks a background canvas, the renderer's world scene group and a
 * foreground canvas. Redraws are coalesced via an {@link AnimationTimer};
 * {@link #redrawSync()} redraws immediately.
 */
public class DrawingCanvas extends Pane implements GeneratedLayersSink {

    private final Canvas bgCanvas;   // background layer
    private final Canvas fgCanvas;   // foreground layer

    private final CanvasViewport viewport = new CanvasViewport(CanvasLayout.MAX_ZOOM);
    private final CanvasRenderer renderer = new CanvasRenderer();
    private final CanvasSelectionModes modes = new CanvasSelectionModes(this::redraw);
    private final CanvasPointerHandler pointerHandler;
    private final CanvasToolpathBinding toolpathBinding = new CanvasToolpathBinding(this::redraw);

    // Event-driven redraw coalescing. Mutations all run on the FX thread, so two
    // plain fields suffice: redraw() marks a request and starts the timer; the
    // timer fires on the next pulse, runs at most one redraw and stops itself.
    private boolean redrawRequested;
    /**
     * Fires on the next pulse after start(). It redraws only if a request is still pending, then
     * stops, so an idle canvas runs no timer.
     */
    private final AnimationTimer redrawTimer = new AnimationTimer() {
        @Override
        public void handle(long now) {
            if (redrawRequested) {
                redrawRequested = false;
                redrawNow();
            }
            stop();
        }
    };

    public DrawingCanvas() {
        this.bgCanvas = new Canvas();
        this.fgCanvas = new Canvas();
        Group scene = renderer.sceneGroup();
        // Child order sets the paint order: background, then the world scene, then foreground on
        // top.
        getChildren().addAll(bgCanvas, scene, fgCanvas);

        // Canvases never intercept mouse events - the pane handles all input
        bgCanvas.setMouseTransparent(true);
        fgCanvas.setMouseTransparent(true);
        // All three layers are transparent to the mouse, so the pane itself receives every pointer
        // event that the pointer handler installs on.
        scene.setMouseTransparent(true);

        // The canvases track the pane size, and the resize listeners below schedule a redraw at
        // the new size.
        bgCanvas.widthProperty().bind(widthProperty());
        bgCanvas.heightProperty().bind(heightProperty());
        fgCanvas.widthProperty().bind(widthProperty());
        fgCanvas.heightProperty().bind(heightProperty());

        widthProperty().addListener((obs, oldVal, newVal) -> redraw());
        heightProperty().addListener((obs, oldVal, newVal) -> redraw());

        // Built here because it needs the viewport and modes, which field initializers have
        // already created by this point.
        pointerHandler = new CanvasPointerHandler(viewport, modes, this::redraw);
        pointerHandler.install(this);
    }

    // ── Viewport API (delegates to CanvasViewport) ──────────────────

    public double getZoom() { return viewport.zoom(); }

    public void setZoom(double zoom) {
        viewport.setZoomClamped(zoom);
        redraw();
    }

    /** Fit all parts in view, accounting for ruler margins. */
    public void zoomToFit() {
        double[] bounds = renderer.computeWorldBounds();
        // A 25 px ruler margin is taken off each axis before fitting. A null fit falls back to the
        // default view.
        CanvasZoomFit fit = CanvasZoomFit.fit(bounds,
                getWidth() - CanvasLayout.RULER_SIZE,
                getHeight() - CanvasLayout.RULER_SIZE,
                viewport.maxZoom());
        if (fit == null) {
            resetView();
            return;
        }
        viewport.zoomRaw(fit.zoom());
        viewport.panX(fit.panX());
        viewport.panY(fit.panY());
        redraw();
    }

    public void resetView() {
        viewport.setZoomClamped(1.0);
        // Account for ruler margins in the pan offset
        viewport.panX(getWidth() * 0.05 + CanvasLayout.RULER_SIZE);
        viewport.panY(getHeight() * 0.95);
        redraw();
    }

    public double screenToWorldX(double screenX) { return viewport.screenToWorldX(screenX); }
    public double screenToWorldY(double screenY) { return viewport.screenToWorldY(screenY); }

    /** Package-visible: computes whole-world bounding box from parts. */
    double[] computeWorldBounds() { return renderer.computeWorldBounds(); }

    // ── Rendering ───────────────────────────────────────────────────

    /** Schedule a redraw in the next frame. Multiple calls between frames
     *  produce a single redraw. */
    public void redraw() {
        // Repeated calls before the next pulse only set the flag again, so they collapse into one
        // redrawNow().
        redrawRequested = true;
        redrawTimer.start();
    }

    /** Synchronous redraw for batch operations or tests that need the
     *  rendered state immediately after a mutation. */
    public void redrawSync() {
        // Clearing the flag means an already-started timer stops on its next pulse without drawing
        // a second time.
        redrawRequested = false;
        redrawNow();
    }

    private void redrawNow() {
        GraphicsContext bg = bgCanvas.getGraphicsContext2D();
        GraphicsContext fg = fgCanvas.getGraphicsContext2D();
        // The pointer overlay is read on each redraw, so the overlay's current state is always
        // drawn.
        renderer.refresh(viewport, bg, fg, getWidth(), getHeight(), pointerHandler.overlay());
    }

    public void invalidateBuffers() {
        // This does not schedule a redraw.
        renderer.invalidate();
    }

    @Override
    public void setGeneratedLayers(ToolpathGeometryDto toolpath,
                                    Map<String, PolygonSetDto> regions,
                                    Map<String, TabMarkers> tabs,
                                    Map<String, SurfaceGeometryDto> surfaces) {
        // All four layers are replaced together, followed by one coalesced redraw.
        renderer.setGeneratedLayers(toolpath, regions, tabs, surfaces);
        redraw();
    }

    /** Package-visible for tests. */
    ToolpathGeometryDto cachedToolpathGeometry() { return renderer.cachedToolpathGeometry(); }
    Map<String, PolygonSetDto> cachedOperationRegions() { return renderer.cachedOperationRegions(); }
    Map<String, PolygonSetDto> visibleOperationRegions() { return renderer.visibleOperationRegions(); }

    /** Package-visible: the live retained scene, for geometry assertions. */
    CanvasScene scene() { return renderer.scene(); }

    /**
     * A multi-line plain-text report of what the canvas is rendering, including
     * the coordinate readout for the last pointer position.
     */
    public String renderReportText() {
        return renderer.renderReportText(viewport, getWidth(), getHeight(),
                pointerHandler.lastPointerCanvasX(),
                pointerHandler.lastPointerCanvasY());
    }

    // ── Snapshot ────────────────────────────────────────────────────

    /**
     * A snapshot of the canvas content at the current zoom/pan, sized to the
     * visible canvas bounds (at least 1x1).
     */
    public WritableImage snapshotContent() {
        // The size is rounded to whole pixels and kept at least 1x1, because a WritableImage
        // cannot be zero-sized. For example, 799.6 x 0 becomes 800 x 1.
        int w = (int) Math.max(1, Math.round(getWidth()));
        int h = (int) Math.max(1, Math.round(getHeight()));
        WritableImage img = new WritableImage(w, h);
        // Snapshots the whole pane, so background, world scene and foreground all appear in the
        // image.
        snapshot(new SnapshotParameters(), img);
        return img;
    }

    // ── Toolpath invalidation binding ───────────────────────────────

    /** Observe changes on the given observable and redraw the toolpath layer
     *  when it changes. */
    public void setToolpathObservable(Observable toolpathVersion) {
        toolpathBinding.bind(toolpathVersion);
    }

    public void setShowToolpaths(boolean showToolpaths) {
        renderer.setShowToolpaths(showToolpaths);
    }

    public void setShowRapids(boolean showRapids) {
        renderer.setShowRapids(showRapids);
    }

    public void setShowCutAreas(boolean showCutAreas) {
        renderer.setShowCutAreas(showCutAreas);
    }

    public void setVisibilityManager(VisibilityManager vm) {
        renderer.setVisibilityManager(vm);
    }

    public void setGridSpacing(double gridSpacing) {
        renderer.setGridSpacing(gridSpacing);
    }

    /** Attach the SelectionManager the renderer reads selection state from. */
    public void setSelectionManager(SelectionManager sm) {
        renderer.setSelectionManager(sm);
    }

    /** Sets the handler that receives pointer input and selection-mode clicks. */
    public void setInputHandler(CanvasInputHandler handler) {
        // Both pointer input and the selection modes report to the same handler.
        pointerHandler.setInputHandler(handler);
        modes.setInputHandler(handler);
    }

    /** Set the canvas model to render from. */
    public void setModel(CanvasModel model) {
        renderer.setModel(model);
        redraw();
    }

    /** Render-cycle stats listener; the handler receives a {@link RenderStats}
     *  snapshot from the renderer. */
    public void setOnRenderStats(Consumer<RenderStats> handler) {
        renderer.setOnRenderStats(handler);
    }

    /** Opt-in verbose per-redraw logging. */
    public void setVerboseLogging(boolean verbose) {
        renderer.setVerboseLogging(verbose);
    }

    // ── Entry-point selection mode ──────────────────────────────────────

    public void enterEntryPointSelectionMode(String operationId) {
        modes.enterEntryPointSelectionMode(operationId);
    }

    public void exitEntryPointSelectionMode() { modes.exitEntryPointSelectionMode(); }

    public boolean isInEntryPointSelectionMode() {
        return modes.isInEntryPointSelectionMode();
    }

    // ── Island-anchor selection mode ────────────────────────────────────

    public void enterIslandSelectionMode(String operationId) {
        modes.enterIslandSelectionMode(operationId);
    }

    public void exitIslandSelectionMode() { modes.exitIslandSelectionMode(); }

    public boolean isInIslandSelectionMode() {
        return modes.isInIslandSelectionMode();
    }

    // ── Edge-only selection mode ────────────────────────────────────────

    public void enterEdgeSelectionMode(String operationId) {
        modes.enterEdgeSelectionMode(operationId);
    }

    public void exitEdgeSelectionMode() { modes.exitEdgeSelectionMode(); }

    public boolean isInEdgeSelectionMode() {
        return modes.isInEdgeSelectionMode();
    }

    // ── Corner filleting selection mode ─────────────────────────────────

    /** Enter corner-selection mode for the pass {@code layerIndex} of
     *  {@code pathId}; exit via {@link #exitCornerSelectionMode()}. */
    public void enterCornerSelectionMode(String pathId, int layerIndex) {
        modes.enterCornerSelectionMode(pathId, layerIndex);
    }

    public void exitCornerSelectionMode() { modes.exitCornerSelectionMode(); }

    public boolean isInCornerSelectionMode() {
        return modes.isInCornerSelectionMode();
    }

    // ── Tab click-to-place ──────────────────────────────────────────────

    /** Enter tab-placement mode for {@code operationId}; exit via
     *  {@link #exitTabSelectionMode()}. */
    public void enterTabSelectionMode(String operationId,
                                       double width, double height) {
        modes.enterTabSelectionMode(operationId, width, height);
    }

    public void exitTabSelectionMode() { modes.exitTabSelectionMode(); }

    public boolean isInTabSelectionMode() {
        return modes.isInTabSelectionMode();
    }

    // ── Cleanup ─────────────────────────────────────────────────────

    public void dispose() {
        // Releases the pointer handler and the toolpath binding.
        pointerHandler.dispose();
        toolpathBinding.dispose();
    }

    /** Per-redraw rendering statistics. */
    public record RenderStats(double fps, double avgFrameMs,
                               double gridMs, double stockMs, double cutAreasMs,
                               double partsMs, double opsMs, double toolpathsMs,
                               double rulersMs, String cacheStats) {}
}
