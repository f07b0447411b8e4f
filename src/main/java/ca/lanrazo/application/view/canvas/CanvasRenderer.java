package ca.lanrazo.application.view.canvas;

import ca.lanrazo.api.dto.geometry.PolygonSetDto;
import ca.lanrazo.api.dto.geometry.SurfaceGeometryDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.toolpath.ToolpathGeometryDto;
import ca.lanrazo.application.controller.SelectionManager;
import ca.lanrazo.application.controller.VisibilityManager;
import ca.lanrazo.application.controller.canvas.DogboneCornerMarkers;
import ca.lanrazo.application.controller.canvas.SelectorMatchHighlight;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javafx.scene.Group;
import javafx.scene.canvas.GraphicsContext;

/**
 * Owns the drawing canvas's scene-graph state — parts, generated overlay caches,
 * selection / visibility styling, and the per-frame {@code refresh(...)} that
 * re-styles nodes and paints the overlays via {@link CanvasOverlayPainter}.
 */
final class CanvasRenderer {

    private CanvasModel model;
    private SelectionManager selectionManager;
    private VisibilityManager visibilityManager;

    private final CanvasScene scene = new CanvasScene();

    // Generated-overlay caches (toolpath, machinable regions, tabs, 3D preview)
    private ToolpathGeometryDto cachedToolpathGeometry;
    private Map<String, PolygonSetDto> cachedOperationRegions = new HashMap<>();
    private Map<String, TabMarkers> cachedTabPositions = new HashMap<>();
    private Map<String, SurfaceGeometryDto> cachedSurfaces = new HashMap<>();

    // Z-ramp ranges of cutting moves, cached for depth shading.
    private double cutZMin = Double.POSITIVE_INFINITY;
    private double cutZMax = Double.NEGATIVE_INFINITY;

    // Laser power ramp.
    private boolean hasLaser;
    private int laserPowerMax;

    // Visibility toggles
    private boolean showToolpaths = true;
    private boolean showRapids = true;
    private boolean showCutAreas = true;
    private double gridSpacing = 10.0;

    private final CanvasFrameStats stats = new CanvasFrameStats();

    /**
     * The scene-graph group to add to the canvas {@link javafx.scene.layout.Pane}.
     */
    Group sceneGroup() {
        return scene.group();
    }

    /** The scene-graph renderer. */
    CanvasScene scene() {
        return scene;
    }

    /**
     * Bind the model and rebuild the all-parts layer.
     */
    void setModel(CanvasModel model) {
        // Generated caches belong to the previous model and are dropped. cutZ and laser ranges are
        // not reset, but toolpathSegments() ignores them while the toolpath cache is null, and the
        // next setGeneratedLayers recomputes them.
        this.model = model;
        cachedToolpathGeometry = null;
        cachedOperationRegions = new HashMap<>();
        cachedTabPositions = new HashMap<>();
        cachedSurfaces = new HashMap<>();
        // The scene is cleared before the parts layer is rebuilt for the new model.
        scene.clear();
        rebuildParts();
    }

    void setSelectionManager(SelectionManager sm) {
        this.selectionManager = sm;
    }

    void setVisibilityManager(VisibilityManager vm) {
        this.visibilityManager = vm;
    }

    void setShowToolpaths(boolean v) {
        this.showToolpaths = v;
    }

    void setShowRapids(boolean v) {
        this.showRapids = v;
    }

    void setShowCutAreas(boolean v) {
        this.showCutAreas = v;
    }

    void setGridSpacing(double v) {
        this.gridSpacing = v;
    }

    /**
     * See {@link CanvasFrameStats#setOnRenderStats(java.util.function.Consumer)}.
     */
    void setOnRenderStats(Consumer<DrawingCanvas.RenderStats> cb) {
        stats.setOnRenderStats(cb);
    }

    /**
     * See {@link CanvasFrameStats#setVerboseLogging(boolean)}.
     */
    void setVerboseLogging(boolean v) {
        stats.setVerboseLogging(v);
    }

    /**
     * Force a parts-layer rebuild (call when part geometry changes externally).
     */
    void invalidate() {
        rebuildParts();
    }

    /**
     * Update the cached generated layers (toolpath / regions / tabs /
     * surface preview). Caller passes already-fetched DTOs; the canvas
     * just stores them and asks the scene to rebuild.
     */
    void setGeneratedLayers(ToolpathGeometryDto toolpath,
                                         Map<String, PolygonSetDto> regions,
                                         Map<String, TabMarkers> tabs,
                                         Map<String, SurfaceGeometryDto> surfaces) {
        // Maps are copied, so later changes by the caller do not reach the cache. Null maps become
        // empty.
        this.cachedToolpathGeometry = toolpath;
        this.cachedOperationRegions =
            regions == null ? new HashMap<>() : new HashMap<>(regions);
        this.cachedTabPositions =
            tabs == null ? new HashMap<>() : new HashMap<>(tabs);
        this.cachedSurfaces =
            surfaces == null ? new HashMap<>() : new HashMap<>(surfaces);
        // Ranges must be updated before toolpathSegments(), which shades segments with them.
        ToolpathSegments.Ranges ranges = ToolpathSegments.ranges(
            cachedToolpathGeometry == null
                ? List.of()
                : cachedToolpathGeometry.moves());
        this.cutZMin = ranges.cutZMin();
        this.cutZMax = ranges.cutZMax();
        this.hasLaser = ranges.hasLaser();
        this.laserPowerMax = ranges.laserPowerMax();
        // Only generated layers are rebuilt here; the parts layer is untouched.
        scene.rebuildSurface(cachedSurfaces);
        scene.rebuildCutAreas(cachedOperationRegions);
        scene.rebuildToolpath(toolpathSegments());
    }

