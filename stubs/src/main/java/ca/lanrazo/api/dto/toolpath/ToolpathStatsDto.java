// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.toolpath;

public record ToolpathStatsDto(double estimatedDurationSeconds, double totalCuttingDistanceMm, double totalRapidDistanceMm, long totalMoves,
        long rapidMoves, int toolChanges, double operationVolumeMm3, double cutVolumeMm3, double overcutVolumeMm3) {}
