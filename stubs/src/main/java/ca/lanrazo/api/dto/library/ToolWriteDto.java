// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.library;

import java.util.List;

// kind: "flat_endmill" | "ball_endmill" | "vbit" | "tapered_ball_endmill" | "burr_endmill" | "laser".
public record ToolWriteDto(String name, String kind, Double diameter, Double height, Double shankWidth, Integer flutes, Double overallHeight,
        String partNumber, Integer toolNumber, boolean manualToolChange, ToolGeometryDto geometry, List<String> originIds) {}
