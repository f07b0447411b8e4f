// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto;

import java.util.List;
import java.util.Map;

import ca.lanrazo.api.dto.geometry.PathRefDto;
import ca.lanrazo.api.dto.geometry.PathSelectorDto;
import ca.lanrazo.api.dto.geometry.TabsSpecDto;
import ca.lanrazo.api.dto.geometry.Vec3;

// type: "group" for group containers (id == GroupDto.id), otherwise an operation type id
// such as "contour", "pocket", "surface_roughing", "surface_finish", "laser_fill".
// properties, resolved and islands are non-null; matchedPaths may be null.
public record OperationDto(String id, String name, String type, String parentGroupId,
        boolean enabled, boolean effectiveEnabled, String toolPresetId,
        Map<String, Object> properties,
        Map<String, Object> resolved,
        TabsSpecDto tabs, EntryStrategyDto opEntryStrategy, Vec3 entryPoint,
        PathRefDto edge, List<PathRefDto> islands, PathSelectorDto selector,
        List<PathRefDto> matchedPaths, boolean surfaceAttached) {}
