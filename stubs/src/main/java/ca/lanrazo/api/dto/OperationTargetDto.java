// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto;

import java.util.List;

import ca.lanrazo.api.dto.geometry.PathRefDto;

public record OperationTargetDto(PathRefDto edge, List<PathRefDto> islands) {}
