package ca.lanrazo.application.view.canvas;

import java.util.List;

import javafx.scene.shape.ArcTo;
import javafx.scene.shape.PathElement;

/**
 * An arc given by its endpoints, a centre and a winding, emitted as {@link ArcTo} path elements.
 */
final class WorldArc {

    /** Endpoints closer than this are treated as the same point — a full circle. */
    private static final double CLOSED_EPS = 1e-9;

    private WorldArc() {}

    /**
     * Append this arc as {@link ArcTo} segments to {@code elements}. Callers must
     * {@code moveTo} the start point first. The winding is passed as the sweep flag.
     */
    static void appendTo(List<PathElement> elements,
                         double fromX, double fromY, double toX, double toY,
                         double cx, double cy, boolean ccw) {
        // Radius is taken from the start point; the end point is assumed to lie on the same
        // circle.
        double r = Math.hypot(fromX - cx, fromY - cy);
        if (Math.hypot(fromX - toX, fromY - toY) < CLOSED_EPS) {
            // A single ArcTo cannot draw a full circle; split it at the antipode.
            double antipodeX = 2 * cx - fromX;
            double antipodeY = 2 * cy - fromY;
            elements.add(new ArcTo(r, r, 0, antipodeX, antipodeY, false, ccw));
            elements.add(new ArcTo(r, r, 0, toX, toY, false, ccw));
            return;
        }

        ArcMath.ArcSweep sweep = ArcMath.arcSweep(fromX, fromY, toX, toY, cx, cy, ccw);
        // ArcTo picks one of four arcs from the large-arc and sweep flags, so both must match the
        // real sweep.
        boolean largeArc = Math.abs(sweep.sweepDeg()) > 180.0;
        elements.add(new ArcTo(r, r, 0, toX, toY, largeArc, ccw));
    }
}
