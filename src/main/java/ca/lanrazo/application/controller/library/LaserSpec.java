package ca.lanrazo.application.controller.library;

import javax.annotation.Nullable;

/** Laser parameters collected for laser tools. */
public record LaserSpec(
    @Nullable String manufacturer,
    @Nullable String modelName,
    @Nullable Double powerWatts,
    @Nullable Double wavelength,
    @Nullable Double spotSizeX,
    @Nullable Double spotSizeY,
    @Nullable Double divergenceParallel,
    @Nullable Double divergencePerpendicular,
    @Nullable Integer maxPower,
    @Nullable Double cuttingHeight) {}
