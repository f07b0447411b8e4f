// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto;

// severity: "warning" | "critical".
public record ValidationIssueDto(String severity, String category, String message, String suggestion) {}
