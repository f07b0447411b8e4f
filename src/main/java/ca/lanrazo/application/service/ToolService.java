/*
 * Wraps a Library for reading and writing tools, tool presets and materials, and turns the
 * library's change events into optional UI callbacks. The constructor registers one anonymous
 * listener whose three methods forward to the private notify helpers, and close removes that same
 * listener. Reads go through library.state(), and updates write first and then re-read the item by
 * id.
 */
package ca.lanrazo.application.service;

import ca.lanrazo.api.dto.library.MaterialDto;
import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;
import ca.lanrazo.api.dto.library.ToolPresetWriteDto;
import ca.lanrazo.api.dto.library.ToolWriteDto;
import ca.lanrazo.client.Library;
import ca.lanrazo.client.LibraryListener;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Service for managing CNC tools, tool presets and materials.
 * <p>
 * Delegates all operations to {@link Library}.
 */
public class ToolService {

    /**
     * May be null at construction; then no listener is registered, and close skips removal too.
     */
    private final Library library;
    /**
     * Kept as a field so close removes the very object that was added.
     */
    private final LibraryListener libraryListener;

    // UI callbacks for notifying when the library contents change
    private Runnable onToolsChanged;
    /**
     * Each callback stays null until its setter runs; the notify helpers skip a null callback, so
     * events that arrive before wiring are dropped.
     */
    private Runnable onPresetsChanged;
    private Runnable onMaterialsChanged;

    public ToolService(Library library) {
        this.library = library;
        this.libraryListener = new LibraryListener() {
            @Override
            public void onToolsChanged(List<ToolDto> tools) {
                // The list passed by the event is ignored; a callback that needs data reads it
                // again through the list methods.
                notifyToolsChanged();
            }

            @Override
            public void onToolPresetsChanged(List<ToolPresetDto> presets) {
                notifyPresetsChanged();
            }

            @Override
            public void onMaterialsChanged(List<MaterialDto> materials) {
                notifyMaterialsChanged();
            }
        };
        if (library != null) {
            library.addListener(libraryListener);
        }
    }

    /** Detach listeners. Call when tearing down. */
    public void close() {
        if (library != null) {
            library.removeListener(libraryListener);
        }
    }

    public void setOnToolsChanged(Runnable callback) {
        this.onToolsChanged = callback;
    }

    public void setOnPresetsChanged(Runnable callback) {
        this.onPresetsChanged = callback;
    }

    public void setOnMaterialsChanged(Runnable callback) {
        this.onMaterialsChanged = callback;
    }

    // === Tool operations ===

    public List<ToolDto> listTools() {
        return library.state().tools();
    }

    /**
     * A null id returns null without scanning. Otherwise this is a linear search that returns the
     * first match, or null if none matches.
     */
    public ToolDto findTool(String id) {
        if (id == null) return null;
        return listTools().stream().filter(t -> t.id().equals(id)).findFirst().orElse(null);
    }

    public ToolDto createTool(ToolWriteDto write) {
        return library.createTool(write);
    }

    public ToolDto updateTool(String id, ToolWriteDto write) {
        // The return value of library.updateTool is not used; the result comes from re-reading
        // state by id, so null means the id is absent after the write.
        library.updateTool(id, write);
        return library.state().tool(id).orElse(null);
    }

    public void deleteTool(String id, boolean force) {
        library.deleteTool(id, force);
    }

    // === Tool preset operations ===

    public List<ToolPresetDto> listPresets() {
        return library.state().toolPresets();
    }

    public List<ToolPresetDto> listPresetsForTool(String toolId) {
        return library.state().toolPresetsForTool(toolId);
    }

    public ToolPresetDto createPreset(ToolPresetWriteDto write) {
        return library.createToolPreset(write);
    }

    public ToolPresetDto updatePreset(String id, ToolPresetWriteDto write) {
        // Same write-then-reread pattern as updateTool.
        library.updateToolPreset(id, write);
        return library.state().toolPreset(id).orElse(null);
    }

    public void deletePreset(String id, boolean force) {
        library.deleteToolPreset(id, force);
    }

    // === Material operations ===

    public List<MaterialDto> listMaterials() {
        return library.state().materials();
    }

    /** Distinct, sorted list of non-blank material names. */
    public List<String> materialNames() {
        // Distinct is case-sensitive but the sort is not. For example, ["Oak", "oak", " ", null,
        // "Ash"] becomes ["Ash", "Oak", "oak"], with the tie kept in encounter order.
        return listMaterials().stream()
                .map(MaterialDto::name)
                .filter(n -> n != null && !n.isBlank())
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .collect(Collectors.toList());
    }

    // === Notification helpers ===

    private void notifyToolsChanged() {
        if (onToolsChanged != null) {
            onToolsChanged.run();
        }
    }

    private void notifyPresetsChanged() {
        if (onPresetsChanged != null) {
            onPresetsChanged.run();
        }
    }

    private void notifyMaterialsChanged() {
        if (onMaterialsChanged != null) {
            onMaterialsChanged.run();
        }
    }
}
