// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto;

import java.util.List;
import java.util.Map;

import ca.lanrazo.api.dto.geometry.PathRefDto;
import ca.lanrazo.api.dto.geometry.PathSelectorDto;

public record OperationCreateDto(String type, String name, String parentGroupId, String toolPresetId,
        PathRefDto edge, List<PathRefDto> islands, Map<String, Object> properties,
        PathSelectorDto selector) {}
