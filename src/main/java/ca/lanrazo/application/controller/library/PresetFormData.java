package ca.lanrazo.application.controller.library;

import ca.lanrazo.api.dto.EntryStrategyDto;

import javax.annotation.Nullable;

/** Control-free value of the project-preset editor form. */
public record PresetFormData(
    String toolId,
    String name,
    String material,
    Double hFeedRate,
    Double vFeedRate,
    Integer rpm,
    Double depthOfCut,
    Double stepover,
    String direction,
    EntryStrategyDto entryStrategy,
    Double finishPass,
    Boolean springPass,
    Boolean clearShoulders,
    String coolant,
    @Nullable String laserMode,
    @Nullable Integer power,
    @Nullable Integer numPasses,
    @Nullable Double zStep,
    @Nullable Double chipload,
    @Nullable Boolean useChiploadFeed) {}
