// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.toolpath;

import java.util.List;

import ca.lanrazo.api.dto.geometry.Vec3;

public record VoxelGridDto(Vec3 origin, double resolutionMm, Dims dims, List<ZColumn> zColumns) {

    // runs: half-open [z0, z1) pairs.
    public record ZColumn(int ix, int iy, List<int[]> runs) {}

    public record Dims(int x, int y, int z) {}
}
