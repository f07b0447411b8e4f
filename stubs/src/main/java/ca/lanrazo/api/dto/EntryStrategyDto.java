// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto;

// type: "plunge" | "ramp" | "slot"; rampAngle may be null.
public record EntryStrategyDto(String type, Double rampAngle) {}
