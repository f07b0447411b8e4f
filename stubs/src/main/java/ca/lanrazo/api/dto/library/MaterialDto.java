// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.library;

public record MaterialDto(String id, String name) {}
