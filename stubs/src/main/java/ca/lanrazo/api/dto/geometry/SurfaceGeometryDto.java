// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.geometry;

import java.util.List;

// heights: row-major, null cell = no data.
public record SurfaceGeometryDto(int rows, int cols, Vec2 min, Vec2 max, double zMin, double zMax,
        List<List<Double>> heights) {}
