// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.geometry;

// type: "line" | "arc"; center and clockwise are set for arcs only.
public record PathSegmentDto(String type, Vec3 start, Vec3 end, Vec3 center, Boolean clockwise) {}
