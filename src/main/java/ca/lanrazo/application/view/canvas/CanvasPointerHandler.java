package ca.lanrazo.application.view.canvas;

import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

/**
 * All pointer interaction on the drawing canvas: drag panning, ctrl-drag part
 * movement, rubber-band selection, scroll-to-zoom, and click / modifier routing
 * into {@link CanvasSelectionModes}. Registered once on the JavaFX scene node and
 * owns every piece of in-flight drag state.
 */
final class CanvasPointerHandler {

    /**
     * Hit radius in screen pixels; worldTolerance() divides it by zoom so picks stay 6 px wide on
     * screen at any zoom.
     */
    private static final double HIT_TOLERANCE_PX = 6.0;
    /**
     * The pointer must move more than 3 px from the press point before a press counts as a drag;
     * anything less is handled as a click on release.
     */
    private static final double DRAG_THRESHOLD = 3.0;

    private final CanvasViewport viewport;
    private final CanvasSelectionModes modes;
    private final Runnable redraw;
    private CanvasInputHandler inputHandler;

    // Mouse tracking
    private double mouseDownX;
    private double mouseDownY;
    /**
     * NaN until the first move or press; scroll zoom then pivots on the event position instead.
     */
    private double lastPointerCanvasX = Double.NaN;
    private double lastPointerCanvasY = Double.NaN;
    /**
     * Pan is captured at press so panning applies the total offset from the press point, not
     * per-event deltas.
     */
    private double panStartX;
    private double panStartY;
    private boolean isDragging;

    // Part-drag state (ctrl+drag).
    private boolean isMovingPart;
    private String movingPartId;
    private double dragStartWorldX;
    private double dragStartWorldY;
    private double dragPreviewOffsetX;
    private double dragPreviewOffsetY;

    // Rubber-band state (empty-space drag).
    /** Set only by a plain primary press that recorded the band anchors below. */
    private boolean isRubberBandArmed;
    private boolean isRubberBanding;
    private double rubberBandStartX;
    private double rubberBandStartY;
    private double rubberBandEndX;
    private double rubberBandEndY;

    private boolean isPanning;

    CanvasPointerHandler(CanvasViewport viewport, CanvasSelectionModes modes, Runnable redraw) {
        this.viewport = viewport;
        this.modes = modes;
        this.redraw = redraw;
    }

    void setInputHandler(CanvasInputHandler inputHandler) {
        this.inputHandler = inputHandler;
    }

    /** Wire every mouse / scroll listener onto the scene node. */
    void install(Node node) {
        node.setOnMouseMoved(this::onMouseMoved);
        node.setOnMousePressed(this::onMousePressed);
        node.setOnMouseDragged(this::onMouseDragged);
        node.setOnMouseReleased(this::onMouseReleased);
        node.setOnScroll(this::onScroll);
    }

    /** Last pointer position in canvas-local pixels (NaN before any movement). */
    double lastPointerCanvasX() {
        return lastPointerCanvasX;
    }

    double lastPointerCanvasY() {
        return lastPointerCanvasY;
    }

    /** Current overlay graphics (rubber band, part-drag preview, dogbone corner state). */
    CanvasOverlay overlay() {
        // The band exists only once the drag threshold is crossed, so a press without movement
        // draws nothing.
        CanvasOverlay.RubberBand band = isRubberBanding
            ? new CanvasOverlay.RubberBand(
                rubberBandStartX, rubberBandStartY, rubberBandEndX, rubberBandEndY)
            : null;
        // The preview is always built; isMovingPart tells the painter whether the offset applies.
        DragPreview drag = new DragPreview(
            isMovingPart, movingPartId, dragPreviewOffsetX, dragPreviewOffsetY);
        return new CanvasOverlay(drag, modes.corner(), band);
    }

    void dispose() {
    }

    /**
     * Example: at zoom 2 the 6 px tolerance becomes 3 world units.
     */
    private double worldTolerance() {
        return HIT_TOLERANCE_PX / viewport.zoom();
    }

    // ---- MOUSE TRACKING ----

    private void onMouseMoved(MouseEvent e) {
        lastPointerCanvasX = e.getX();
        lastPointerCanvasY = e.getY();
    }

    /**
     * Every gesture flag is reset here so state from the previous press never carries over. Middle
     * button pans regardless of modifiers. A plain primary press only records the band anchors;
     * isRubberBanding stays false until the drag threshold is crossed.
     */
    private void onMousePressed(MouseEvent e) {
        mouseDownX = e.getX();
        mouseDownY = e.getY();
        lastPointerCanvasX = e.getX();
        lastPointerCanvasY = e.getY();
        panStartX = viewport.panX();
        panStartY = viewport.panY();
        isDragging = false;
        isMovingPart = false;
        isPanning = false;
        isRubberBandArmed = false;
        isRubberBanding = false;
        if (e.getButton() == MouseButton.MIDDLE) {
            isPanning = true;
        } else if (e.getButton() == MouseButton.PRIMARY) {
            if (e.isControlDown()) {
                beginPartDrag(e);
            } else if (!modes.isInSpecialMode()) {
                // Empty-space drag begins a rubber-band selection. Special
                // tool modes treat drags as no-ops.
                isRubberBandArmed = true;
                rubberBandStartX = e.getX();
                rubberBandStartY = e.getY();
                rubberBandEndX = e.getX();
                rubberBandEndY = e.getY();
            }
        }
    }

    /**
     * Part drag starts only if the hit test finds a part. On a miss, nothing is active, and a ctrl
     * click still reaches applyClick as an additive click.
     */
    private void beginPartDrag(MouseEvent e) {
        double wx = viewport.screenToWorldX(e.getX());
        double wy = viewport.screenToWorldY(e.getY());
        if (inputHandler == null) return;
        inputHandler.hitTestPart(wx, wy, worldTolerance()).ifPresent(partId -> {
            isMovingPart = true;
            movingPartId = partId;
            dragStartWorldX = wx;
            dragStartWorldY = wy;
            dragPreviewOffsetX = 0;
            dragPreviewOffsetY = 0;
        });
    }

