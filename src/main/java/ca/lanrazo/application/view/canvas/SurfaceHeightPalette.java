package ca.lanrazo.application.view.canvas;

import javafx.scene.paint.Color;

/**
 * Surface-probe heightmap height->color: maps Z low->high through
 * {@link #LOW}->{@link #HIGH} relative to the heightmap's own min/max,
 * degrading to {@link #HIGH} for a flat span.
 */
final class SurfaceHeightPalette {

    /** Lowest-Z color. */
    static final Color LOW = Color.web("#33402f");
    /** Highest-Z color. */
    static final Color HIGH = Color.web("#d8cfa8");

    private SurfaceHeightPalette() {}

    /**
     * Height->color mapping: maps Z low->high through LOW->HIGH relative to
     * the heightmap's own min/max. A flat or invalid span (maxZ not greater
     * than minZ) degrades to {@link #HIGH}.
     */
    static Color colorForHeight(double z, double minZ, double maxZ) {
        // The negated comparison also catches NaN bounds, which a plain maxZ <= minZ test would
        // let through.
        if (!(maxZ > minZ)) {
            return HIGH;
        }
        // For minZ 0 and maxZ 4, a z of 1 gives frac 0.25. Values outside the span are clamped to
        // the end colors.
        double frac = (z - minZ) / (maxZ - minZ);
        frac = Math.max(0, Math.min(1, frac));
        return LOW.interpolate(HIGH, frac);
    }
}
