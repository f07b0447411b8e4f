// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.geometry;

import java.util.List;

// edgeArcs entry i is edge i -> i+1; may be shorter than vertices and contain null (straight edge).
public record PolygonDto(List<Vec2> vertices, List<EdgeArcDto> edgeArcs) {}
