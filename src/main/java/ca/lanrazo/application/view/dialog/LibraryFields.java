package ca.lanrazo.application.view.dialog;

import ca.lanrazo.api.dto.EntryStrategyDto;

/**
 * Shared field formatting / parsing helpers for dialogs.
 * The edit forms render DTO fields as strings and parse them back; "blank = absent" for
 * optional doubles ({@code null}), integers ({@code null}) and strings ({@code null}).
 */
public final class LibraryFields {

    private LibraryFields() {}

    /** Render a double, dropping a trailing {@code .0} ({@code 5.0 → "5"}). */
    public static String trimDouble(double v) {
        // Infinity is excluded because floor(Infinity) equals Infinity. NaN fails the equality and
        // prints as "NaN". 5.0 gives "5", and 2.5 gives "2.5".
        return v == Math.floor(v) && !Double.isInfinite(v)
                ? String.valueOf((long) v) : String.valueOf(v);
    }

    /** Nullable double → blank-if-null, {@link #trimDouble} otherwise. */
    public static String doubleText(Double v) {
        return v == null ? "" : trimDouble(v);
    }

    /** Nullable int → blank-if-null, {@link String#valueOf} otherwise. */
    public static String intText(Integer v) {
        return v == null ? "" : String.valueOf(v);
    }

    /** Parse a double field, {@code null} when blank. Throws on a malformed number. */
    public static Double parseDouble(String text) {
        // The trimmed text is parsed; malformed input throws NumberFormatException to the caller.
        return text == null || text.trim().isEmpty() ? null : Double.parseDouble(text.trim());
    }

    /** Parse an int field, {@code null} when blank. Throws on a malformed number. */
    public static Integer parseInt(String text) {
        return text == null || text.trim().isEmpty() ? null : Integer.parseInt(text.trim());
    }

    /** Blank → {@code null}, otherwise the text unchanged. */
    public static String blankToNull(String text) {
        // Non-blank text is returned untrimmed, surrounding spaces included.
        return text == null || text.trim().isEmpty() ? null : text;
    }

    /** Nullable int, falling back to {@code fallback} when null. */
    public static int orInt(Integer v, int fallback) {
        return v == null ? fallback : v;
    }

    /** Nullable string, falling back to {@code fallback} when null. */
    public static String orStr(String v, String fallback) {
        return v == null ? fallback : v;
    }

    /** Entry-strategy type tag, {@code "plunge"} when the strategy is null. */
    public static String entryType(EntryStrategyDto s) {
        // A null strategy reads as "plunge"; a non-null one returns its own type as is.
        return s == null ? "plunge" : s.type();
    }
}
