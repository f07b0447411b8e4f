// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.toolpath;

import java.util.List;

public record ToolpathGeometryDto(List<ToolMoveDto> moves) {}
