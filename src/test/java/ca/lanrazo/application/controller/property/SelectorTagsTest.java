/*
 * Checks that SelectorTags turns an ordered tag map into key=value text and back, and how parse
 * treats blank or malformed entries.
 */
package ca.lanrazo.application.controller.property;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SelectorTagsTest {

    @Test
    void formatAndParseRoundTripInOrder() {
        Map<String, String> tags = new LinkedHashMap<>();
        tags.put("layer", "cut*");
        tags.put("color", "red");
        tags.put("empty", "");

        String text = SelectorTags.format(tags);

        assertEquals("layer=cut*, color=red, empty=", text);
        Map<String, String> parsed = SelectorTags.parse(text);
        assertEquals(tags, parsed);
        // Parse keeps the order of the text, so the key order survives the round trip as well as
        // the values.
        assertEquals(List.of("layer", "color", "empty"), List.copyOf(parsed.keySet()));
    }

    @Test
    void blankKeysAndBlankTextAreSkipped() {
        // Blank keys such as " =x" and " =" are dropped, as are empty entries. Keys and values are
        // trimmed, and a key with no = gets the value *.
        assertEquals(Map.of("layer", "cut*", "kind", "*"),
                SelectorTags.parse(" =x, layer = cut* ,, kind , =, "));
        assertTrue(SelectorTags.parse("   ").isEmpty());
        // Null or blank text parses to an empty map, and null or empty maps format to empty text.
        assertTrue(SelectorTags.parse(null).isEmpty());
        assertEquals("", SelectorTags.format(null));
        assertEquals("", SelectorTags.format(Map.of()));
    }
}
