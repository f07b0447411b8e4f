package ca.lanrazo.application.view.canvas;

import javafx.scene.paint.Color;

/**
 * Z-depth toolpath palette: the shallowest cutting move is sky-blue, the
 * deepest is indigo, and intermediate Z values interpolate linearly between
 * the endpoints.
 */
final class ToolpathDepthPalette {

    /** Shallowest-Z toolpath color (sky-blue). */
    static final Color SHALLOW = Color.web("#4fc3f7");
    /** Deepest-Z toolpath color (indigo). */
    static final Color DEEP = Color.web("#5e35b1");

    private ToolpathDepthPalette() {}

    /**
     * Returns the sky-blue -> indigo interpolation for z within
     * [depthMin, depthMax]; an empty or invalid range yields {@link #SHALLOW}.
     */
    static Color colorForDepth(double z, double depthMin, double depthMax) {
        // The negated comparison also catches NaN. It also catches the +inf/-inf range that
        // ToolpathSegments.ranges reports when there are no cutting moves.
        if (!(depthMax > depthMin)) {
            return SHALLOW;
        }
        // Higher Z = shallower = brighter; depthMax is the shallow end
        double frac = (depthMax - z) / (depthMax - depthMin);
        frac = Math.max(0, Math.min(1, frac));
        return SHALLOW.interpolate(DEEP, frac);
    }
}
