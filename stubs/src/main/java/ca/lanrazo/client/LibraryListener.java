// Stand-in for the LanraZo API client, written from the application's callers.
package ca.lanrazo.client;

import ca.lanrazo.api.dto.library.MachineDto;
import ca.lanrazo.api.dto.library.MaterialDto;
import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;
import java.util.List;

/** Library changes; each callback carries the full new list. */
public interface LibraryListener {
    default void onToolsChanged(List<ToolDto> tools) {}

    default void onToolPresetsChanged(List<ToolPresetDto> presets) {}

    default void onMaterialsChanged(List<MaterialDto> materials) {}

    default void onMachinesChanged(List<MachineDto> machines) {}
}
