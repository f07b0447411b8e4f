package ca.lanrazo.application.view.canvas;

/**
 * Ruler tick math.
 *
 * Pure math with no JavaFX dependency: tick spacing adapts to the live zoom
 * so labels stay ~80 px apart on screen, snapping to a 1-2-5 sequence.
 */
final class RulerTicks {

    private static final double TARGET_PIXELS = 80.0; // approx pixel spacing between labels

    private RulerTicks() {}

    /**
     * World-space tick spacing for the live zoom: pick from the 1-2-5 sequence
     * so labels stay ~80 px apart on screen.
     */
    static double spacing(double zoom) {
        double worldSpacing = TARGET_PIXELS / zoom;
        // This is the power of ten at or below worldSpacing. For zoom 100: worldSpacing 0.8, exp
        // 0.1, mantissa 8, which gives 0.5. For zoom 25: 3.2, exp 1, mantissa 3.2, which gives 2.
        double exp = Math.pow(10, Math.floor(Math.log10(worldSpacing)));
        double mantissa = worldSpacing / exp;
        if (mantissa < 2) return exp;
        if (mantissa < 5) return 2 * exp;
        return 5 * exp;
    }

    /**
     * Ruler-label formatting: integer when the tick is large, one decimal
     * when mid-range, two when small. Near-zero prints as "0".
     */
    static String format(double value) {
        // Values below 0.001 print "0", so tiny floating-point residue does not show as "-0.00".
        // For example, 150 prints "150", 12.34 prints "12.3" and 0.5 prints "0.50".
        if (Math.abs(value) < 0.001) return "0";
        if (Math.abs(value) >= 100) return String.format("%.0f", value);
        if (Math.abs(value) >= 10)  return String.format("%.1f", value);
        return String.format("%.2f", value);
    }
}
