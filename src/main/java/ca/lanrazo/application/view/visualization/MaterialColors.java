package ca.lanrazo.application.view.visualization;

import java.util.Locale;
import java.util.Map;

/**
 * Maps a material name to a default display color. Keys are matched
 * case-insensitively against the trimmed material name. Unknown materials
 * return {@code null}.
 */
public final class MaterialColors {

    private MaterialColors() {}

    /**
     * Keys must be lowercase and trimmed to be reachable. Map.ofEntries rejects duplicate keys
     * when the class loads. Multi-word names match only with a single inner space.
     */
    private static final Map<String, String> DEFAULTS = Map.ofEntries(
            // Woods
            Map.entry("birch", "#E8D8B5"),
            Map.entry("pine", "#E0C49A"),
            Map.entry("maple", "#E6CFA8"),
            Map.entry("oak", "#C9A675"),
            Map.entry("plywood", "#C9A77A"),
            Map.entry("mdf", "#A5896A"),
            Map.entry("cherry", "#9B6B4F"),
            Map.entry("walnut", "#5A3F2E"),
            // Plastics
            Map.entry("acrylic", "#C8E0E8"),
            Map.entry("hdpe", "#D8D8D2"),
            Map.entry("pvc", "#D0D0CC"),
            Map.entry("delrin", "#E8E8E2"),
            Map.entry("abs", "#C8C8C0"),
            // Metals
            Map.entry("aluminum 6061", "#B8BCC0"),
            Map.entry("brass", "#C8A55C"),
            Map.entry("copper", "#B87333"),
            // Foams
            Map.entry("xps foam", "#D8E6F0"),
            Map.entry("eva foam", "#9C9C9C"),
            // Waxes
            Map.entry("machining wax", "#D8C97A")
    );

    /**
     * @return a CSS hex color for a known material, or {@code null} if the
     * material is not in the table (or the name is blank).
     */
    public static String forMaterial(String materialName) {
        if (materialName == null) return null;
        // Locale.ROOT keeps lowercasing independent of the default locale.
        String key = materialName.trim().toLowerCase(Locale.ROOT);
        // A whitespace-only name returns null without a lookup.
        if (key.isEmpty()) return null;
        return DEFAULTS.get(key);
    }
}
