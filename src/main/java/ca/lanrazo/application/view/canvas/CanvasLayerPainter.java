package ca.lanrazo.application.view.canvas;

import ca.lanrazo.api.dto.geometry.TabMarkerDto;
import ca.lanrazo.api.dto.geometry.Vec3;

import java.util.List;
import java.util.Map;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

/**
 * Project-overlay painter — the variable layers that change between
 * frames or selection state. Pairs with {@link CanvasOverlayPainter},
 * which owns the static background and foreground backdrops.
 *
 * <p>Methods take the GraphicsContext + a viewport snapshot + named DTO
 * inputs and return void. The canvas remains the source of truth for
 * hover, drag, and rubber-band state.
 */
final class CanvasLayerPainter {

    /**
     * Automatic and manual tabs use distinct colours; keep tabColorFor and tabMarkers in
     * agreement.
     */
    private static final Color AUTO_TAB_COLOR = Color.web("#ffb300");
    private static final Color MANUAL_TAB_COLOR = Color.web("#ffee00");
    private static final Color CORNER_MARKER_COLOR = Color.web("#40c4ff");

    private static final Color RUBBER_BAND_STROKE = Color.web("#ffcc00");
    private static final Color RUBBER_BAND_FILL = Color.web("#ffcc0020");

    /** Tab marker radius (screen px). */
    private static final double TAB_MARKER_RADIUS_PX = 4;
    /** Dogbone-corner marker ring radius (screen px). */
    private static final double CORNER_MARKER_RADIUS_PX = 5;

    private CanvasLayerPainter() {}

    /**
     * Package-visible so other callers can use the same colour
     * source as the painter.
     */
    static Color tabColorFor(String origin) {
        // Any origin other than exactly "manual", including null, is drawn as automatic.
        return "manual".equals(origin) ? MANUAL_TAB_COLOR : AUTO_TAB_COLOR;
    }


    /**
     * Tabs from all currently-cached {@code TabPositions}, drawn as filled
     * markers; manual tabs and automatic tabs differ by colour.
     */
    static void tabMarkers(GraphicsContext gc, CanvasViewport vp,
                           Map<String, TabMarkers> tabPositions) {
        // An empty map returns before touching the GraphicsContext.
        if (tabPositions.isEmpty()) return;
        for (TabMarkers markers : tabPositions.values()) {
            for (TabMarkerDto marker : markers.positions().markers()) {
                // Fill is set per marker because the colour depends on that marker's origin.
                gc.setFill(tabColorFor(marker.origin()));
                double sx = vp.worldToScreenX(marker.position().x());
                double sy = vp.worldToScreenY(marker.position().y());
                // fillOval takes the top-left corner and the size, so subtract the radius to
                // centre on the point. The marker stays 8 px wide at every zoom.
                gc.fillOval(sx - TAB_MARKER_RADIUS_PX, sy - TAB_MARKER_RADIUS_PX,
                        TAB_MARKER_RADIUS_PX * 2, TAB_MARKER_RADIUS_PX * 2);
            }
        }
    }

    /**
     * Rings showing where Dogbone will cut pockets.
     */
    static void dogboneCornerMarkers(GraphicsContext gc, CanvasViewport vp,
                                     List<Vec3> markers) {
        if (markers.isEmpty()) return;
        gc.setStroke(CORNER_MARKER_COLOR);
        // Stroke and line width persist on the shared context after this method returns.
        gc.setLineWidth(2);
        for (Vec3 m : markers) {
            double sx = vp.worldToScreenX(m.x());
            double sy = vp.worldToScreenY(m.y());
            gc.strokeOval(sx - CORNER_MARKER_RADIUS_PX, sy - CORNER_MARKER_RADIUS_PX,
                    CORNER_MARKER_RADIUS_PX * 2, CORNER_MARKER_RADIUS_PX * 2);
        }
    }


    /**
     * Draw semi-transparent rubber-band selection rectangle (canvas-screen px).
     */
    static void rubberBand(GraphicsContext gc,
                           double startX, double startY, double endX, double endY) {
        // Normalise the corners so dragging up or left still gives a positive width and height.
        double x = Math.min(startX, endX);
        double y = Math.min(startY, endY);
        double w = Math.abs(endX - startX);
        double h = Math.abs(endY - startY);

        gc.setFill(RUBBER_BAND_FILL);
        gc.fillRect(x, y, w, h);

        gc.setStroke(RUBBER_BAND_STROKE);
        gc.setLineWidth(1);
        // Dashes of 4 px on, 4 px off.
        gc.setLineDashes(4, 4);
        gc.strokeRect(x, y, w, h);
        // Reset dashes so later strokes on the same context are solid again.
        gc.setLineDashes((double[]) null);
    }

}
