package ca.lanrazo.application.window;

import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.application.controller.MainController;
import ca.lanrazo.application.controller.SelectionManager;
import ca.lanrazo.application.controller.canvas.DrawingCanvasController;
import ca.lanrazo.application.controller.canvas.HandleCanvasModel;
import ca.lanrazo.application.service.UserPreferences;
import ca.lanrazo.application.session.ProjectHandle;
import ca.lanrazo.application.view.canvas.DrawingCanvas;
import ca.lanrazo.application.view.visualization.VisualizationCanvas;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.SetChangeListener;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the modelspace canvas, its 3D visualization canvas, the StackPane
 * hosting both, and the canvas wiring: the {@link DrawingCanvasController}
 * binding (selection, generated-layer sink, selection-changed callback), the
 * selection-refresh binding the canvas repaints on, debounced part-list
 * repaints, drag-import, and the canvas action surface (zoom, overlay
 * toggles, rendering report, preference pushes).
 */
public final class DrawingCanvasPane {
    private static final Logger log = LoggerFactory.getLogger(DrawingCanvasPane.class);

    private final MainController controller;
    private final Consumer<Boolean> onView3DChanged;

    private final DrawingCanvas canvas = new DrawingCanvas();
    private final VisualizationCanvas canvas3D = new VisualizationCanvas();
    private final DrawingCanvasController canvasController = new DrawingCanvasController();
    private final StackPane canvasContainer;

    private boolean showing3D;

    // Selection-state → canvas repaint wiring
    private SelectionManager canvasRefreshBoundSm;
    private ChangeListener<String> canvasRefreshIdListener;
    private SetChangeListener<String> canvasRefreshPathListener;
    private ObservableList<ProjectStateDto.PartStateDto> boundPartsForCanvas;
    private ListChangeListener<ProjectStateDto.PartStateDto> partsCanvasListener;
    private PauseTransition partsCanvasRepaintDebounce;

    public DrawingCanvasPane(MainController controller,
                             Runnable onCanvasSelectionChanged,
                             Consumer<Boolean> onView3DChanged) {
        this.controller = controller;
        this.onView3DChanged = onView3DChanged;

        // The canvas and its controller share the same selection and visibility managers so they
        // agree on what is selected and shown.
        canvas.setSelectionManager(controller.getSelectionManager());
        canvas.setVisibilityManager(controller.getVisibilityManager());
        canvas.setGridSpacing(controller.getApplicationContext()
                .getUserPreferences().getGridSpacing());

        canvasController.setSelectionManager(controller.getSelectionManager());
        canvasController.setVisibilityManager(controller.getVisibilityManager());
        // The canvas receives the generated layers the controller snapshots.
        canvasController.setGeneratedLayersSink(canvas);
        // The controller only notifies; the host reacts to selection changes
        canvasController.setOnSelectionChanged(onCanvasSelectionChanged::run);

        // Connect canvas to input handler
        canvas.setInputHandler(canvasController);

        // The report menu is attached to the 2D canvas only.
        installRenderReportMenu(canvas);

        // Stack 2D and 3D canvases; the 3D canvas is hidden by default.
        canvas3D.setVisible(false);
        // Unmanaged, the hidden 3D canvas takes no part in the StackPane's layout sizing.
        canvas3D.setManaged(false);
        // canvas3D is added last, so it draws over the 2D canvas when visible. The container must
        // exist before the drag handlers are installed on it.
        canvasContainer = new StackPane(canvas, canvas3D);

        // Enable drag-and-drop file import
        setupDragAndDrop();
    }

    /** Container node hosting both 2D and 3D canvases. */
    public StackPane getNode() {
        return canvasContainer;
    }

    /** 2D modelspace canvas. */
    public DrawingCanvas canvas() {
        return canvas;
    }

    /**
     * Called when new generated data is available. Refreshes the generated
     * layers and repaints the canvas.
     */
    public void onGenerationComplete() {
        // Generated layers are pulled first so the repaint draws the new data.
        canvasController.refreshGenerated();
        refreshCanvas();
    }

    /**
     * Re-snapshot generated toolpaths/cut areas from the active handle,
     * without repainting.
     */
    public void refreshGenerated() {
        canvasController.refreshGenerated();
    }