    private void rebuildParts() {
        // With no model, the parts list is empty and every geometry lookup returns null.
        scene.rebuildParts(
            model == null ? List.of() : model.parts(),
            model == null ? id -> null : model::geometryOf);
    }

    /**
     * Re-target the camera + restyle parts (selection/visibility) + redraw
     * the 2D overlays. Called whenever pan/zoom/hover/drag changes.
     */
    void refresh(CanvasViewport vp, GraphicsContext bgGc,
                              GraphicsContext fgGc, double width, double height,
                              CanvasOverlay overlay) {
        // A zero or negative size skips the whole frame, including transform, restyle and stats.
        if (width <= 0 || height <= 0) {
            return;
        }

        long refreshStart = System.nanoTime();
        scene.setTransform(vp.zoom(), vp.panX(), vp.panY());

        restyleParts(overlay.drag(), vp.zoom());
        scene.refreshToolpath(showToolpaths, showRapids, vp.zoom());
        scene.refreshCutAreas(showCutAreas, this::isOperationVisible);
        CanvasOverlayPainter.background(
            bgGc,
            vp,
            width,
            height,
            gridSpacing,
            model == null ? null : model.projectDto());

        CanvasOverlayPainter.foreground(
            fgGc, vp, width, height,
            cachedTabPositions, dogboneMarkers(overlay.corner()),
            overlay.rubberBand());

        stats.recordFrame(refreshStart, 0L, 0L);
    }

    /**
     * Apply selection and selector-match highlighting to every part node
     * based on the current selection set.
     */
    private void restyleParts(DragPreview drag, double zoom) {
        // Without a selection manager, nothing is selected or highlighted.
        Set<String> selectedPathIds =
            selectionManager == null ? Set.of() : selectionManager.getSelectedPathIds();
        Set<String> matchedPathIds = selectionManager == null || model == null
            ? Set.of()
            : SelectorMatchHighlight.matchedPathIds(
                selectionManager.getSelectedOperationId(), model.operations());
        scene.restyleParts(selectedPathIds, matchedPathIds, this::isPartVisible, drag, zoom);
    }

    private List<Vec3> dogboneMarkers(CanvasOverlay.Corner corner) {
        if (model == null) return List.of();
        // In corner-selection mode with a target path, markers follow that path's layer. Otherwise
        // they follow the currently selected path.
        if (corner.selectionMode() && corner.targetPathId() != null) {
            return DogboneCornerMarkers.forLayer(
                model.parts(), corner.targetPathId(), corner.targetLayerIndex());
        }
        String selectedPathId = selectionManager == null ? null : selectionManager.getSelectedPathId();
        return DogboneCornerMarkers.forPath(model.parts(), selectedPathId);
    }

    /**
     * Convert the cached toolpath into segment lists for the scene-graph
     * builder. Empty list when no generated layer present.
     */
    private List<ToolpathSegments.Segment> toolpathSegments() {
        // Returns an empty list when no toolpath is cached.
        return cachedToolpathGeometry == null
            ? List.of()
            : ToolpathSegments.build(
                cachedToolpathGeometry.moves(), hasLaser, laserPowerMax, cutZMin, cutZMax);
    }

    private boolean isPartVisible(String partId) {
        // Without a visibility manager, everything is visible. Part ids must parse as UUIDs;
        // UUID.fromString throws IllegalArgumentException otherwise.
        return visibilityManager == null
            || visibilityManager.isVisible(UUID.fromString(partId));
    }

    /**
     * Whether a cached machinable-area overlay should render for the
     * given operation. Reads the same {@link VisibilityManager} the parts
     * use, keyed by the operation id.
     */
    private boolean isOperationVisible(String operationId) {
        // Operations share the parts' visibility manager, keyed by the operation id parsed as a
        // UUID.
        return visibilityManager == null
            || visibilityManager.isVisible(UUID.fromString(operationId));
    }

    /**
     * World-coordinate bounding box across every visible part, as computed
     * by {@link CanvasModelBounds}. Hidden parts are excluded via
     * {@link #isPartVisible(String)}.
     */
    double[] computeWorldBounds() {
        return CanvasModelBounds.compute(model, this::isPartVisible);
    }

    /**
     * Filtered snapshot of the cached machinable-area overlays — only
     * operations the {@link VisibilityManager} says are visible.
     */
    Map<String, PolygonSetDto> visibleOperationRegions() {
        // Built fresh on each call; changing the result does not touch the cache.
        Map<String, PolygonSetDto> visible = new HashMap<>();
        for (Map.Entry<String, PolygonSetDto> entry : cachedOperationRegions.entrySet()) {
            if (isOperationVisible(entry.getKey())) {
                visible.put(entry.getKey(), entry.getValue());
            }
        }
        return visible;
    }

    /**
     * Cached toolpath geometry, or {@code null} if nothing has been set
     * since the last model change.
     */
    ToolpathGeometryDto cachedToolpathGeometry() {
        return cachedToolpathGeometry;
    }

    /**
     * Cached machinable-area overlays (op id → polygon set), or an empty
     * map when no overlays have been received yet.
     */
    Map<String, PolygonSetDto> cachedOperationRegions() {
        // Returns the cache map itself, not a copy, unlike visibleOperationRegions().
        return cachedOperationRegions;
    }

    /**
     * Plain-text render diagnostic built by {@link CanvasRenderReport}.
     */
    String renderReportText(CanvasViewport vp, double width, double height,
                                         double lastPointerCanvasX, double lastPointerCanvasY) {
        return CanvasRenderReport.text(
            model, cachedOperationRegions, cachedToolpathGeometry,
            vp, width, height, lastPointerCanvasX, lastPointerCanvasY);
    }
}
