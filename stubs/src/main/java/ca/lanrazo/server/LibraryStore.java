// Stand-in for the LanraZo API server, written from the application's callers.
package ca.lanrazo.server;

import ca.lanrazo.api.dto.library.LibraryStateDto;
import ca.lanrazo.api.dto.library.MachineDto;
import ca.lanrazo.api.dto.library.MachineWriteDto;
import ca.lanrazo.api.dto.library.MaterialDto;
import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;
import ca.lanrazo.api.dto.library.ToolPresetWriteDto;
import ca.lanrazo.api.dto.library.ToolWriteDto;
import ca.lanrazo.client.Library;
import ca.lanrazo.client.LibraryListener;
import ca.lanrazo.client.error.LanraZoException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/** Machines, tools and tool presets kept as JSON in the library file; materials are the names the presets use. */
public final class LibraryStore implements Library {

    /** The file's content. */
    private record Data(List<MachineDto> machines, List<ToolDto> tools, List<ToolPresetDto> toolPresets) {}

    private final ObjectMapper mapper = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).build();
    private final Path file;
    private final List<LibraryListener> listeners = new CopyOnWriteArrayList<>();
    private List<MachineDto> machines = new ArrayList<>();
    private List<ToolDto> tools = new ArrayList<>();
    private List<ToolPresetDto> presets = new ArrayList<>();

    /** Reads {@code file}, or creates it with an empty library when absent. */
    public LibraryStore(Path file) {
        this.file = file;
        try {
            if (Files.exists(file)) {
                Data data = mapper.readValue(file.toFile(), Data.class);
                machines = new ArrayList<>(Objects.requireNonNullElse(data.machines(), List.of()));
                tools = new ArrayList<>(Objects.requireNonNullElse(data.tools(), List.of()));
                presets = new ArrayList<>(Objects.requireNonNullElse(data.toolPresets(), List.of()));
            } else {
                save();
            }
        } catch (IOException e) {
            throw new LanraZoException("Cannot read library " + file + ": " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized LibraryStateDto state() {
        return new LibraryStateDto(List.copyOf(machines), List.copyOf(tools), List.copyOf(presets), materials());
    }

    @Override
    public void addListener(LibraryListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(LibraryListener listener) {
        listeners.remove(listener);
    }

    // ---- tools ----

    @Override
    public synchronized ToolDto createTool(ToolWriteDto write) {
        ToolDto tool = tool(UUID.randomUUID().toString(), write);
        tools.add(tool);
        toolsChanged();
        return tool;
    }

    @Override
    public synchronized void updateTool(String id, ToolWriteDto write) {
        tools.set(indexOf(tools, t -> t.id().equals(id), "tool", id), tool(id, write));
        toolsChanged();
    }

    @Override
    public synchronized void deleteTool(String id, boolean force) {
        int index = indexOf(tools, t -> t.id().equals(id), "tool", id);
        List<ToolPresetDto> using = presets.stream().filter(p -> id.equals(p.toolId())).toList();
        if (!using.isEmpty() && !force) {
            throw new LanraZoException("Tool " + tools.get(index).name() + " is used by " + using.size() + " tool preset(s)");
        }
        tools.remove(index);
        toolsChanged();
        if (!using.isEmpty()) {
            List<MaterialDto> before = materials();
            presets.removeAll(using);
            presetsChanged(before);
        }
    }

    private static ToolDto tool(String id, ToolWriteDto w) {
        return new ToolDto(id, w.name(), w.kind(), num(w.diameter()), num(w.height()), num(w.shankWidth()),
                w.flutes() == null ? 0 : w.flutes(), w.overallHeight(), w.partNumber(),
                w.toolNumber() == null ? 0 : w.toolNumber(), w.manualToolChange(), w.geometry(),
                w.originIds() == null ? List.of() : w.originIds());
    }

    private static double num(Double value) {
        return value == null ? 0 : value;
    }

    // ---- tool presets ----

    @Override
    public synchronized ToolPresetDto createToolPreset(ToolPresetWriteDto write) {
        ToolPresetDto preset = preset(UUID.randomUUID().toString(), write);
        List<MaterialDto> before = materials();
        presets.add(preset);
        presetsChanged(before);
        return preset;
    }

    @Override
    public synchronized void updateToolPreset(String id, ToolPresetWriteDto write) {
        int index = indexOf(presets, p -> p.id().equals(id), "tool preset", id);
        ToolPresetDto preset = preset(id, write);
        List<MaterialDto> before = materials();
        presets.set(index, preset);
        presetsChanged(before);
    }

    @Override
    public synchronized void deleteToolPreset(String id, boolean force) {
        int index = indexOf(presets, p -> p.id().equals(id), "tool preset", id);
        List<MaterialDto> before = materials();
        presets.remove(index);
        presetsChanged(before);
    }

    private ToolPresetDto preset(String id, ToolPresetWriteDto w) {
        if (w.toolId() != null && tools.stream().noneMatch(t -> t.id().equals(w.toolId()))) {
            throw new LanraZoException("No tool with id " + w.toolId());
        }
        return presetDto(id, w);
    }

    /** The preset {@code w} describes, under {@code id} (the library's or a project's copy). */
    static ToolPresetDto presetDto(String id, ToolPresetWriteDto w) {
        return new ToolPresetDto(id, w.name(), w.toolId(), w.material(), w.hFeedRate(), w.vFeedRate(), w.rpm(),
                w.depthOfCut(), w.stepover(), w.chipload(), w.useChiploadFeed(), w.entryStrategy(), w.direction(),
                w.finishPass(), w.springPass(), w.clearShoulders(), w.coolant(), w.laserMode(), w.power(),
                w.numPasses(), w.zStep());
    }

    // ---- machines ----

    @Override
    public synchronized MachineDto createMachine(MachineWriteDto write) {
        MachineDto machine = machine(UUID.randomUUID().toString(), write);
        machines.add(machine);
        machinesChanged();
        return machine;
    }

    @Override
    public synchronized MachineDto updateMachine(String id, MachineWriteDto write) {
        MachineDto machine = machine(id, write);
        machines.set(indexOf(machines, m -> m.id().equals(id), "machine", id), machine);
        machinesChanged();
        return machine;
    }

    @Override
    public synchronized void deleteMachine(String id, boolean force) {
        machines.remove(indexOf(machines, m -> m.id().equals(id), "machine", id));
        machinesChanged();
    }

    private static MachineDto machine(String id, MachineWriteDto w) {
        return new MachineDto(id, w.name(), w.minRpm(), w.maxRpm(), w.maxFeedRate(), w.maxCuttingRate(), w.workArea(),
                w.spindleControl(), w.spinUpTime(), w.mistCoolant(), w.airCoolant(), w.supportsToolChange(),
                w.supportsSpindle(), w.supportsLaser(), w.xAcceleration(), w.yAcceleration(), w.zAcceleration(),
                w.laserScanOffsetMm(), w.gcodeDialect());
    }

    // ---- shared ----

    /** The distinct non-blank material names of the presets, in first-use order. */
    private List<MaterialDto> materials() {
        return presets.stream().map(ToolPresetDto::material).filter(m -> m != null && !m.isBlank()).distinct()
                .map(m -> new MaterialDto(m, m)).toList();
    }

    private static <T> int indexOf(List<T> list, Predicate<T> match, String kind, String id) {
        for (int i = 0; i < list.size(); i++) {
            if (match.test(list.get(i))) {
                return i;
            }
        }
        throw new LanraZoException("No " + kind + " with id " + id);
    }

    private void toolsChanged() {
        save();
        List<ToolDto> copy = List.copyOf(tools);
        listeners.forEach(l -> l.onToolsChanged(copy));
    }

    private void presetsChanged(List<MaterialDto> materialsBefore) {
        save();
        List<ToolPresetDto> copy = List.copyOf(presets);
        listeners.forEach(l -> l.onToolPresetsChanged(copy));
        List<MaterialDto> materials = materials();
        if (!materials.equals(materialsBefore)) {
            listeners.forEach(l -> l.onMaterialsChanged(materials));
        }
    }

    private void machinesChanged() {
        save();
        List<MachineDto> copy = List.copyOf(machines);
        listeners.forEach(l -> l.onMachinesChanged(copy));
    }

    private void save() {
        try {
            if (file.toAbsolutePath().getParent() != null) {
                Files.createDirectories(file.toAbsolutePath().getParent());
            }
            mapper.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), new Data(machines, tools, presets));
        } catch (IOException e) {
            throw new LanraZoException("Cannot write library " + file + ": " + e.getMessage(), e);
        }
    }
}
