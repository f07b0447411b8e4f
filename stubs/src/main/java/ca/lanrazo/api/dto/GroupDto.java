// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto;

import java.util.List;

public record GroupDto(String id, String name, List<String> childIds, boolean autoOptimize) {}
