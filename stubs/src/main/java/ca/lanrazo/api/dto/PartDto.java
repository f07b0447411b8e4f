// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto;

import java.util.List;

import ca.lanrazo.api.dto.geometry.PathGroupDto;

// modifier == null: no modifier on this level; base is the un-modified part beneath it.
public record PartDto(String id, String name, double width, double height,
        List<String> pathIds, List<PathGroupDto> pathGroups,
        PartModifierDto modifier,
        PartDto base) {}
