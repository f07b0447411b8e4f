package ca.lanrazo.application.controller.property;

import ca.lanrazo.api.dto.PartDto;
import ca.lanrazo.api.dto.PartModifierDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The modifier stack of a part: the modifiers carried by a chain of {@link PartDto}s,
 * ordered innermost (applied first, on the base shape) to outermost. Pure host logic
 * without a JavaFX dependency.
 */
public final class PartModifierStack {

    private PartModifierStack() {
    }

    /**
     * Collapse a modifier chain into its ordered list of applied modifiers, innermost (lowest index)
     * to outermost (highest index). A base carrying no modifier contributes no entry and terminates
     * the walk; a part without a modifier yields an empty stack.
     *
     * @return the ordered layers, possibly empty, never {@code null}
     */
    public static List<PartModifierDto> layers(PartDto part) {
        // Walking from the given part down through base() collects the outermost modifier first.
        // The list is reversed below.
        List<PartModifierDto> outerFirst = new ArrayList<>();
        PartDto p = part;
        // Stops at the first part with no modifier, so nothing beneath a modifier-less base is
        // reached. A null part gives an empty list.
        while (p != null && p.modifier() != null) {
            outerFirst.add(p.modifier());
            p = p.base();
        }
        Collections.reverse(outerFirst); // innermost (applied first) first
        return outerFirst;
    }

    /** A copy of a modifier with only its enabled flag changed. */
    public static PartModifierDto withEnabled(PartModifierDto modifier, boolean enabled) {
        return new PartModifierDto(modifier.type(), modifier.label(), enabled,
                modifier.translateX(), modifier.translateY(), modifier.scale(), modifier.rotation(),
                modifier.pivot(), modifier.axis());
    }

    /**
     * The compact one-line label shown for a stack entry. A flip shows its axis (X when unset);
     * anything else is summarised as a transform.
     */
    public static String summary(PartModifierDto m) {
        if ("flip".equals(m.type())) {
            // A null axis reads as X, so the label never shows "null".
            String axis = m.axis() == null ? "X" : m.axis().name();
            return "Flip \u2014 " + axis + " axis";
        }
        // Absent values read as identity: move 0, scale 1, rotation 0.
        return "Transform \u2014 move (" + n(m.translateX(), 0) + ", " + n(m.translateY(), 0)
                + "), scale " + n(m.scale(), 1) + ", rot " + n(m.rotation(), 0) + "\u00b0";
    }

    /** Formats a number, without a fraction when it is whole; absent reads as {@code fallback}. */
    private static String n(Double value, double fallback) {
        double v = value == null ? fallback : value.doubleValue();
        // Example: 2.0 prints "2" and 2.5 prints "2.5". NaN and infinities skip the long cast and
        // print through Double.toString.
        if (Double.isFinite(v) && v == Math.rint(v)) {
            return Long.toString((long) v);
        }
        return Double.toString(v);
    }
}
