// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.geometry;

// origin: "manual" | "auto".
public record TabMarkerDto(Vec3 position, String origin) {}
