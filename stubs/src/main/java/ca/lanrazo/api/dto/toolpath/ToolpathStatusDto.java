// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.toolpath;

// state: "ready" and "stale" are exportable; other values are opaque.
public record ToolpathStatusDto(String state, String lastJobId) {}
