// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto;

import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.library.OptimizationConfigDto;

// executionStrategy: "serial" | "parallel". stock, stockColor and optimization may be null.
public record ProjectDto(String id, String name, long revision, boolean dirty,
        Vec3 stock, String machineId, String material, double safeZ, double clearance,
        String notes, String stockColor,
        EntryStrategyDto entryStrategy,
        String executionStrategy, boolean autoGenerateToolpaths, long generationDebounceMs,
        OptimizationConfigDto optimization) {}
