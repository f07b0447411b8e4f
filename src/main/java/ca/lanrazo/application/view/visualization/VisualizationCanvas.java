package ca.lanrazo.application.view.visualization;

import ca.lanrazo.api.dto.JobDto;
import ca.lanrazo.api.dto.geometry.PathGeometryDto;
import ca.lanrazo.api.dto.geometry.TabPositionsDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.toolpath.ToolpathGeometryDto;
import ca.lanrazo.api.dto.toolpath.VoxelGridDto;
import ca.lanrazo.application.session.GuardedProject;
import ca.lanrazo.application.view.visualization.layer.AxesLayer;
import ca.lanrazo.application.view.visualization.layer.CuttingVolumesLayer;
import ca.lanrazo.application.view.visualization.layer.LayerManager;
import ca.lanrazo.application.view.visualization.layer.LayerType;
import ca.lanrazo.application.view.visualization.layer.PartsLayer;
import ca.lanrazo.application.view.visualization.layer.RapidsLayer;
import ca.lanrazo.application.view.visualization.layer.RemainingMaterialLayer;
import ca.lanrazo.application.view.visualization.layer.StockLayer;
import ca.lanrazo.application.view.visualization.layer.TabsLayer;
import ca.lanrazo.application.view.visualization.layer.ToolpathsLayer;
import ca.lanrazo.application.view.visualization.layer.VisualizationLayer;
import ca.lanrazo.client.ProjectListener;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.AmbientLight;
import javafx.scene.Group;
import javafx.scene.PointLight;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

/**
 * Main 3D visualization panel for toolpath display.
 * Uses JavaFX 3D scene graph with orbit camera controls.
 *
 * <p>Owns a {@link LayerManager} and registers one
 * {@link VisualizationLayer} per concern (axes, stock, parts, toolpaths,
 * rapids, cutting volumes, remaining material, tabs). It feeds each layer its
 * data from {@link #setProject} / {@link #redraw} and relays whole-canvas
 * commands (fit, reset, standard views) to the {@link CameraController}.
 */
public class VisualizationCanvas extends StackPane implements VisualizationInputHandler.ViewGestures {

    private final SubScene subScene;
    private final Group root3D;
    private final CameraController cameraController;
    private final LayerManager layerManager;

    /**
     * Tool radius used when sweeping the 2D toolpath into 3D cutting volumes.
     * The preview carries no tool definition, so this is a fixed fallback.
     */
    private static final double DEFAULT_TOOL_RADIUS = 1.5;

    /** The project currently feeding the visualization, or {@code null}. */
    private GuardedProject boundProject;

    public VisualizationCanvas() {
        root3D = new Group();
        cameraController = new CameraController();

        // All layers live under the layer manager's group.
        layerManager = new LayerManager();
        root3D.getChildren().add(layerManager.getLayerGroup());

        // Lights go into root3D beside the layer group, not inside it, so layer visibility and
        // disposal never touch them.
        setupLighting();

        // Create SubScene with the visualization background fill
        subScene = new SubScene(root3D, 800, 600, true, SceneAntialiasing.BALANCED);
        subScene.setFill(VisualizationColors.BACKGROUND);
        subScene.setCamera(cameraController.getCamera());

        // Bind SubScene to this pane's size for responsive resizing
        subScene.widthProperty().bind(widthProperty());
        // The 800×600 given to the SubScene constructor lasts only until these bindings take
        // effect.
        subScene.heightProperty().bind(heightProperty());

        getChildren().add(subScene);

        registerDefaultLayers();

        // Mouse interactions: orbit/pan/zoom/double-click-reset plus the standard
        // view-preset keys. Kept out of this panel; see VisualizationInputHandler.
        new VisualizationInputHandler(subScene, this, cameraController, this);

        // Request focus for keyboard events
        setFocusTraversable(true);
    }

    /**
     * Registers the default layer set; consumers toggle visibility through
     * {@link LayerManager}.
     */
    private void registerDefaultLayers() {
        addLayer(new AxesLayer());
        addLayer(new StockLayer());
        addLayer(new PartsLayer());
        addLayer(new ToolpathsLayer());
        addLayer(new RapidsLayer());
        addLayer(new CuttingVolumesLayer());
        addLayer(new RemainingMaterialLayer());
        addLayer(new TabsLayer());
    }

    public CameraController getCameraController() {
        return cameraController;
    }

    public LayerManager getLayerManager() {
        return layerManager;
    }

    /** Registers a new scene layer. */
    public void addLayer(VisualizationLayer layer) {
        layerManager.registerLayer(layer);
    }

    /** Shows or hides the layer for {@code type}. */
    public void setLayerVisible(LayerType type, boolean visible) {
        layerManager.setVisible(type, visible);
    }

    /** Returns whether the layer for {@code type} is visible. */
    public boolean isLayerVisible(LayerType type) {
        return layerManager.isVisible(type);
    }

    // ── Live feed: a project's preview, reactive to its job lifecycle ────────

