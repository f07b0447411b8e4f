/*
 * Checks the property sheet's text helpers: parsers that return null for blank input, throw on
 * text that is not a number and return null for values outside their range, number and enum
 * formatting, and the merging of text fields into an optimization config.
 */
package ca.lanrazo.application.view.property;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ca.lanrazo.api.dto.library.OptimizationConfigDto;

import org.junit.jupiter.api.Test;

class PropertyFormatsTest {

    @Test
    void parseHelpersTellBlankFromInvalidAndApplyRanges() {
        // Blank text gives null, text that is not a number throws, and surrounding whitespace is
        // trimmed.
        assertNull(PropertyFormats.parseDouble("  "));
        assertThrows(NumberFormatException.class, () -> PropertyFormats.parseDouble("abc"));
        assertEquals(2.5, PropertyFormats.parseDouble(" 2.5 "));
        assertThrows(NumberFormatException.class, () -> PropertyFormats.parseInt("2.5"));
        assertEquals(7, PropertyFormats.parseInt(" 7"));

        // Zero, negative and infinite values give null instead of throwing.
        assertNull(PropertyFormats.parsePositiveDouble("0"));
        assertNull(PropertyFormats.parsePositiveDouble("-1"));
        assertNull(PropertyFormats.parsePositiveDouble("Infinity"));
        assertEquals(3.175, PropertyFormats.parsePositiveDouble("3.175"));

        // The fillet ratio accepts values from 0 up to but not including 0.5.
        assertEquals(0.0, PropertyFormats.parseFilletRatio("0"));
        assertEquals(0.499, PropertyFormats.parseFilletRatio("0.499"));
        assertNull(PropertyFormats.parseFilletRatio("0.5"));
        assertNull(PropertyFormats.parseFilletRatio("-0.1"));

        // Blank text gives the default, but text that is not a number, and NaN, throw.
        assertEquals(12.0, PropertyFormats.parseOr(" ", 12.0));
        assertEquals(8.0, PropertyFormats.parseOr("8", 12.0));
        assertThrows(NumberFormatException.class, () -> PropertyFormats.parseOr("8mm", 12.0));
        assertThrows(NumberFormatException.class, () -> PropertyFormats.parseOr("NaN", 12.0));
    }

    @Test
    void formattingDropsTrailingZeroAndRoundTripsEnums() {
        assertEquals("5", PropertyFormats.formatNumber(5.0));
        assertEquals("3.175", PropertyFormats.formatNumber(3.175));
        assertEquals("0.0001", PropertyFormats.formatNumber(0.0001));
        // A value just below 20.8 is printed as 20.8.
        assertEquals("20.8", PropertyFormats.formatNumber(20.799999999999997));
        assertEquals("Long wall", PropertyFormats.prettyEnum("LONG_WALL"));
        // Compared in lower case, so only the letters are checked.
        assertEquals("ramp", PropertyFormats.prettyEnum("ramp").toLowerCase());
        assertEquals("V-Bit", PropertyFormats.prettyKind("vbit"));
    }

    @Test
    void buildOptimizationKeepsBaseForBlankOrInvalidText() {
        OptimizationConfigDto base = new OptimizationConfigDto(true, false, true, 0.01, true,
                0.02, 0.03, 0.5, 5, false, 0.5, true);

        // Worked example: the booleans replace the base values, while "" keeps 0.01, "x" keeps
        // 0.02, " " keeps 0.5, "-2" keeps 5 and "0" keeps 0.5; only "0.04" replaces its base value
        // of 0.03.
        OptimizationConfigDto built = PropertyFormats.buildOptimization(base, false, true, false,
                "", true, "x", "0.04", " ", "-2", true, "0", false);

        assertEquals(new OptimizationConfigDto(false, true, false, 0.01, true,
                0.02, 0.04, 0.5, 5, true, 0.5, false), built);
    }
}
