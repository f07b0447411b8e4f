// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.library;

public record CoolantConfigDto(String onCode, String offCode) {}
