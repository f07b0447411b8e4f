package ca.lanrazo.application.view.canvas;

import javafx.scene.paint.Color;

/**
 * Laser-power color palette for the canvas. Traverse moves take
 * {@link #TRAVEL}; cutting moves interpolate low-power {@link #CUT_DIM} ->
 * high-power {@link #CUT_BRIGHT} by power relative to the toolpath's own max.
 */
final class LaserPowerPalette {

    /** Traverse (power-off) move color. */
    static final Color TRAVEL = Color.web("#ff6d00");
    /** Low-end cutting color (interpolation start). */
    static final Color CUT_DIM = Color.web("#1565c0");
    /** High-end cutting color (interpolation end). */
    static final Color CUT_BRIGHT = Color.web("#82e9ff");

    private LaserPowerPalette() {}

    /** Cutting-move color: power mapped onto [CUT_DIM, CUT_BRIGHT] by the
     *  toolpath's {@code maxPower}; a non-positive max yields CUT_BRIGHT. */
    static Color colorForPower(int power, int maxPower) {
        // This also guards the division below. A toolpath whose powers are all zero or absent
        // yields no positive max.
        if (maxPower <= 0) {
            return CUT_BRIGHT;
        }
        double frac = (double) power / maxPower;
        // Clamped so that power above the max, or negative power, stays on the palette. For
        // example, power 50 with max 200 gives frac 0.25, a quarter of the way toward CUT_BRIGHT.
        frac = Math.max(0, Math.min(1, frac));
        return CUT_DIM.interpolate(CUT_BRIGHT, frac);
    }
}
