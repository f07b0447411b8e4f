// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.geometry;

public record PathRefDto(String partId, String pathId) {}