    /**
     * Diagnostic: wires a context menu on the 2D canvas so right-click offers
     * "Report rendering error…", which writes the canvas's render report text
     * and a snapshot of its content to
     * {@code ~/.lanrazo/render-reports/render-<millis>/}.
     */
    private void installRenderReportMenu(DrawingCanvas target) {
        MenuItem item = new MenuItem("Report rendering error…");
        item.setOnAction(e -> captureRenderingReport(target));
        ContextMenu menu = new ContextMenu(item);
        target.setOnContextMenuRequested(
                e -> menu.show(target, e.getScreenX(), e.getScreenY()));
    }

    private void captureRenderingReport(DrawingCanvas target) {
        // Any exception, including one from the render report or snapshot, ends up in the error
        // alert. report.txt is written before the screenshot, so a snapshot failure can leave the
        // text file behind.
        try {
            // There is one directory per call, named by the current millisecond. Two reports in
            // the same millisecond would share it and overwrite each other.
            Path dir = Path.of(System.getProperty("user.home"),
                    ".lanrazo", "render-reports",
                    "render-" + System.currentTimeMillis());
            // This creates missing parents and does not fail if the directory already exists.
            Files.createDirectories(dir);

            Files.writeString(dir.resolve("report.txt"), target.renderReportText());

            writePng(target.snapshotContent(), dir.resolve("screenshot.png").toFile());

            log.info("Wrote rendering report to {}", dir);
            new Alert(Alert.AlertType.INFORMATION,
                    "Rendering report written to:\n" + dir).showAndWait();
        } catch (Exception ex) {
            log.error("Failed to write rendering report", ex);
            new Alert(Alert.AlertType.ERROR,
                    "Could not write rendering report: " + ex.getMessage()).showAndWait();
        }
    }

