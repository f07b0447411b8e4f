// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto;

// state: "idle" | "complete" | "failed" | "cancelled"; anything else is running.
public record JobDto(String id, String state, ProgressDto progress, ErrorDto error) {

    public record ProgressDto(int overallPercent, String currentOperationName) {}

    public record ErrorDto(String message) {}
}
