// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.geometry;

import java.util.List;

// mode: "off" | "auto" | "manual"; positions only for "manual".
public record TabsSpecDto(String mode, Integer count, Double width, Double height, List<Vec3> positions) {}
