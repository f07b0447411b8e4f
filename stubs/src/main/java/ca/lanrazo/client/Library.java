// Stand-in for the LanraZo API client, written from the application's callers.
package ca.lanrazo.client;

import ca.lanrazo.api.dto.library.LibraryStateDto;
import ca.lanrazo.api.dto.library.MachineDto;
import ca.lanrazo.api.dto.library.MachineWriteDto;
import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;
import ca.lanrazo.api.dto.library.ToolPresetWriteDto;
import ca.lanrazo.api.dto.library.ToolWriteDto;

/** The server's machine, tool, tool preset and material library. */
public interface Library {
    LibraryStateDto state();

    void addListener(LibraryListener listener);

    void removeListener(LibraryListener listener);

    ToolDto createTool(ToolWriteDto tool);

    void updateTool(String id, ToolWriteDto tool);

    void deleteTool(String id, boolean force);

    ToolPresetDto createToolPreset(ToolPresetWriteDto preset);

    void updateToolPreset(String id, ToolPresetWriteDto preset);

    void deleteToolPreset(String id, boolean force);

    MachineDto createMachine(MachineWriteDto machine);

    MachineDto updateMachine(String id, MachineWriteDto machine);

    void deleteMachine(String id, boolean force);
}
