package ca.lanrazo.application.controller.property;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Text form of a path selector's tag criteria: {@code key=glob} entries separated by commas, e.g.
 * {@code layer=cut*, color=red}. {@link #format} and {@link #parse} round-trip. Pure host logic
 * without a JavaFX dependency.
 */
public final class SelectorTags {

    private SelectorTags() {
    }

    /** {@code "k1=v1, k2=v2"} in map order; null or empty gives "". */
    public static String format(Map<String, String> tags) {
        if (tags == null || tags.isEmpty()) {
            return "";
        }
        return tags.entrySet().stream()
                .map(e -> e.getKey() + "=" + (e.getValue() == null ? "*" : e.getValue()))
                .collect(Collectors.joining(", "));
    }

    /**
     * Parses the comma-separated entries in their written order. Each entry splits on its first
     * '=' and both sides are trimmed; a bare key means any value ({@code key=*}). Entries with a
     * blank key are skipped, and a repeated key keeps its last value. Blank text gives an empty map.
     *
     * @return the tags, possibly empty, never {@code null}
     */
    public static Map<String, String> parse(String text) {
        Map<String, String> tags = new LinkedHashMap<>();
        if (text == null || text.isBlank()) {
            return tags;
        }
        for (String entry : text.split(",")) {
            int eq = entry.indexOf('=');
            String key = (eq < 0 ? entry : entry.substring(0, eq)).trim();
            if (key.isEmpty()) {
                continue;
            }
            tags.put(key, eq < 0 ? "*" : entry.substring(eq + 1).trim());
        }
        return tags;
    }
}
