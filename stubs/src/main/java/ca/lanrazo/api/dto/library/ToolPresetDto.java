// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.library;

import ca.lanrazo.api.dto.EntryStrategyDto;

// direction: "climb" | "conventional"; coolant: "off" | "mist" | "flood"; laserMode: "cut" | "engrave" (non-null = laser preset).
public record ToolPresetDto(String id, String name, String toolId, String material, Double hFeedRate, Double vFeedRate, Integer rpm,
        Double depthOfCut, Double stepover, Double chipload, Boolean useChiploadFeed, EntryStrategyDto entryStrategy, String direction,
        Double finishPass, Boolean springPass, Boolean clearShoulders, String coolant, String laserMode, Integer power, Integer numPasses,
        Double zStep) {}
