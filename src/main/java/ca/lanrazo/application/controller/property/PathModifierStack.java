package ca.lanrazo.application.controller.property;

import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathModifierDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The dogbone-modifier stack of a sketch path: the modifiers carried by a chain of {@link PathDto}s,
 * ordered innermost (applied first, on the base path) to outermost. The twin of
 * {@link PartModifierStack}; pure host logic without a JavaFX dependency.
 */
public final class PathModifierStack {

    private PathModifierStack() {
    }

    /**
     * Collapse a path's modifier chain into its ordered list of modifiers, innermost (lowest index)
     * to outermost (highest index). The index is the layer position callers send back in
     * {@code setPathModifiers}.
     *
     * @return the ordered layers, possibly empty, never {@code null}
     */
    public static List<PathModifierDto> layers(PathDto path) {
        // Same walk as PartModifierStack: outermost first down through base(), stopping at the
        // first level without a modifier, then reversed.
        List<PathModifierDto> outerFirst = new ArrayList<>();
        PathDto p = path;
        while (p != null && p.modifier() != null) {
            outerFirst.add(p.modifier());
            p = p.base();
        }
        Collections.reverse(outerFirst); // innermost (applied first) first
        return outerFirst;
    }

    /**
     * The compact one-line label of a dogbone row, e.g.
     * "Dogbone — Long wall, Ø3.175 mm, inside, fillet 0.125, All corners".
     */
    public static String summary(PathModifierDto m) {
        StringBuilder sb = new StringBuilder("Dogbone \u2014 ");
        if (m.style() != null) {
            sb.append(label(m.style().name())).append(", ");
        }
        sb.append("\u00d8").append(n(m.diameter())).append(" mm");
        if (m.cutSide() != null) {
            sb.append(", ").append(m.cutSide().name().toLowerCase(Locale.ROOT));
        }
        // A null ratio means the server default, so nothing is shown for it.
        if (m.filletRatio() != null) {
            sb.append(", fillet ").append(n(m.filletRatio()));
        }
        return sb.append(", ").append(DogboneEdits.cornersLabel(m)).toString();
    }

    /** "LONG_WALL" reads as "Long wall", the label the dogbone editors show. */
    private static String label(String constant) {
        String words = constant.toLowerCase(Locale.ROOT).replace('_', ' ');
        return words.isEmpty() ? words : Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    /** Formats a number without a fraction when it is whole, as PartModifierStack does. */
    private static String n(double v) {
        if (Double.isFinite(v) && v == Math.rint(v)) {
            return Long.toString((long) v);
        }
        return Double.toString(v);
    }
}
