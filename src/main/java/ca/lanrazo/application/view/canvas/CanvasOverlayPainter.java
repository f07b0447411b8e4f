package ca.lanrazo.application.view.canvas;

import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.geometry.Vec3;

import java.util.List;
import java.util.Map;

import javafx.scene.canvas.GraphicsContext;

/**
 * Stateless paint helpers for the canvas's two overlay layers
 * (the bg + grid + stock outline, and the markers + rulers + origin
 * chrome).
 *
 * <p>Each method is a stateless function of its (gc, viewport, bounds)
 * inputs.
 */
final class CanvasOverlayPainter {

    private CanvasOverlayPainter() {}

    /**
     * Paint the background layer: bg fill + grid + stock outline.
     *
     * @param gc          bg-layer GraphicsContext
     * @param vp          viewport snapshot
     * @param width       canvas pixel width
     * @param height      canvas pixel height
     * @param gridSpacing current grid-step in world units
     * @param project     project DTO (for stock dimensions); may be {@code null}
     */
    static void background(GraphicsContext gc, CanvasViewport vp,
                           double width, double height,
                           double gridSpacing, ProjectDto project) {
        // Fill the full canvas first, so the grid and stock draw over a fresh background each
        // frame.
        gc.setFill(CanvasLayout.BACKGROUND_COLOR);
        gc.fillRect(0, 0, width, height);
        // Grid before stock, so the stock outline sits on top of the grid lines.
        CanvasScenePainter.grid(gc, vp, width, height, gridSpacing);
        CanvasScenePainter.stock(gc, vp, project);
    }

    /**
     * Paint the foreground layer: tab markers + dogbone corner markers +
     * rulers + origin symbol + any active rubber-band rectangle. The
     * {@code tabs} and {@code dogboneMarkers} inputs are passed through to
     * {@link CanvasLayerPainter}.
     */
    static void foreground(GraphicsContext gc, CanvasViewport vp,
                           double width, double height,
                           Map<String, TabMarkers> tabs,
                           List<Vec3> dogboneMarkers,
                           CanvasOverlay.RubberBand band) {
        // Foreground is cleared, not filled, so it stays transparent over the background layer.
        gc.clearRect(0, 0, width, height);
        CanvasLayerPainter.tabMarkers(gc, vp, tabs);
        CanvasLayerPainter.dogboneCornerMarkers(gc, vp, dogboneMarkers);
        // Rulers and origin are drawn after the markers, so they cover any marker lying under the
        // ruler strip.
        CanvasScenePainter.rulers(gc, vp, width, height);
        CanvasScenePainter.origin(gc, vp);
        // The rubber band is drawn last so it stays on top; null means no band is active.
        if (band != null) {
            CanvasLayerPainter.rubberBand(gc, band.startX(), band.startY(),
                                              band.endX(), band.endY());
        }
    }
}
