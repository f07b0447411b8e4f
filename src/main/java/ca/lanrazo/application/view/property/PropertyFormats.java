package ca.lanrazo.application.view.property;

import ca.lanrazo.api.dto.library.OptimizationConfigDto;
import ca.lanrazo.application.controller.library.ToolKind;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Display formatting and text-field parsing shared by the property forms. {@link #parseOr},
 * {@link #parseDouble} and {@link #parseInt} throw for invalid text, so that their callers tell blank
 * (keep) from invalid (reject); the other parse helpers never throw. Package-private.
 */
final class PropertyFormats {

    private PropertyFormats() {}

    /** Plain decimal without a trailing ".0" or exponent: 5.0 gives "5", 0.0001 gives "0.0001". */
    static String formatNumber(double v) {
        if (!Double.isFinite(v)) {
            return Double.toString(v);
        }
        // Rounded to a millionth, so 20.799999999999997 shows as 20.8.
        return BigDecimal.valueOf(v).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * A wire enum value in sentence case: "ramp" gives "Ramp" and "LONG_WALL" gives "Long wall".
     * Lower-casing the result gives back a lower-case single-word value.
     */
    static String prettyEnum(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        String words = raw.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    /** The display name of a tool's kind discriminator; unknown kinds read as flat endmills. */
    static String prettyKind(String toolKind) {
        return ToolKind.fromDiscriminator(toolKind).displayName();
    }

    /** Numbers through {@link #formatNumber}, anything else by its string form; null gives "". */
    static String displayValue(Object v) {
        if (v instanceof Number n) {
            return formatNumber(n.doubleValue());
        }
        return v == null ? "" : v.toString();
    }

    static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /** The trimmed text, or null when it is null or blank. */
    static String nullIfBlank(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }

    /**
     * The finite number in the text, or null when it is blank.
     *
     * @throws NumberFormatException when the text is not blank and not a finite number
     */
    static Double parseDouble(String s) {
        return s == null || s.isBlank() ? null : parseOr(s, 0);
    }

    /** As {@link #parseDouble}, but null also for text that is not a finite number. */
    static Double parseDoubleOrNull(String s) {
        try {
            return parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The integer in the text, or null when it is blank.
     *
     * @throws NumberFormatException when the text is not blank and not an integer ("2.5" is not)
     */
    static Integer parseInt(String s) {
        return s == null || s.isBlank() ? null : Integer.valueOf(s.trim());
    }

    /** A finite value above zero, else null (same rule as the dogbone dialog's diameter). */
    static Double parsePositiveDouble(String s) {
        Double v = parseDoubleOrNull(s);
        return v != null && v > 0 ? v : null;
    }

    /** A fillet ratio in [0, 0.5): 0 means no fillet and 0.5 itself is rejected; anything else gives null. */
    static Double parseFilletRatio(String s) {
        Double v = parseDoubleOrNull(s);
        return v != null && v >= 0 && v < 0.5 ? v : null;
    }

    /**
     * Blank text gives {@code fallback}; any other text must be a finite number.
     *
     * @throws NumberFormatException when the text is not blank and not a finite number
     */
    static double parseOr(String text, double fallback) {
        if (text == null || text.isBlank()) {
            return fallback;
        }
        double v = Double.parseDouble(text.trim());
        if (!Double.isFinite(v)) {
            throw new NumberFormatException("not a finite number: " + text.trim());
        }
        return v;
    }

    /**
     * The optimisation config from the form state: the flags as given, each numeric field from its
     * text. A tolerance, length or angle that is blank, not a number or negative keeps the base
     * value; so does a voxel resolution that is not above zero.
     */
    static OptimizationConfigDto buildOptimization(OptimizationConfigDto base, boolean redundant,
            boolean crossOp, boolean collinear, String collinearTol, boolean arcFit, String arcXy,
            String arcZ, String arcLen, String arcAngle, boolean feedRate, String voxel,
            boolean autoVoxel) {
        Double voxelValue = parsePositiveDouble(voxel);
        return new OptimizationConfigDto(redundant, crossOp, collinear,
                nonNegativeOr(collinearTol, base.collinearTolerance()),
                arcFit,
                nonNegativeOr(arcXy, base.arcFitXyTolerance()),
                nonNegativeOr(arcZ, base.arcFitZTolerance()),
                nonNegativeOr(arcLen, base.arcFitMinArcLength()),
                nonNegativeOr(arcAngle, base.arcFitMinArcAngle()),
                feedRate,
                voxelValue == null ? base.voxelResolution() : voxelValue,
                autoVoxel);
    }

    private static double nonNegativeOr(String text, double base) {
        Double v = parseDoubleOrNull(text);
        return v != null && v >= 0 ? v : base;
    }
}
