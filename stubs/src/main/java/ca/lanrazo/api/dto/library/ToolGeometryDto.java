// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.library;

public record ToolGeometryDto(Double angle, Double tipDiameter, Double ballRadius, Double taperAngle,
        String manufacturer, String modelName, Double powerWatts, Double wavelength, Double spotSizeX, Double spotSizeY,
        Double divergenceParallel, Double divergencePerpendicular, Integer maxPower, Double cuttingHeight) {}