    /** Fetches the project's preview data off the FX thread. */
    private final ExecutorService fetchExecutor =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "lanrazo-3dviz-fetch");
                // The thread is a daemon, so a pending fetch never keeps the JVM from exiting.
                t.setDaemon(true);
                return t;
            });

    /** Re-renders when the bound project's {@code toolpathJob} finishes/fails/cancels. */
    private final ProjectListener jobListener = new ProjectListener() {
        @Override
        public void onToolpathJobCompleted(JobDto job) {
            // Callbacks are moved onto the FX thread with runLater before any layer is touched.
            // Completion re-fetches the whole frame.
            Platform.runLater(VisualizationCanvas.this::refreshToolpathLayers);
        }

        @Override
        public void onToolpathJobFailed(JobDto job) {
            // Failure and cancellation clear only the generated layers (toolpaths, rapids, cutting
            // volumes, remaining material, tabs). Axes, stock and parts keep their last data.
            Platform.runLater(VisualizationCanvas.this::clearToolpathLayers);
        }

        @Override
        public void onToolpathJobCancelled(JobDto job) {
            Platform.runLater(VisualizationCanvas.this::clearToolpathLayers);
        }
    };

    /**
     * Binds the canvas to {@code project} and renders its preview. Pass
     * {@code null} to clear. Calling again re-binds cleanly.
     */
    public void setProject(GuardedProject project) {
        // Detach from the previous project first, so its job events stop reaching this canvas
        // after a rebind.
        if (boundProject != null) {
            boundProject.removeListener(jobListener);
        }
        boundProject = project;
        if (project != null) {
            project.addListener(jobListener);
        }
        // Also runs for null, which clears every layer.
        refreshToolpathLayers();
    }

    /** The current toolpath-job listener. */
    ProjectListener jobListener() {
        // This is always the same instance, so addListener and removeListener pair up on it.
        return jobListener;
    }

    protected void refreshToolpathLayers() {
        // Read the field once so the background fetch uses the project bound at call time, even if
        // setProject swaps it before the task runs.
        GuardedProject project = boundProject;
        if (project == null) {
            // With nothing bound, the clear runs synchronously on the calling thread and the
            // executor is not used.
            applyData(VisualizationData.EMPTY);
            return;
        }
        // The executor has a single thread, so fetches run one at a time in submission order. Each
        // result is applied back on the FX thread.
        fetchExecutor.execute(() -> {
            VisualizationData data = VisualizationData.fetch(project);
            Platform.runLater(() -> {
                // A result for a project that is no longer bound is dropped.
                if (boundProject == project) applyData(data);
            });
        });
    }

    protected void clearToolpathLayers() {
        feedGenerated(null, null, List.of());
    }

    /** Feeds the fetched frame into each layer. */
    private void applyData(VisualizationData data) {
        feedStatic(data.stock(), data.material(), data.partGeometries());
        feedGenerated(data.toolpath(), data.voxels(), data.tabs());
    }

    /**
     * Each cast relies on registerDefaultLayers having registered a layer of exactly that class
     * under the type; GRID is served by AxesLayer. A missing layer fails with
     * NullPointerException, and a different class fails with ClassCastException.
     */
    private void feedStatic(Vec3 stock, String material,
                            List<PathGeometryDto> partGeometries) {
        ((AxesLayer) layerManager.getLayer(LayerType.GRID)).update(stock);
        ((StockLayer) layerManager.getLayer(LayerType.STOCK)).update(stock, material);
        ((PartsLayer) layerManager.getLayer(LayerType.PARTS)).update(partGeometries);
    }

    /**
     * Toolpath and voxels may be null and tabs empty when nothing has been generated. All five
     * generated layers are always fed together.
     */
    private void feedGenerated(ToolpathGeometryDto toolpath,
                               VoxelGridDto voxels,
                               List<TabPositionsDto> tabs) {
        ((ToolpathsLayer) layerManager.getLayer(LayerType.TOOLPATHS)).update(toolpath);
        ((RapidsLayer) layerManager.getLayer(LayerType.RAPIDS)).update(toolpath);
        ((CuttingVolumesLayer) layerManager.getLayer(LayerType.CUTTING_VOLUMES))
                .update(toolpath, DEFAULT_TOOL_RADIUS);
        ((RemainingMaterialLayer) layerManager.getLayer(LayerType.REMAINING_MATERIAL)).update(voxels);
        ((TabsLayer) layerManager.getLayer(LayerType.TABS)).update(tabs);
    }

    /**
     * Fits the camera to the stock bounds when a stock layer is present and
     * non-empty, else to the whole scene.
     */
    @Override
    public void zoomToFit() {
        // Prefer the stock so the fit frames the workpiece rather than the axes or other geometry.
        VisualizationLayer stockLayer = layerManager.getLayer(LayerType.STOCK);
        if (stockLayer != null) {
            Bounds stockBounds = stockLayer.getNode().getBoundsInLocal();
            // The stock layer's bounds are empty when no stock is drawn, which falls through to
            // the whole scene.
            if (stockBounds != null && !stockBounds.isEmpty()) {
                cameraController.zoomToFit(stockBounds);
                return;
            }
        }
        // The fallback measures only the layer group, not root3D, so the lights are not counted.
        Bounds bounds = layerManager.getLayerGroup().getBoundsInLocal();
        if (bounds != null && !bounds.isEmpty()) {
            cameraController.zoomToFit(bounds);
        }
    }

    /** Resets the camera and fits the view. */
    @Override
    public void resetView() {
        // Reset comes before the fit, so the fit applies to the reset orientation instead of being
        // undone by the reset.
        cameraController.reset();
        zoomToFit();
    }

    /** Switches to the top view (keyboard 1). */
    @Override
    public void viewTop() {
        cameraController.viewTop();
    }

    /** Switches to the front view (keyboard 2). */
    @Override
    public void viewFront() {
        cameraController.viewFront();
    }

    /** Switches to the right view (keyboard 3). */
    @Override
    public void viewRight() {
        cameraController.viewRight();
    }

    /** Switches to the isometric view (keyboard 4). */
    @Override
    public void viewIsometric() {
        cameraController.viewIsometric();
    }

    /** Releases the fetch worker and every layer's transient resources. */
    public void dispose() {
        // shutdownNow interrupts a running fetch, and the executor rejects new tasks afterwards, so
        // the bound project's job events must no longer reach this canvas.
        if (boundProject != null) boundProject.removeListener(jobListener);
        fetchExecutor.shutdownNow();
        layerManager.dispose();
    }

    /** Re-renders the preview from the currently bound project. */
    public void redraw() {
        refreshToolpathLayers();
    }

    /** The camera zoom level, as a multiplier. */
    public double getZoom() {
        // Invert the dolly distance so a shorter distance reads as a larger
        // (zoomed-in) value; a distance of 300 is zoom 1.0.
        return 300.0 / cameraController.getDistance();
    }

    /** Sets the camera zoom level (a multiplier; larger = zoomed in). */
    public void setZoom(double zoom) {
        // Clamp to 0.1–10, then pass the ratio to the current zoom. Example: a distance of 150
        // reads as zoom 2.0, so setZoom(4) calls zoom(2.0).
        zoom = Math.max(0.1, Math.min(10.0, zoom));
        // Scale the dolly distance so the requested zoom takes effect from the
        // current level.
        cameraController.zoom(zoom / getZoom());
    }

    public void setShowToolpaths(boolean show) { setLayerVisible(LayerType.TOOLPATHS, show); }

    public void setShowRapids(boolean show) { setLayerVisible(LayerType.RAPIDS, show); }

    public void setShowCutAreas(boolean show) { setLayerVisible(LayerType.CUTTING_VOLUMES, show); }

    /**
     * Maps a horizontal screen coordinate (pixels) to a world X coordinate.
     *
     * <p>The projection depends on the camera yaw, distance and pan, so the
     * same screen x corresponds to different world x as the camera moves.
     *
     * <p>Only meaningful for the top-down view; other views return the orbit
     * centre's X.
     */
    public double screenToWorldX(double screenX) {
        // Outside the top-down view no projection is attempted and pan is ignored.
        if (!cameraController.isTopDownView()) {
            return cameraController.getOrbitCenter().getX();
        }
        // Offset from the viewport centre in pixels: a width of 800 and screenX of 500 give +100.
        double deltaPixels = screenX - getWidth() / 2.0;
        return ScreenWorldProjection.toWorld(
                deltaPixels, cameraController.getDistance(), cameraController.getYaw(),
                cameraController.getOrbitCenter().getX(), cameraController.getPanX());
    }

    /**
     * Maps a vertical screen coordinate (pixels) to a world Y coordinate.
     * See {@link #screenToWorldX} for caveats.
     */
    public double screenToWorldY(double screenY) {
        if (!cameraController.isTopDownView()) {
            return cameraController.getOrbitCenter().getY();
        }
        // Screen Y grows downward, so the sign is flipped: a height of 600 and screenY of 200 give
        // +100.
        double deltaPixels = getHeight() / 2.0 - screenY;
        return ScreenWorldProjection.toWorld(
                deltaPixels, cameraController.getDistance(), cameraController.getYaw(),
                cameraController.getOrbitCenter().getY(), cameraController.getPanY());
    }

    private void setupLighting() {
        // Ambient light for overall visibility
        AmbientLight ambientLight = new AmbientLight(Color.rgb(230, 230, 230));
        root3D.getChildren().add(ambientLight);

        // Dim point light high on the Z axis for shading
        PointLight pointLight = new PointLight(Color.rgb(40, 40, 40));
        // The light stays at this world position and does not follow the camera. Its 40-grey
        // against the 230-grey ambient keeps shading subtle.
        pointLight.setTranslateX(0);
        pointLight.setTranslateY(0);
        pointLight.setTranslateZ(2000);
        root3D.getChildren().add(pointLight);
    }

    @Override
    public double viewportHeight() {
        return getHeight();
    }

    @Override
    public void requestViewFocus() {
        requestFocus();
    }

}
