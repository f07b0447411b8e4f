// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.geometry;

import java.util.List;

public record TabPositionsDto(String operationId, List<TabMarkerDto> markers, double width, double height) {}
