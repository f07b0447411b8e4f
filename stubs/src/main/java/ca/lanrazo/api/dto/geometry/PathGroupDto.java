// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.geometry;

import java.util.List;

public record PathGroupDto(String id, String name, List<String> pathIds, List<PathGroupDto> children) {}
