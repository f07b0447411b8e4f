// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.library;

import java.util.List;

// kind: "flat_endmill" | "ball_endmill" | "vbit" | "tapered_ball_endmill" | "burr_endmill" | "laser".
public record ToolDto(String id, String name, String kind, double diameter, double height, double shankWidth, int flutes, Double overallHeight,
        String partNumber, int toolNumber, boolean manualToolChange, ToolGeometryDto geometry, List<String> originIds) {}