    /**
     * The threshold is measured from the press point. Once crossed, isDragging stays true until
     * release.
     */
    private void onMouseDragged(MouseEvent e) {
        double dx = e.getX() - mouseDownX;
        double dy = e.getY() - mouseDownY;
        double distance = Math.sqrt(dx * dx + dy * dy);
        if (distance > DRAG_THRESHOLD) {
            isDragging = true;
        }

        // Unlike rubber banding, the part preview ignores the threshold. The offset is a
        // world-space delta from the press point.
        if (isMovingPart) {
            // Preview tracks the cursor on every drag event.
            dragPreviewOffsetX = viewport.screenToWorldX(e.getX()) - dragStartWorldX;
            dragPreviewOffsetY = viewport.screenToWorldY(e.getY()) - dragStartWorldY;
            redraw.run();
        } else if (isPanning) {
            // Pan follows the total screen-pixel delta since the press.
            viewport.panX(panStartX + dx);
            viewport.panY(panStartY + dy);
            redraw.run();
        } else if (isDragging && isRubberBandArmed && !modes.isInSpecialMode()) {
            // Update the rubber band and redraw so the band rectangle
            // follows the cursor.
            isRubberBanding = true;
            rubberBandEndX = e.getX();
            rubberBandEndY = e.getY();
            redraw.run();
        }
    }

    /**
     * Branch order matters. A ctrl press on a part that never passes the threshold falls into the
     * click branch, not commitPartDrag, so tiny moves are never committed.
     */
    private void onMouseReleased(MouseEvent e) {
        // Copied before the flags are cleared below.
        boolean wasPanning = isPanning;
        boolean wasRubberBanding = isRubberBanding;
        isPanning = false;
        isRubberBanding = false;
        if (wasRubberBanding && isDragging) {
            confirmRubberBandSelection();
        } else if (!isDragging && e.getButton() == MouseButton.PRIMARY) {
            // A click without dragging is handled by the selection modes;
            // ctrl or shift marks it as additive.
            modes.applyClick(
                viewport.screenToWorldX(e.getX()), viewport.screenToWorldY(e.getY()),
                worldTolerance(), e.isControlDown() || e.isShiftDown());
        } else if (isMovingPart) {
            // Reached only when a part drag passed the drag threshold.
            commitPartDrag(e);
        } else if (wasPanning) {
            redraw.run();
        }
        // Cleared after the branches so they can still see this gesture's state.
        isDragging = false;
        isMovingPart = false;
    }

    private void commitPartDrag(MouseEvent e) {
        double dx = viewport.screenToWorldX(e.getX()) - dragStartWorldX;
        double dy = viewport.screenToWorldY(e.getY()) - dragStartWorldY;
        // A zero-length move is not committed.
        if (movingPartId != null && (dx != 0 || dy != 0) && inputHandler != null) {
            inputHandler.commitPartDrag(movingPartId, dx, dy);
        }
        // Reset drag preview state once the move is committed.
        dragPreviewOffsetX = 0;
        dragPreviewOffsetY = 0;
        movingPartId = null;
        redraw.run();
    }

    /**
     * Finalize a rubber-band drag selection. Converts the screen rectangle
     * from {@code rubberBandStart*} → {@code rubberBandEnd*} into a world-space
     * rectangle and passes it to {@link CanvasInputHandler#selectInWorldRect}.
     */
    private void confirmRubberBandSelection() {
        if (inputHandler != null) {
            // min/max make the rectangle independent of drag direction. Y is taken max-first, the
            // reverse of X, so wy1 comes from the band's lower screen edge.
            double wx1 = viewport.screenToWorldX(Math.min(rubberBandStartX, rubberBandEndX));
            double wx2 = viewport.screenToWorldX(Math.max(rubberBandStartX, rubberBandEndX));
            double wy1 = viewport.screenToWorldY(Math.max(rubberBandStartY, rubberBandEndY));
            double wy2 = viewport.screenToWorldY(Math.min(rubberBandStartY, rubberBandEndY));
            inputHandler.selectInWorldRect(wx1, wy1, wx2, wy2);
        }
        redraw.run();
    }

    // ---- SCROLL ----

    private void onScroll(ScrollEvent e) {
        // Events with no vertical delta are ignored.
        double deltaY = e.getDeltaY();
        if (deltaY == 0) return;
        // Scrolling cancels a middle-button pan; later drag events of that press no longer pan.
        isPanning = false;
        // Pivot is the last tracked pointer, falling back to the event position before any
        // movement.
        double pivotX = Double.isNaN(lastPointerCanvasX) ? e.getX() : lastPointerCanvasX;
        double pivotY = Double.isNaN(lastPointerCanvasY) ? e.getY() : lastPointerCanvasY;
        // The two factors are not inverses. Example: zoom 2 → 2.2 in → 1.98 out.
        double factor = deltaY > 0 ? 1.1 : 0.9;
        double oldZoom = viewport.zoom();
        double newZoom = ViewZoom.clampZoom(oldZoom * factor, viewport.maxZoom());
        // Pan is computed from both old and new zoom before zoomRaw stores the new zoom.
        viewport.panX(ViewZoom.panForZoomPivot(viewport.panX(), pivotX, oldZoom, newZoom));
        viewport.panY(ViewZoom.panForZoomPivot(viewport.panY(), pivotY, oldZoom, newZoom));
        viewport.zoomRaw(newZoom);
        redraw.run();
    }
}
