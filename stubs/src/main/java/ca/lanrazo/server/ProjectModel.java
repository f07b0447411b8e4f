// Stand-in for the LanraZo API server: the project model, written from the application's callers.
package ca.lanrazo.server;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.OperationCreateDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.OperationTargetDto;
import ca.lanrazo.api.dto.OperationTypeDto;
import ca.lanrazo.api.dto.PartModifierDto;
import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.ProjectStateDto.PartStateDto;
import ca.lanrazo.api.dto.UndoStateDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathGeometryDto;
import ca.lanrazo.api.dto.geometry.PathGroupDto;
import ca.lanrazo.api.dto.geometry.PathIdList;
import ca.lanrazo.api.dto.geometry.PathModifierDto;
import ca.lanrazo.api.dto.geometry.PathQueryDto;
import ca.lanrazo.api.dto.geometry.PathRefDto;
import ca.lanrazo.api.dto.geometry.PathSegmentDto;
import ca.lanrazo.api.dto.geometry.PathSelectorDto;
import ca.lanrazo.api.dto.geometry.PolygonSetDto;
import ca.lanrazo.api.dto.geometry.SurfaceGeometryDto;
import ca.lanrazo.api.dto.geometry.TabPositionsDto;
import ca.lanrazo.api.dto.geometry.TabsSpecDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.library.LibraryStateDto;
import ca.lanrazo.api.dto.library.MachineDto;
import ca.lanrazo.api.dto.library.OptimizationConfigDto;
import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;
import ca.lanrazo.api.dto.library.ToolPresetWriteDto;
import ca.lanrazo.client.Library;
import ca.lanrazo.client.Project;
import ca.lanrazo.client.ProjectListener;
import ca.lanrazo.client.error.LanraZoException;
import ca.lanrazo.server.imports.ImportedPath;
import ca.lanrazo.server.imports.Importers;
import ca.lanrazo.server.toolpath.ToolpathEngine;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A project on the server: a chain of immutable snapshots. Every change builds a new snapshot, pushes the old one on
 * the undo stack with a description, bumps the revision, sets the dirty flag and fires the listener callbacks. Changes
 * hold one lock per project; reads take the latest snapshot. Save writes the snapshot as JSON ({@code .mcam}).
 */
public final class ProjectModel implements Project {