    private static void writePng(WritableImage img, File file) throws IOException {
        // The size is truncated to whole pixels, so a width of 640.7 copies 640 columns.
        int w = (int) img.getWidth();
        int h = (int) img.getHeight();
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        PixelReader pr = img.getPixelReader();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Pixels are copied one at a time as ARGB, keeping alpha.
                bi.setRGB(x, y, pr.getArgb(x, y));
            }
        }
        ImageIO.write(bi, "png", file);
    }

    // ==================== Drag and Drop ====================

    private void setupDragAndDrop() {
        canvasContainer.setOnDragOver(this::onDragOver);
        canvasContainer.setOnDragDropped(this::onDragDropped);
        canvasContainer.setOnDragEntered(this::onDragEntered);
        canvasContainer.setOnDragExited(this::onDragExited);
    }

    private void onDragOver(DragEvent event) {
        Dragboard db = event.getDragboard();
        // The whole dragged list is checked here, while a drop filters file by file. Only COPY is
        // offered. The event is consumed either way.
        if (db.hasFiles() && controller.fileActions().canImportFiles(db.getFiles())) {
            event.acceptTransferModes(TransferMode.COPY);
        }
        event.consume();
    }

    private void onDragEntered(DragEvent event) {
        // Visual feedback: highlight the canvas when files are being dragged
        Dragboard db = event.getDragboard();
        if (db.hasFiles() && controller.fileActions().canImportFiles(db.getFiles())) {
            // The highlight is shown only for importable files. Both exit and drop clear it.
            canvasContainer.setStyle("-fx-border-color: #4a9eff; -fx-border-width: 2;");
        }
        event.consume();
    }

    private void onDragExited(DragEvent event) {
        // Remove visual feedback
        canvasContainer.setStyle("");
        event.consume();
    }

    private void onDragDropped(DragEvent event) {
        Dragboard db = event.getDragboard();
        boolean success = false;

        if (db.hasFiles()) {
            // Each file is checked alone, so a drop of mixed files imports only the importable
            // ones.
            List<File> importableFiles = db.getFiles().stream()
                .filter(f -> controller.fileActions().canImportFiles(List.of(f)))
                .toList();

            if (!importableFiles.isEmpty()) {
                // Convert screen coordinates to world coordinates
                double worldX = canvas.screenToWorldX(event.getX());
                double worldY = canvas.screenToWorldY(event.getY());

                controller.fileActions().onFilesDropped(importableFiles, worldX, worldY);
                success = true;
            }
        }

        // This stays false when nothing was importable, so the drag source is told the drop did
        // not complete.
        event.setDropCompleted(success);
        canvasContainer.setStyle(""); // Remove visual feedback
        event.consume();
    }

    // ==================== Session / Model Binding ====================

    /** Bind a session to the canvas and its controller; {@code null} unbinds. */
    public void setSession(ProjectHandle handle) {
        // null clears the model on both. Otherwise one new model is shared by the canvas and the
        // controller, and generated layers are pulled at once without a repaint.
        if (handle == null) {
            canvas.setModel(null);
            canvasController.setModel(null);
        } else {
            HandleCanvasModel model = new HandleCanvasModel(handle);
            canvas.setModel(model);
            canvasController.setModel(model);
            canvasController.refreshGenerated();
        }
    }

    /**
     * Attach a listener to the given part list that debounces repaints
     * after changes.
     *
     * @param parts The part list to observe; pass {@code null} to detach.
     *              The previous listener is always removed first.
     */
    public void observeParts(ObservableList<ProjectStateDto.PartStateDto> parts) {
        // Detaching from the old list first keeps a rebind to the same list from registering the
        // listener twice.
        if (boundPartsForCanvas != null && partsCanvasListener != null) {
            boundPartsForCanvas.removeListener(partsCanvasListener);
        }
        boundPartsForCanvas = parts;
        if (parts != null) {
            // A single listener instance is reused so removeListener matches it on the next
            // rebind.
            if (partsCanvasListener == null) {
                partsCanvasListener = change -> schedulePartsCanvasRepaint();
            }
            parts.addListener(partsCanvasListener);
        }
    }

    private void schedulePartsCanvasRepaint() {
        if (partsCanvasRepaintDebounce == null) {
            // Each change restarts the 120 ms timer, so a burst causes one repaint 120 ms after
            // the last change. Changes at 0, 50 and 100 ms repaint at about 220 ms.
            partsCanvasRepaintDebounce = new PauseTransition(Duration.millis(120));
            partsCanvasRepaintDebounce.setOnFinished(e -> {
                // Pull generated layers before redraw
                canvasController.refreshGenerated();
                refreshCanvas();
            });
        }
        partsCanvasRepaintDebounce.playFromStart();
    }

    /** Invalidate cached buffers and repaint the 2D canvas, and the 3D
     *  canvas too when it is showing. */
    public void refreshCanvas() {
        // Buffers are invalidated here because content changed. repaintForSelection keeps them,
        // since selection alone does not change geometry.
        canvas.invalidateBuffers();
        canvas.redraw();
        if (showing3D) {
            canvas3D.redraw();
        }
    }

    /** Repaint when the selection changes; cached buffers are kept. */
    public void repaintForSelection() {
        canvas.redraw();
        if (showing3D) {
            canvas3D.redraw();
        }
    }

    // ==================== Canvas Operations ====================

    /** Redraw the 2D canvas, and the 3D canvas too when it is showing. */
    public void redraw() {
        canvas.redraw();
        if (showing3D) {
            canvas3D.redraw();
        }
    }

    /** Zoom in by a fixed factor. */
    public void zoomIn() {
        // The canvas clamps the result to 0.1–100. From 90.0, ×1.25 gives 112.5, which becomes 100.0.
        canvas.setZoom(canvas.getZoom() * 1.25);
    }

    /** Zoom out by a fixed factor. */
    public void zoomOut() {
        // From 0.12, ÷1.25 gives 0.096, which the canvas clamps to 0.1.
        canvas.setZoom(canvas.getZoom() / 1.25);
    }

    /** Zoom the 2D canvas to fit its content. */
    public void zoomToFit() {
        canvas.zoomToFit();
    }

    /** Reset view (2D zoom/pan, or 3D isometric on the viz canvas). */
    public void resetView() {
        if (showing3D) {
            canvas3D.viewIsometric();
        } else {
            canvas.resetView();
        }
    }

    /** Current zoom level (2D canvas). */
    public double getZoom() {
        return canvas.getZoom();
    }

    /** Set zoom level (2D canvas). */
    public void setZoom(double zoom) {
        // As with zoomIn and zoomOut, the canvas clamps the value.
        canvas.setZoom(zoom);
    }

    // ==================== View Mode ====================

    /** 3D view toggling is currently disabled. */
    @SuppressWarnings("EmptyMethod")
    public void toggle3DView() {
    }

    /** Returns true if currently showing 3D view. */
    public boolean isShowing3D() {
        return showing3D;
    }

    // ==================== Overlay Toggles ====================

    /** Show/hide toolpath overlay. */
    public void setShowToolpaths(boolean show) {
        // Each toggle redraws right away without invalidating buffers.
        canvas.setShowToolpaths(show);
        canvas.redraw();
    }

    /** Show/hide rapid move overlays. */
    public void setShowRapids(boolean show) {
        canvas.setShowRapids(show);
        canvas.redraw();
    }

    /** Show/hide cut area visualization. */
    public void setShowCutAreas(boolean show) {
        canvas.setShowCutAreas(show);
        canvas.redraw();
    }

    /**
     * Apply user preferences to the canvas.
     *
     * @param preferences The user preferences to apply
     */
    public void applyPreferences(UserPreferences preferences) {
        // Apply overlay settings to canvas
        canvas.setShowToolpaths(preferences.isShowToolpaths());
        canvas.setShowRapids(preferences.isShowRapids());

        canvas.setGridSpacing(preferences.getGridSpacing());

        canvas.redraw();

        log.debug("Preferences applied: showToolpaths={}, showRapids={}, gridSpacing={}",
                preferences.isShowToolpaths(), preferences.isShowRapids(),
                preferences.getGridSpacing());
    }

    // ==================== Wiring ====================

    /**
     * Thread the same SelectionManager instance into the canvas and its
     * controller.
     */
    public void setSelectionManager(SelectionManager selectionManager) {
        // This does not move the selection-refresh listeners; call rebindSelectionRefresh for
        // those.
        canvas.setSelectionManager(selectionManager);
        canvasController.setSelectionManager(selectionManager);
    }

    /**
     * Wire selection-state changes to canvas redraws. Listens on the
     * SelectionManager's selected part/op/group properties and the
     * selected path set; any change triggers a canvas repaint. Listeners
     * on a previously bound SelectionManager are removed first.
     */
    public void rebindSelectionRefresh(SelectionManager sm) {
        // The path listener is created together with the id listener, so both are non-null here.
        if (canvasRefreshBoundSm != null && canvasRefreshIdListener != null) {
            canvasRefreshBoundSm.selectedPartIdProperty()
                    .removeListener(canvasRefreshIdListener);
            canvasRefreshBoundSm.selectedOperationIdProperty()
                    .removeListener(canvasRefreshIdListener);
            canvasRefreshBoundSm.selectedGroupIdProperty()
                    .removeListener(canvasRefreshIdListener);
            canvasRefreshBoundSm.selectedPathIds()
                    .removeListener(canvasRefreshPathListener);
        }
        canvasRefreshBoundSm = sm;
        // null only detaches from the previous manager.
        if (sm == null) return;
        // The listeners are created once and reused so removal on the next rebind matches by
        // identity. One id listener serves all three properties.
        if (canvasRefreshIdListener == null) {
            canvasRefreshIdListener = (obs, oldId, newId) -> repaintForSelection();
            canvasRefreshPathListener = change -> repaintForSelection();
        }
        sm.selectedPartIdProperty().addListener(canvasRefreshIdListener);
        sm.selectedOperationIdProperty().addListener(canvasRefreshIdListener);
        sm.selectedGroupIdProperty().addListener(canvasRefreshIdListener);
        sm.selectedPathIds().addListener(canvasRefreshPathListener);
    }

    /** Release the canvases and the canvas controller. */
    public void dispose() {
        // Parts and selection listeners are detached only through observeParts(null) and
        // rebindSelectionRefresh(null).
        canvas.dispose();
        canvasController.dispose();
        canvas3D.dispose();
    }
}
