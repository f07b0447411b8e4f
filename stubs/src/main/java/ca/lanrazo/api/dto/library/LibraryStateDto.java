// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.library;

import java.util.List;
import java.util.Optional;

public record LibraryStateDto(List<MachineDto> machines, List<ToolDto> tools, List<ToolPresetDto> toolPresets,
        List<MaterialDto> materials) {

    public Optional<ToolDto> tool(String id) {
        if (tools == null) {
            return Optional.empty();
        }
        return tools.stream().filter(t -> t.id().equals(id)).findFirst();
    }

    public Optional<ToolPresetDto> toolPreset(String id) {
        if (toolPresets == null) {
            return Optional.empty();
        }
        return toolPresets.stream().filter(p -> p.id().equals(id)).findFirst();
    }

    public List<ToolPresetDto> toolPresetsForTool(String toolId) {
        if (toolPresets == null) {
            return List.of();
        }
        return toolPresets.stream().filter(p -> toolId.equals(p.toolId())).toList();
    }

    public Optional<MachineDto> machine(String id) {
        if (machines == null) {
            return Optional.empty();
        }
        return machines.stream().filter(m -> m.id().equals(id)).findFirst();
    }
}