    private static final Logger log = LoggerFactory.getLogger(ProjectModel.class);
    private static final ObjectMapper JSON = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).build();
    private static final int FILE_VERSION = 1;

    /**
     * One snapshot: the state the GUI sees plus what the DTOs don't carry: each path's raw segments, the pool (the
     * project's copies of the tools and presets its operations use) and the surfaces attached to operations.
     */
    record Snap(ProjectStateDto state, Map<String, List<PathSegmentDto>> segments, List<ToolDto> tools,
                List<ToolPresetDto> presets, Map<String, SurfaceGeometryDto> surfaces) {

        ProjectDto project() {
            return state.project();
        }

        Snap withProject(ProjectDto p) {
            return new Snap(new ProjectStateDto(p, state.parts(), state.operations(), state.groups()),
                    segments, tools, presets, surfaces);
        }

        Snap withParts(List<PartStateDto> parts) {
            return new Snap(new ProjectStateDto(state.project(), List.copyOf(parts), state.operations(), state.groups()),
                    segments, tools, presets, surfaces);
        }

        Snap withOperations(List<OperationDto> ops) {
            return new Snap(new ProjectStateDto(state.project(), state.parts(), List.copyOf(ops), state.groups()),
                    segments, tools, presets, surfaces);
        }

        Snap withGroups(List<GroupDto> groups) {
            return new Snap(new ProjectStateDto(state.project(), state.parts(), state.operations(), List.copyOf(groups)),
                    segments, tools, presets, surfaces);
        }

        Snap withSegments(Map<String, List<PathSegmentDto>> segs) {
            return new Snap(state, Map.copyOf(segs), tools, presets, surfaces);
        }

        Snap withPool(List<ToolDto> t, List<ToolPresetDto> p) {
            return new Snap(state, segments, List.copyOf(t), List.copyOf(p), surfaces);
        }

        Snap withSurfaces(Map<String, SurfaceGeometryDto> s) {
            return new Snap(state, segments, tools, presets, Map.copyOf(s));
        }
    }

    /** The {@code .mcam} file: a snapshot as JSON. */
    record McamFile(int version, ProjectStateDto state, Map<String, List<PathSegmentDto>> segments, List<ToolDto> tools,
                    List<ToolPresetDto> toolPresets, Map<String, SurfaceGeometryDto> surfaces) {}

    private record UndoEntry(String description, Snap snap) {}

    private final String id;
    private final Library library;
    private final Object lock = new Object();
    private final List<ProjectListener> listeners = new CopyOnWriteArrayList<>();
    private final Deque<UndoEntry> undoStack = new ArrayDeque<>();
    private final Deque<UndoEntry> redoStack = new ArrayDeque<>();
    private volatile Snap snap;
    private volatile boolean closed;
    private Runnable closeHook;
    private Path file;

    private final Setup setup = new SetupFacet();
    private final Parts parts = new PartsFacet();
    private final Paths paths = new PathsFacet();
    private final PathGroups pathGroups = new PathGroupsFacet();
    private final Operations operations = new OperationsFacet();
    private final Groups groups = new GroupsFacet();
    private final Undo undo = new UndoFacet();
    private final Pool pool = new PoolFacet();
    private final ProjectToolpaths toolpaths = new ProjectToolpaths(this);

    /** A new, unnamed project, not dirty; stock, material and machine (all nullable) are the user's defaults. */
    public ProjectModel(String id, Library library, Vec3 stock, String material, String machineId) {
        this(id, library, new Snap(new ProjectStateDto(
                new ProjectDto(id, null, 0, false, stock != null ? stock : new Vec3(300, 300, 18), machineId, material,
                        5.0, 2.0, null, null, null, "serial", false, 500,
                        new OptimizationConfigDto(true, false, true, 0.01, true, 0.01, 0.01, 0.5, 5.0, false, 0.5, true)),
                List.of(), List.of(), List.of()), Map.of(), List.of(), List.of(), Map.of()), null);
    }

    private ProjectModel(String id, Library library, Snap snap, Path file) {
        this.id = id;
        this.library = library;
        this.snap = derive(snap);
        this.file = file;
    }

    /** Reads a {@code .mcam} file: the saved state, not dirty, with its file remembered for {@code save()}. */
    public static ProjectModel open(String id, Path file, Library library) {
        McamFile f;
        try {
            f = JSON.readValue(file.toFile(), McamFile.class);
        } catch (IOException e) {
            throw new LanraZoException("Could not open " + file + ": " + e.getMessage(), e);
        }
        if (f.state() == null || f.state().project() == null) {
            throw new LanraZoException("Could not open " + file + ": it holds no project");
        }
        ProjectStateDto s = f.state();
        ProjectB p = ProjectB.of(s.project());
        p.id = id;
        p.dirty = false;
        Snap loaded = new Snap(new ProjectStateDto(p.build(), orEmpty(s.parts()), orEmpty(s.operations()),
                orEmpty(s.groups())),
                f.segments() == null ? Map.of() : Map.copyOf(f.segments()), orEmpty(f.tools()),
                orEmpty(f.toolPresets()), f.surfaces() == null ? Map.of() : Map.copyOf(f.surfaces()));
        return new ProjectModel(id, library, loaded, file.toAbsolutePath());
    }

    /** Registers the hook {@link #close()} runs once. */
    public void onClose(Runnable hook) {
        synchronized (lock) {
            this.closeHook = hook;
        }
    }

    // ---- Project ----

    @Override
    public String id() {
        return id;
    }

    @Override
    public long revision() {
        checkOpen();
        return snap.project().revision();
    }

    @Override
    public ProjectDto project() {
        checkOpen();
        return snap.project();
    }

    @Override
    public ProjectStateDto state() {
        checkOpen();
        return snap.state();
    }

    @Override
    public void addListener(ProjectListener listener) {
        checkOpen();
        listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    @Override
    public void removeListener(ProjectListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void close() {
        Runnable hook;
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
            hook = closeHook;
            listeners.clear();
        }
        if (hook != null) {
            hook.run();
        }
    }

    @Override
    public Setup setup() {
        return setup;
    }

    @Override
    public Parts parts() {
        return parts;
    }

    @Override
    public Paths paths() {
        return paths;
    }

    @Override
    public PathGroups pathGroups() {
        return pathGroups;
    }

    @Override
    public Operations operations() {
        return operations;
    }

    @Override
    public Groups groups() {
        return groups;
    }

    @Override
    public Undo undo() {
        return undo;
    }

    @Override
    public Pool pool() {
        return pool;
    }

    @Override
    public Toolpaths toolpaths() {
        return toolpaths;
    }

    @Override
    public Export export() {
        return toolpaths;
    }

    // ---- for the toolpath facet ----

    void checkOpen() {
        if (closed) {
            throw new LanraZoException("Project is closed");
        }
    }

    boolean isClosed() {
        return closed;
    }

    /** What the toolpath engine reads: the latest state, its geometry (modifiers applied), the pool and the machine. */
    ToolpathEngine.Input toolpathInput() {
        Snap s = snap;
        String machineId = s.project().machineId();
        MachineDto machine = library == null || machineId == null ? null
                : library.state().machine(machineId).orElse(null);
        return new ToolpathEngine.Input(s.state(), allGeometry(s), s.tools(), s.presets(), machine, s.surfaces());
    }

    /** Calls every listener; a failing listener is logged and the others still run. */
    void fire(Consumer<ProjectListener> call) {
        for (ProjectListener l : listeners) {
            try {
                call.accept(l);
            } catch (RuntimeException e) {
                log.warn("project listener failed", e);
            }
        }
    }

    // ---- the snapshot chain ----

    /** Applies {@code change} as one undoable step; a change that alters nothing is dropped. */
    private Snap edit(String description, UnaryOperator<Snap> change) {
        synchronized (lock) {
            checkOpen();
            Snap before = snap;
            Snap after = derive(change.apply(before));
            if (content(after).equals(content(before))) {
                return before;
            }
            undoStack.push(new UndoEntry(description, before));
            redoStack.clear();
            install(after);
            return snap;
        }
    }

    /** Makes {@code next} current with the next revision, dirty, and fires the callbacks. Holds the lock. */
    private void install(Snap next) {
        Snap before = snap;
        ProjectB p = ProjectB.of(next.project());
        p.revision = before.project().revision() + 1;
        p.dirty = true;
        snap = next.withProject(p.build());
        fireChanges(before, snap);
    }

    private static Snap content(Snap s) {
        ProjectB p = ProjectB.of(s.project());
        p.revision = 0;
        p.dirty = false;
        return s.withProject(p.build());
    }

    /**
     * Recomputes what follows from the rest: operation order (each group followed by its children), parents that no
     * longer exist, targets on deleted paths, effective enabled flags, resolved values, matched paths, the groups'
     * children, the pool (only what the operations use), and the raw segments and surfaces still referenced.
     */
    private static Snap derive(Snap s) {
        List<OperationDto> ops = s.state().operations();
        Set<String> groupIds = new HashSet<>();
        for (OperationDto op : ops) {
            if (OperationTypes.GROUP.equals(op.type())) {
                groupIds.add(op.id());
            }
        }
        Set<PathRefDto> refs = new HashSet<>();
        for (PartStateDto part : s.state().parts()) {
            for (PathDto path : part.paths()) {
                refs.add(new PathRefDto(part.part().id(), path.id()));
            }
        }
        List<OperationDto> top = new ArrayList<>();
        Map<String, List<OperationDto>> children = new HashMap<>();
        for (OperationDto op : ops) {
            OpB b = OpB.of(op);
            if (OperationTypes.GROUP.equals(op.type()) || !groupIds.contains(op.parentGroupId())) {
                b.parentGroupId = null;
            }
            if (b.edge != null && !refs.contains(b.edge)) {
                b.edge = null;
            }
            b.islands = b.islands == null ? List.of() : b.islands.stream().filter(refs::contains).toList();
            OperationDto fixed = b.build();
            if (fixed.parentGroupId() == null) {
                top.add(fixed);
            } else {
                children.computeIfAbsent(fixed.parentGroupId(), k -> new ArrayList<>()).add(fixed);
            }
        }
        List<OperationDto> ordered = new ArrayList<>();
        for (OperationDto op : top) {
            ordered.add(op);
            ordered.addAll(children.getOrDefault(op.id(), List.of()));
        }
        Set<String> usedPresets = new HashSet<>();
        for (OperationDto op : ordered) {
            if (op.toolPresetId() != null) {
                usedPresets.add(op.toolPresetId());
            }
        }
        List<ToolPresetDto> presets = s.presets().stream().filter(p -> usedPresets.contains(p.id())).toList();
        Set<String> usedTools = new HashSet<>();
        presets.forEach(p -> usedTools.add(p.toolId()));
        List<ToolDto> tools = s.tools().stream().filter(t -> usedTools.contains(t.id())).toList();

        Map<String, OperationDto> byId = new HashMap<>();
        ordered.forEach(op -> byId.put(op.id(), op));
        List<OperationDto> finished = new ArrayList<>();
        for (OperationDto op : ordered) {
            OpB b = OpB.of(op);
            boolean group = OperationTypes.GROUP.equals(op.type());
            OperationDto parent = op.parentGroupId() == null ? null : byId.get(op.parentGroupId());
            b.effectiveEnabled = op.enabled() && (parent == null || parent.enabled());
            ToolPresetDto preset = presets.stream().filter(p -> p.id().equals(op.toolPresetId())).findFirst()
                    .orElse(null);
            ToolDto tool = preset == null ? null
                    : tools.stream().filter(t -> t.id().equals(preset.toolId())).findFirst().orElse(null);
            b.resolved = group ? Map.of()
                    : Collections.unmodifiableMap(OperationTypes.resolve(op, preset, tool, s.project()));
            b.matchedPaths = op.selector() == null ? null : matchedPaths(op.selector(), s.state().parts());
            finished.add(b.build());
        }
        List<GroupDto> groupList = new ArrayList<>();
        for (OperationDto op : finished) {
            if (OperationTypes.GROUP.equals(op.type())) {
                boolean autoOptimize = s.state().group(op.id()).map(GroupDto::autoOptimize).orElse(false);
                List<String> childIds = finished.stream().filter(c -> op.id().equals(c.parentGroupId()))
                        .map(OperationDto::id).toList();
                groupList.add(new GroupDto(op.id(), op.name(), childIds, autoOptimize));
            }
        }
        Map<String, List<PathSegmentDto>> segments = new HashMap<>();
        refs.forEach(r -> {
            List<PathSegmentDto> segs = s.segments().get(r.pathId());
            if (segs != null) {
                segments.put(r.pathId(), segs);
            }
        });
        Map<String, SurfaceGeometryDto> surfaces = new HashMap<>(s.surfaces());
        surfaces.keySet().retainAll(byId.keySet());
        return s.withOperations(finished).withGroups(groupList).withPool(tools, presets)
                .withSegments(segments).withSurfaces(surfaces);
    }

    private static List<PathRefDto> matchedPaths(PathSelectorDto selector, List<PartStateDto> parts) {
        List<PathRefDto> refs = new ArrayList<>();
        for (PartStateDto part : parts) {
            for (String pathId : PathSelectors.matches(selector, part)) {
                refs.add(new PathRefDto(part.part().id(), pathId));
            }
        }
        return List.copyOf(refs);
    }

    /** Fires the specific callbacks for what differs between the two snapshots, then onStateChanged. */
    private void fireChanges(Snap before, Snap after) {
        ProjectDto ap = after.project();
        if (!content(before).project().equals(content(after).project())) {
            fire(l -> l.onSetupChanged(ap));
        }
        diff(before.state().parts(), after.state().parts(), p -> p.part().id(),
                p -> fire(l -> l.onPartImported(p)), p -> fire(l -> l.onPartChanged(p)),
                pid -> fire(l -> l.onPartDeleted(pid)));
        diff(before.state().groups(), after.state().groups(), GroupDto::id,
                g -> fire(l -> l.onGroupCreated(g)), g -> fire(l -> l.onGroupChanged(g)),
                gid -> fire(l -> l.onGroupDeleted(gid)));
        List<OperationDto> ops = after.state().operations();
        diff(before.state().operations(), ops, OperationDto::id,
                o -> fire(l -> l.onOperationCreated(o)), o -> fire(l -> l.onOperationChanged(o)),
                oid -> fire(l -> l.onOperationDeleted(oid)));
        List<String> oldOrder = before.state().operations().stream().map(OperationDto::id).toList();
        List<String> newOrder = ops.stream().map(OperationDto::id).toList();
        if (!oldOrder.stream().filter(newOrder::contains).toList()
                .equals(newOrder.stream().filter(oldOrder::contains).toList())) {
            fire(l -> l.onOperationsReordered(ops));
        }
        ProjectStateDto state = after.state();
        fire(l -> l.onStateChanged(state));
    }

    private static <T> void diff(List<T> before, List<T> after, Function<T, String> key, Consumer<T> created,
                                 Consumer<T> changed, Consumer<String> deleted) {
        Map<String, T> old = new LinkedHashMap<>();
        before.forEach(t -> old.put(key.apply(t), t));
        Set<String> seen = new HashSet<>();
        for (T t : after) {
            String k = key.apply(t);
            seen.add(k);
            T prev = old.get(k);
            if (prev == null) {
                created.accept(t);
            } else if (!prev.equals(t)) {
                changed.accept(t);
            }
        }
        old.keySet().stream().filter(k -> !seen.contains(k)).forEach(deleted);
    }

    // ---- persistence ----

    private void write(Path target) {
        synchronized (lock) {
            checkOpen();
            Snap before = snap;
            ProjectB p = ProjectB.of(before.project());
            String name = p.name;
            if (name == null || name.isBlank()) {
                p.name = baseName(target);
            }
            p.dirty = false;
            Snap saved = before.withProject(p.build());
            try {
                JSON.writerWithDefaultPrettyPrinter().writeValue(target.toFile(), new McamFile(FILE_VERSION,
                        saved.state(), saved.segments(), saved.tools(), saved.presets(), saved.surfaces()));
            } catch (IOException e) {
                throw new LanraZoException("Could not save " + target + ": " + e.getMessage(), e);
            }
            file = target;
            snap = saved;
            if (!Objects.equals(name, p.name)) {
                // The project got its name from the file; undo and redo keep it.
                renameStack(undoStack, p.name);
                renameStack(redoStack, p.name);
                fire(l -> l.onSetupChanged(saved.project()));
            }
            fire(l -> l.onPersistenceChanged(saved.project()));
            fire(l -> l.onStateChanged(saved.state()));
        }
    }

    private static void renameStack(Deque<UndoEntry> stack, String name) {
        List<UndoEntry> entries = new ArrayList<>(stack);
        stack.clear();
        for (UndoEntry e : entries) {
            ProjectB p = ProjectB.of(e.snap().project());
            if (p.name == null || p.name.isBlank()) {
                p.name = name;
            }
            stack.addLast(new UndoEntry(e.description(), e.snap().withProject(p.build())));
        }
    }

    private static String baseName(Path file) {
        String n = file.getFileName().toString();
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }

    // ---- lookups ----

    private static PartStateDto requirePart(Snap s, String partId) {
        return s.state().part(partId).orElseThrow(() -> new LanraZoException("Unknown part: " + partId));
    }

    private static OperationDto requireOp(Snap s, String opId) {
        return s.state().operation(opId).orElseThrow(() -> new LanraZoException("Unknown operation: " + opId));
    }

    private static OperationDto requireGroup(Snap s, String groupId) {
        OperationDto op = s.state().operation(groupId).orElse(null);
        if (op == null || !OperationTypes.GROUP.equals(op.type())) {
            throw new LanraZoException("Unknown group: " + groupId);
        }
        return op;
    }

    private static Map<String, PathGeometryDto> allGeometry(Snap s) {
        Map<String, PathGeometryDto> all = new LinkedHashMap<>();
        for (PartStateDto part : s.state().parts()) {
            all.putAll(PartGeometry.geometry(part, s.segments()));
        }
        return all;
    }

    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? List.of() : List.copyOf(list);
    }

    // ---- edits shared by the facets ----

    private Snap editProject(String description, Consumer<ProjectB> change) {
        return edit(description, s -> {
            ProjectB p = ProjectB.of(s.project());
            change.accept(p);
            return s.withProject(p.build());
        });
    }

    /** Rebuilds one part from its parts (name, path groups, part modifiers, paths). */
    private Snap editPart(String description, String partId, Consumer<PartParts> change) {
        return edit(description, s -> {
            PartStateDto part = requirePart(s, partId);
            PartParts p = new PartParts(part);
            change.accept(p);
            PartStateDto rebuilt = PartGeometry.build(partId, p.name, p.groups, p.modifiers, p.paths, s.segments());
            List<PartStateDto> list = new ArrayList<>(s.state().parts());
            list.set(list.indexOf(part), rebuilt);
            return s.withParts(list);
        });
    }

    /** A part's editable lists, changed in place by a part edit. */
    private static final class PartParts {
        final String name;
        final List<PathGroupDto> groups;
        final List<PartModifierDto> modifiers;
        final List<PartGeometry.PathSpec> paths;

        PartParts(PartStateDto part) {
            this.name = part.part().name();
            this.groups = new ArrayList<>(part.part().pathGroups());
            this.modifiers = new ArrayList<>(PartGeometry.partModifiers(part));
            this.paths = new ArrayList<>(PartGeometry.pathSpecs(part));
        }
    }

    private Snap editPath(String description, String partId, String pathId,
                          UnaryOperator<PartGeometry.PathSpec> change) {
        return editPart(description, partId, p -> {
            int i = pathIndex(p.paths, pathId);
            p.paths.set(i, change.apply(p.paths.get(i)));
        });
    }

    private static int pathIndex(List<PartGeometry.PathSpec> specs, String pathId) {
        for (int i = 0; i < specs.size(); i++) {
            if (specs.get(i).id().equals(pathId)) {
                return i;
            }
        }
        throw new LanraZoException("Unknown path: " + pathId);
    }

    private Snap editPathGroup(String description, String partId, String groupId, UnaryOperator<PathGroupDto> change) {
        return editPart(description, partId, p -> {
            for (int i = 0; i < p.groups.size(); i++) {
                if (p.groups.get(i).id().equals(groupId)) {
                    PathGroupDto changed = change.apply(p.groups.get(i));
                    if (changed == null) {
                        p.groups.remove(i);
                    } else {
                        p.groups.set(i, changed);
                    }
                    return;
                }
            }
            throw new LanraZoException("Unknown path group: " + groupId);
        });
    }

    private static void checkModifierIndex(List<PartModifierDto> mods, int index) {
        if (index < 0 || index >= mods.size()) {
            throw new LanraZoException("No part modifier at index " + index);
        }
    }

    private void editOp(String description, String opId, Consumer<OpB> change) {
        edit(description, s -> withOp(s, opId, change));
    }

    private static Snap withOp(Snap s, String opId, Consumer<OpB> change) {
        OperationDto op = requireOp(s, opId);
        OpB b = OpB.of(op);
        change.accept(b);
        List<OperationDto> ops = new ArrayList<>(s.state().operations());
        ops.set(ops.indexOf(op), b.build());
        return s.withOperations(ops);
    }

    /** The snapshot with the preset (and its tool) in the pool: the project's copy if it has one, else the library's. */
    private Snap withPreset(Snap s, String presetId) {
        if (presetId == null || s.presets().stream().anyMatch(p -> p.id().equals(presetId))) {
            return s;
        }
        LibraryStateDto lib = library == null ? null : library.state();
        ToolPresetDto preset = lib == null ? null : lib.toolPreset(presetId).orElse(null);
        if (preset == null) {
            throw new LanraZoException("Unknown tool preset: " + presetId);
        }
        List<ToolPresetDto> presets = new ArrayList<>(s.presets());
        presets.add(preset);
        return s.withPool(withTool(s.tools(), lib, preset.toolId()), presets);
    }

    private static List<ToolDto> withTool(List<ToolDto> tools, LibraryStateDto lib, String toolId) {
        if (toolId == null || tools.stream().anyMatch(t -> t.id().equals(toolId))) {
            return tools;
        }
        List<ToolDto> out = new ArrayList<>(tools);
        if (lib != null) {
            lib.tool(toolId).ifPresent(out::add);
        }
        return out;
    }

    private Snap createOp(Snap s, OperationCreateDto spec, String opId) {
        OperationTypeDto type = OperationTypes.find(spec.type())
                .orElseThrow(() -> new LanraZoException("Unknown operation type: " + spec.type()));
        if (spec.parentGroupId() != null) {
            requireGroup(s, spec.parentGroupId());
        }
        Snap withPool = withPreset(s, spec.toolPresetId());
        OpB b = new OpB();
        b.id = opId;
        b.name = spec.name() != null && !spec.name().isBlank() ? spec.name() : type.displayName();
        b.type = type.type();
        b.parentGroupId = spec.parentGroupId();
        b.enabled = true;
        b.toolPresetId = spec.toolPresetId();
        b.properties = properties(type.type(), Map.of(), spec.properties());
        b.edge = spec.edge();
        b.islands = spec.islands() == null ? List.of() : List.copyOf(spec.islands());
        b.selector = spec.selector();
        List<OperationDto> ops = new ArrayList<>(withPool.state().operations());
        ops.add(b.build());
        return withPool.withOperations(ops);
    }

    /** The own properties with {@code changes} applied: a null value removes the entry. */
    private static Map<String, Object> properties(String type, Map<String, Object> own, Map<String, Object> changes) {
        Map<String, Object> out = new TreeMap<>(own);
        if (changes != null) {
            changes.forEach((k, v) -> {
                if (v == null) {
                    out.remove(k);
                } else {
                    out.put(k, OperationTypes.coerce(type, k, v));
                }
            });
        }
        return Collections.unmodifiableMap(out);
    }

    private static Snap setGroupProperties(Snap s, String groupId, Map<String, Object> props) {
        requireGroup(s, groupId);
        Snap out = s;
        for (Map.Entry<String, Object> e : (props == null ? Map.<String, Object>of() : props).entrySet()) {
            boolean value = Boolean.TRUE.equals(e.getValue());
            switch (e.getKey()) {
                case "auto_optimize" -> out = out.withGroups(out.state().groups().stream()
                        .map(g -> g.id().equals(groupId) ? new GroupDto(g.id(), g.name(), g.childIds(), value) : g)
                        .toList());
                case "enabled" -> out = withOp(out, groupId, b -> b.enabled = value);
                default -> throw new LanraZoException("Unknown group property: " + e.getKey());
            }
        }
        return out;
    }

    private static Snap removeOp(Snap s, String opId) {
        OperationDto op = requireOp(s, opId);
        List<OperationDto> ops = new ArrayList<>(s.state().operations());
        ops.remove(op);
        return s.withOperations(ops);
    }

    // ---- facets ----

    private final class SetupFacet implements Setup {
        @Override
        public void setNotes(String notes) {
            editProject("Edit notes", p -> p.notes = notes);
        }

        @Override
        public void setProjectEntryStrategy(EntryStrategyDto strategy) {
            editProject("Set entry strategy", p -> p.entryStrategy = strategy);
        }

        @Override
        public void setExecutionStrategy(String executionStrategy) {
            if (!"serial".equals(executionStrategy) && !"parallel".equals(executionStrategy)) {
                throw new LanraZoException("Unknown execution strategy: " + executionStrategy);
            }
            editProject("Set generation concurrency", p -> p.executionStrategy = executionStrategy);
        }

        @Override
        public void setOptimization(OptimizationConfigDto optimization) {
            editProject("Change optimization settings", p -> p.optimization = optimization);
        }

        @Override
        public void setAutoGenerateToolpaths(boolean autoGenerate) {
            editProject("Set auto-regenerate", p -> p.autoGenerateToolpaths = autoGenerate);
        }

        @Override
        public void setGenerationDebounceMs(long debounceMs) {
            editProject("Set auto-regenerate delay", p -> p.generationDebounceMs = debounceMs);
        }

        @Override
        public void rename(String name) {
            editProject("Rename project", p -> p.name = name);
        }

        @Override
        public void setMachine(String machineId) {
            if (machineId != null && library != null && library.state().machine(machineId).isEmpty()) {
                throw new LanraZoException("Unknown machine: " + machineId);
            }
            editProject("Set machine", p -> p.machineId = machineId);
        }

        @Override
        public void setMaterial(String material) {
            editProject("Set material", p -> p.material = material);
        }

        @Override
        public void setStock(Vec3 stock) {
            editProject("Set stock size", p -> p.stock = stock);
        }

        @Override
        public void setClearance(double clearance) {
            editProject("Set clearance", p -> p.clearance = clearance);
        }

        @Override
        public void setSafeZ(double safeZ) {
            editProject("Set safe Z", p -> p.safeZ = safeZ);
        }

        @Override
        public void setStockColor(String stockColor) {
            editProject("Set stock colour", p -> p.stockColor = stockColor);
        }

        @Override
        public void save() {
            Path target;
            synchronized (lock) {
                checkOpen();
                target = file;
            }
            if (target == null) {
                throw new LanraZoException("The project has no file yet; use Save As");
            }
            write(target);
        }

        @Override
        public void saveAs(String path, boolean overwrite) {
            checkOpen();
            Path target = Path.of(path).toAbsolutePath();
            if (!overwrite && Files.exists(target)) {
                throw new LanraZoException("File already exists: " + target);
            }
            write(target);
        }
    }

    private final class PartsFacet implements Parts {
        @Override
        public PartStateDto importDxf(String path, String name) {
            return importParts(path, name, List.of(Importers.dxf(file(path)))).get(0);
        }

        @Override
        public PartStateDto importSvg(String path, String name) {
            return importParts(path, name, List.of(Importers.svg(file(path)))).get(0);
        }

        @Override
        public List<PartStateDto> importSvgSplit(String path, String name) {
            return importParts(path, name, Importers.svgSplit(file(path)));
        }

        @Override
        public PartStateDto importStep(String path, String name) {
            return importParts(path, name, List.of(Importers.step(file(path)))).get(0);
        }

        @Override
        public PartStateDto importGerber(String path, String name) {
            return importParts(path, name, List.of(Importers.gerber(file(path)))).get(0);
        }

        @Override
        public PartStateDto importExcellon(String path, String name) {
            return importParts(path, name, List.of(Importers.excellon(file(path)))).get(0);
        }

        private Path file(String path) {
            checkOpen();
            return Path.of(path);
        }

        /** One part per non-empty list of paths; the name is the given one or the file's, numbered when several. */
        private List<PartStateDto> importParts(String path, String name, List<List<ImportedPath>> imported) {
            List<List<ImportedPath>> nonEmpty = imported.stream().filter(l -> !l.isEmpty()).toList();
            if (nonEmpty.isEmpty()) {
                throw new LanraZoException("No paths found in " + Path.of(path).getFileName());
            }
            String base = name != null && !name.isBlank() ? name : baseName(Path.of(path));
            List<String> partIds = new ArrayList<>();
            Snap after = edit(nonEmpty.size() == 1 ? "Import part" : "Import parts", s -> {
                Map<String, List<PathSegmentDto>> segments = new HashMap<>(s.segments());
                List<PartStateDto> list = new ArrayList<>(s.state().parts());
                for (int i = 0; i < nonEmpty.size(); i++) {
                    List<PartGeometry.PathSpec> specs = new ArrayList<>();
                    for (ImportedPath ip : nonEmpty.get(i)) {
                        String pathId = UUID.randomUUID().toString();
                        specs.add(new PartGeometry.PathSpec(pathId, ip.name(), ip.closed(), List.of()));
                        segments.put(pathId, List.copyOf(ip.segments()));
                    }
                    String partId = UUID.randomUUID().toString();
                    partIds.add(partId);
                    list.add(PartGeometry.build(partId, nonEmpty.size() == 1 ? base : base + " " + (i + 1),
                            List.of(), List.of(), specs, segments));
                }
                return s.withSegments(segments).withParts(list);
            });
            return partIds.stream().map(pid -> after.state().part(pid).orElseThrow()).toList();
        }

        @Override
        public void delete(String partId) {
            edit("Delete part", s -> {
                List<PartStateDto> list = new ArrayList<>(s.state().parts());
                list.remove(requirePart(s, partId));
                return s.withParts(list);
            });
        }

        @Override
        public void pushModifier(String partId, PartModifierDto modifier) {
            Objects.requireNonNull(modifier, "modifier");
            editPart("Add " + modifier.type(), partId, p -> p.modifiers.add(modifier));
        }

        @Override
        public void updateModifier(String partId, int index, PartModifierDto modifier) {
            Objects.requireNonNull(modifier, "modifier");
            editPart("Edit " + modifier.type(), partId, p -> {
                checkModifierIndex(p.modifiers, index);
                p.modifiers.set(index, modifier);
            });
        }

        @Override
        public void removeModifier(String partId, int index) {
            editPart("Remove part modifier", partId, p -> {
                checkModifierIndex(p.modifiers, index);
                p.modifiers.remove(index);
            });
        }
    }

    private final class PathsFacet implements Paths {
        @Override
        public void rename(String partId, String pathId, String name) {
            editPath("Rename path", partId, pathId,
                    p -> new PartGeometry.PathSpec(p.id(), name, p.closed(), p.modifiers()));
        }

        @Override
        public void setModifier(String partId, String pathId, PathModifierDto modifier) {
            setModifiers(partId, pathId, modifier == null ? List.of() : List.of(modifier));
        }

        @Override
        public void setModifiers(String partId, String pathId, List<PathModifierDto> modifiers) {
            List<PathModifierDto> mods = modifiers == null ? List.of() : List.copyOf(modifiers);
            editPath(mods.isEmpty() ? "Remove dogbones" : "Set dogbones", partId, pathId,
                    p -> new PartGeometry.PathSpec(p.id(), p.name(), p.closed(), mods));
        }

        @Override
        public void clearModifier(String partId, String pathId) {
            setModifiers(partId, pathId, List.of());
        }

        @Override
        public PathIdList query(String partId, PathQueryDto query) {
            checkOpen();
            PartStateDto part = requirePart(snap, partId);
            return new PathIdList(List.copyOf(PathSelectors.matches(query == null ? null : query.selector(), part)));
        }

        @Override
        public PathGeometryDto geometry(String partId, String pathId) {
            checkOpen();
            Snap s = snap;
            PathGeometryDto g = PartGeometry.geometry(requirePart(s, partId), s.segments()).get(pathId);
            if (g == null) {
                throw new LanraZoException("Unknown path: " + pathId);
            }
            return g;
        }

        @Override
        public Map<String, PathGeometryDto> allGeometry() {
            checkOpen();
            return ProjectModel.allGeometry(snap);
        }

        /** An unknown part (deleted meanwhile) has no geometry. */
        @Override
        public Map<String, PathGeometryDto> partGeometry(String partId) {
            checkOpen();
            Snap s = snap;
            return s.state().part(partId).map(p -> PartGeometry.geometry(p, s.segments())).orElse(Map.of());
        }
    }

    private final class PathGroupsFacet implements PathGroups {
        @Override
        public PathGroupDto create(String partId, String name, List<String> initialPathIds) {
            String groupId = UUID.randomUUID().toString();
            List<String> ids = initialPathIds == null ? List.of() : List.copyOf(new LinkedHashSet<>(initialPathIds));
            Snap after = editPart("Create path group", partId, p -> {
                ids.forEach(pid -> pathIndex(p.paths, pid));
                p.groups.add(new PathGroupDto(groupId, name, ids, List.of()));
            });
            return requirePart(after, partId).part().pathGroups().stream()
                    .filter(g -> g.id().equals(groupId)).findFirst().orElseThrow();
        }

        @Override
        public void delete(String partId, String groupId) {
            editPathGroup("Delete path group", partId, groupId, g -> null);
        }

        @Override
        public void rename(String partId, String groupId, String name) {
            editPathGroup("Rename path group", partId, groupId,
                    g -> new PathGroupDto(g.id(), name, g.pathIds(), g.children()));
        }

        @Override
        public void addPath(String partId, String groupId, String pathId) {
            pathIndex(PartGeometry.pathSpecs(requirePart(snap, partId)), pathId);
            editPathGroup("Add path to group", partId, groupId, g -> {
                if (g.pathIds().contains(pathId)) {
                    return g;
                }
                List<String> ids = new ArrayList<>(g.pathIds());
                ids.add(pathId);
                return new PathGroupDto(g.id(), g.name(), List.copyOf(ids), g.children());
            });
        }

        @Override
        public void removePath(String partId, String groupId, String pathId) {
            editPathGroup("Remove path from group", partId, groupId, g -> new PathGroupDto(g.id(), g.name(),
                    g.pathIds().stream().filter(id -> !id.equals(pathId)).toList(), g.children()));
        }
    }

    private final class OperationsFacet implements Operations {
        @Override
        public List<OperationTypeDto> listTypes() {
            checkOpen();
            return OperationTypes.list();
        }

        @Override
        public OperationDto create(OperationCreateDto spec) {
            String opId = UUID.randomUUID().toString();
            return edit("Create operation", s -> createOp(s, spec, opId)).state().operation(opId).orElseThrow();
        }

        @Override
        public List<OperationDto> createBatch(List<OperationCreateDto> specs) {
            List<String> ids = specs.stream().map(x -> UUID.randomUUID().toString()).toList();
            Snap after = edit(specs.size() == 1 ? "Create operation" : "Create " + specs.size() + " operations", s -> {
                Snap out = s;
                for (int i = 0; i < specs.size(); i++) {
                    out = createOp(out, specs.get(i), ids.get(i));
                }
                return out;
            });
            return ids.stream().map(id -> after.state().operation(id).orElseThrow()).toList();
        }

        @Override
        public OperationDto duplicate(String operationId, String name) {
            String copyId = UUID.randomUUID().toString();
            Snap after = edit("Duplicate operation", s -> {
                OperationDto op = requireOp(s, operationId);
                if (OperationTypes.GROUP.equals(op.type())) {
                    throw new LanraZoException("A group cannot be duplicated");
                }
                OpB b = OpB.of(op);
                b.id = copyId;
                b.name = name != null ? name : op.name() + " copy";
                List<OperationDto> ops = new ArrayList<>(s.state().operations());
                ops.add(ops.indexOf(op) + 1, b.build());
                Map<String, SurfaceGeometryDto> surfaces = new HashMap<>(s.surfaces());
                if (surfaces.containsKey(operationId)) {
                    surfaces.put(copyId, surfaces.get(operationId));
                }
                return s.withOperations(ops).withSurfaces(surfaces);
            });
            return after.state().operation(copyId).orElseThrow();
        }

        /** {@code order} lists top-level entries (ungrouped operations and groups); the others keep their order after them. */
        @Override
        public void reorder(List<String> order) {
            edit("Reorder operations", s -> {
                List<OperationDto> ops = s.state().operations();
                List<OperationDto> out = new ArrayList<>();
                for (String opId : order) {
                    OperationDto op = requireOp(s, opId);
                    if (op.parentGroupId() != null) {
                        throw new LanraZoException("Not a top-level operation: " + opId);
                    }
                    if (!out.contains(op)) {
                        out.add(op);
                    }
                }
                ops.stream().filter(op -> !out.contains(op)).forEach(out::add);
                return s.withOperations(out);
            });
        }

        @Override
        public void reorderInGroup(String groupId, List<String> order) {
            edit("Reorder operations", s -> {
                requireGroup(s, groupId);
                List<OperationDto> ops = s.state().operations();
                List<OperationDto> inGroup = new ArrayList<>();
                for (String opId : order) {
                    OperationDto op = requireOp(s, opId);
                    if (!groupId.equals(op.parentGroupId())) {
                        throw new LanraZoException("Not in the group: " + opId);
                    }
                    if (!inGroup.contains(op)) {
                        inGroup.add(op);
                    }
                }
                ops.stream().filter(op -> groupId.equals(op.parentGroupId()) && !inGroup.contains(op))
                        .forEach(inGroup::add);
                List<OperationDto> out = new ArrayList<>(ops.stream()
                        .filter(op -> !groupId.equals(op.parentGroupId())).toList());
                out.addAll(inGroup);
                return s.withOperations(out);
            });
        }

        /** Deleting a group entry deletes the group; its operations are ungrouped. */
        @Override
        public void delete(String operationId) {
            boolean group = OperationTypes.GROUP.equals(requireOp(snap, operationId).type());
            edit(group ? "Delete group" : "Delete operation", s -> removeOp(s, operationId));
        }

        @Override
        public void setProperties(String operationId, Map<String, Object> properties) {
            edit("Edit operation properties", s -> {
                OperationDto op = requireOp(s, operationId);
                if (OperationTypes.GROUP.equals(op.type())) {
                    return setGroupProperties(s, operationId, properties);
                }
                return withOp(s, operationId, b -> b.properties = properties(op.type(), op.properties(), properties));
            });
        }

        @Override
        public void rename(String operationId, String name) {
            boolean group = OperationTypes.GROUP.equals(requireOp(snap, operationId).type());
            editOp(group ? "Rename group" : "Rename operation", operationId, b -> b.name = name);
        }

        @Override
        public void setEnabled(String operationId, boolean enabled) {
            boolean group = OperationTypes.GROUP.equals(requireOp(snap, operationId).type());
            editOp((enabled ? "Enable " : "Disable ") + (group ? "group" : "operation"), operationId,
                    b -> b.enabled = enabled);
        }

        @Override
        public void setToolPreset(String operationId, String toolPresetId) {
            edit("Set tool preset", s -> withOp(withPreset(s, toolPresetId), operationId,
                    b -> b.toolPresetId = toolPresetId));
        }

        @Override
        public void setTabs(String operationId, TabsSpecDto tabs) {
            editOp("Set tabs", operationId, b -> b.tabs = tabs);
        }

        @Override
        public void attachSurface(String operationId, String path, Double chord) {
            checkOpen();
            requireOp(snap, operationId);
            SurfaceGeometryDto surface = Importers.surface(Path.of(path), chord);
            edit("Attach surface", s -> {
                Map<String, SurfaceGeometryDto> surfaces = new HashMap<>(s.surfaces());
                surfaces.put(operationId, surface);
                return withOp(s, operationId, b -> b.surfaceAttached = true).withSurfaces(surfaces);
            });
        }

        /** A null group takes the operation out of its group; moved in, it becomes the group's last operation. */
        @Override
        public void moveToGroup(String operationId, String groupId) {
            edit(groupId == null ? "Remove operation from group" : "Move operation to group", s -> {
                OperationDto op = requireOp(s, operationId);
                if (OperationTypes.GROUP.equals(op.type())) {
                    throw new LanraZoException("A group cannot be moved into a group");
                }
                if (groupId == null) {
                    return withOp(s, operationId, b -> b.parentGroupId = null);
                }
                requireGroup(s, groupId);
                if (groupId.equals(op.parentGroupId())) {
                    return s;
                }
                OpB b = OpB.of(op);
                b.parentGroupId = groupId;
                List<OperationDto> ops = new ArrayList<>(s.state().operations());
                ops.remove(op);
                ops.add(b.build());
                return s.withOperations(ops);
            });
        }

        /** A null edge or null islands keeps the operation's current one. */
        @Override
        public void setTarget(String operationId, OperationTargetDto target) {
            edit("Set target", s -> {
                if (target == null) {
                    return s;
                }
                Set<PathRefDto> refs = new HashSet<>();
                if (target.edge() != null) {
                    refs.add(target.edge());
                }
                if (target.islands() != null) {
                    refs.addAll(target.islands());
                }
                for (PathRefDto ref : refs) {
                    PartStateDto part = requirePart(s, ref.partId());
                    if (part.paths().stream().noneMatch(p -> p.id().equals(ref.pathId()))) {
                        throw new LanraZoException("Unknown path: " + ref.pathId());
                    }
                }
                return withOp(s, operationId, b -> {
                    if (target.edge() != null) {
                        b.edge = target.edge();
                    }
                    if (target.islands() != null) {
                        b.islands = List.copyOf(target.islands());
                    }
                });
            });
        }

        @Override
        public void setEntryPoint(String operationId, Vec3 point) {
            editOp("Set entry point", operationId, b -> b.entryPoint = point);
        }

        @Override
        public void setEntryStrategy(String operationId, EntryStrategyDto strategy) {
            editOp("Set entry strategy", operationId, b -> b.opEntryStrategy = strategy);
        }

        @Override
        public void setSelector(String operationId, PathSelectorDto selector) {
            editOp("Set selector", operationId, b -> b.selector = selector);
        }

        @Override
        public Optional<PolygonSetDto> region(String operationId) {
            checkOpen();
            requireOp(snap, operationId);
            return toolpaths.region(operationId);
        }

        @Override
        public Optional<TabPositionsDto> tabPositions(String operationId) {
            checkOpen();
            requireOp(snap, operationId);
            return toolpaths.tabPositions(operationId);
        }

        @Override
        public Optional<SurfaceGeometryDto> surfaceGeometry(String operationId) {
            checkOpen();
            Snap s = snap;
            requireOp(s, operationId);
            return Optional.ofNullable(s.surfaces().get(operationId));
        }
    }

    private final class GroupsFacet implements Groups {
        @Override
        public GroupDto create(String name) {
            String groupId = UUID.randomUUID().toString();
            Snap after = edit("Create group", s -> {
                OpB b = new OpB();
                b.id = groupId;
                b.name = name;
                b.type = OperationTypes.GROUP;
                b.enabled = true;
                List<OperationDto> ops = new ArrayList<>(s.state().operations());
                ops.add(b.build());
                return s.withOperations(ops);
            });
            return after.state().group(groupId).orElseThrow();
        }

        /** The group's operations are ungrouped, not deleted. */
        @Override
        public void delete(String groupId) {
            edit("Delete group", s -> {
                requireGroup(s, groupId);
                return removeOp(s, groupId);
            });
        }

        @Override
        public void rename(String groupId, String name) {
            edit("Rename group", s -> {
                requireGroup(s, groupId);
                return withOp(s, groupId, b -> b.name = name);
            });
        }

        /** {@code auto_optimize} and {@code enabled}, both Boolean. */
        @Override
        public void setProperties(String groupId, Map<String, Object> properties) {
            edit("Edit group properties", s -> setGroupProperties(s, groupId, properties));
        }
    }

    private final class UndoFacet implements Undo {
        /** Nothing to undo: nothing happens. */
        @Override
        public void undo() {
            step(undoStack, redoStack);
        }

        @Override
        public void redo() {
            step(redoStack, undoStack);
        }

        private void step(Deque<UndoEntry> from, Deque<UndoEntry> to) {
            synchronized (lock) {
                checkOpen();
                if (from.isEmpty()) {
                    return;
                }
                UndoEntry entry = from.pop();
                to.push(new UndoEntry(entry.description(), snap));
                install(entry.snap());
            }
        }

        @Override
        public UndoStateDto state() {
            synchronized (lock) {
                checkOpen();
                UndoEntry u = undoStack.peek();
                UndoEntry r = redoStack.peek();
                return new UndoStateDto(u != null, r != null, u == null ? null : u.description(),
                        r == null ? null : r.description());
            }
        }
    }

    private final class PoolFacet implements Pool {
        @Override
        public List<ToolDto> tools() {
            checkOpen();
            return snap.tools();
        }

        @Override
        public Optional<ToolDto> tool(String toolId) {
            checkOpen();
            return snap.tools().stream().filter(t -> t.id().equals(toolId)).findFirst();
        }

        @Override
        public List<ToolPresetDto> toolPresets() {
            checkOpen();
            return snap.presets();
        }

        @Override
        public Optional<ToolPresetDto> toolPreset(String presetId) {
            checkOpen();
            return snap.presets().stream().filter(p -> p.id().equals(presetId)).findFirst();
        }

        /** Edits the project's copy of the preset; the library's stays as it is. */
        @Override
        public void updateToolPreset(String presetId, ToolPresetWriteDto w) {
            edit("Edit tool preset", s -> {
                List<ToolPresetDto> presets = new ArrayList<>(s.presets());
                int i = presets.stream().map(ToolPresetDto::id).toList().indexOf(presetId);
                if (i < 0) {
                    throw new LanraZoException("Tool preset not in this project: " + presetId);
                }
                presets.set(i, LibraryStore.presetDto(presetId, w));
                List<ToolDto> tools = withTool(s.tools(), library == null ? null : library.state(), w.toolId());
                return s.withPool(tools, presets);
            });
        }
    }

    // ---- record copies ----

    /** A mutable copy of a {@link ProjectDto}. */
    private static final class ProjectB {
        String id;
        String name;
        long revision;
        boolean dirty;
        Vec3 stock;
        String machineId;
        String material;
        double safeZ;
        double clearance;
        String notes;
        String stockColor;
        EntryStrategyDto entryStrategy;
        String executionStrategy;
        boolean autoGenerateToolpaths;
        long generationDebounceMs;
        OptimizationConfigDto optimization;

        static ProjectB of(ProjectDto p) {
            ProjectB b = new ProjectB();
            b.id = p.id();
            b.name = p.name();
            b.revision = p.revision();
            b.dirty = p.dirty();
            b.stock = p.stock();
            b.machineId = p.machineId();
            b.material = p.material();
            b.safeZ = p.safeZ();
            b.clearance = p.clearance();
            b.notes = p.notes();
            b.stockColor = p.stockColor();
            b.entryStrategy = p.entryStrategy();
            b.executionStrategy = p.executionStrategy();
            b.autoGenerateToolpaths = p.autoGenerateToolpaths();
            b.generationDebounceMs = p.generationDebounceMs();
            b.optimization = p.optimization();
            return b;
        }

        ProjectDto build() {
            return new ProjectDto(id, name, revision, dirty, stock, machineId, material, safeZ, clearance, notes,
                    stockColor, entryStrategy, executionStrategy, autoGenerateToolpaths, generationDebounceMs,
                    optimization);
        }
    }

    /** A mutable copy of an {@link OperationDto}. */
    private static final class OpB {
        String id;
        String name;
        String type;
        String parentGroupId;
        boolean enabled;
        boolean effectiveEnabled;
        String toolPresetId;
        Map<String, Object> properties = Map.of();
        Map<String, Object> resolved = Map.of();
        TabsSpecDto tabs;
        EntryStrategyDto opEntryStrategy;
        Vec3 entryPoint;
        PathRefDto edge;
        List<PathRefDto> islands = List.of();
        PathSelectorDto selector;
        List<PathRefDto> matchedPaths;
        boolean surfaceAttached;

        static OpB of(OperationDto o) {
            OpB b = new OpB();
            b.id = o.id();
            b.name = o.name();
            b.type = o.type();
            b.parentGroupId = o.parentGroupId();
            b.enabled = o.enabled();
            b.effectiveEnabled = o.effectiveEnabled();
            b.toolPresetId = o.toolPresetId();
            b.properties = o.properties() == null ? Map.of() : o.properties();
            b.resolved = o.resolved() == null ? Map.of() : o.resolved();
            b.tabs = o.tabs();
            b.opEntryStrategy = o.opEntryStrategy();
            b.entryPoint = o.entryPoint();
            b.edge = o.edge();
            b.islands = o.islands() == null ? List.of() : o.islands();
            b.selector = o.selector();
            b.matchedPaths = o.matchedPaths();
            b.surfaceAttached = o.surfaceAttached();
            return b;
        }

        OperationDto build() {
            return new OperationDto(id, name, type, parentGroupId, enabled, effectiveEnabled, toolPresetId,
                    properties, resolved, tabs, opEntryStrategy, entryPoint, edge, islands, selector, matchedPaths,
                    surfaceAttached);
        }
    }
}
