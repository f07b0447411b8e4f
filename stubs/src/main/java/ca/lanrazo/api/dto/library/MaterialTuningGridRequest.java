// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.library;

// mode: "engrave" | "cut".
public record MaterialTuningGridRequest(String mode, String machineProfileId, String toolId, String materialName,
        Double thickness, Integer rows, Integer cols, Double feedMin, Double feedMax, Integer powerMin, Integer powerMax,
        Integer power, Integer passesMin, Integer passesMax, Double cellSizeMm, Double cellGapMm, String label) {}
