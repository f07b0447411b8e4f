// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.library;

// arcFitMinArcAngle in degrees.
public record OptimizationConfigDto(boolean redundantMoveEnabled, boolean crossOperationOrderingEnabled, boolean collinearMergeEnabled,
        double collinearTolerance, boolean arcFitEnabled, double arcFitXyTolerance, double arcFitZTolerance, double arcFitMinArcLength,
        double arcFitMinArcAngle, boolean feedRateOptimizationEnabled, double voxelResolution, boolean autoVoxelResolution) {}
