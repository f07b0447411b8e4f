// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.geometry;

import java.util.Map;

// All fields may be null; empty tag maps are sent as null.
public record PathSelectorDto(Map<String, String> includeTags, Map<String, String> excludeTags,
        String nameInclude, String nameExclude, String partNameInclude, String partNameExclude) {}
