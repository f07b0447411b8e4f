/*
 * Wraps one Project and forwards every call to it, fetching the setup, parts, path groups, paths,
 * operations, groups, undo, pool, toolpaths or export handle from the delegate on each call rather
 * than holding it. Each guarded method passes its own name as the label to FxThreadGuard.check and
 * only then touches the delegate. Whatever the check does therefore happens before any handle is
 * fetched or any argument reaches the project. Arguments and results pass through unchanged, and
 * the only state kept is the single delegate reference fixed at construction.
 */
package ca.lanrazo.application.session;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.JobDto;
import ca.lanrazo.api.dto.OperationCreateDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.OperationTargetDto;
import ca.lanrazo.api.dto.OperationTypeDto;
import ca.lanrazo.api.dto.PartModifierDto;
import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.UndoStateDto;
import ca.lanrazo.api.dto.ValidationReportDto;
import ca.lanrazo.api.dto.geometry.PathGeometryDto;
import ca.lanrazo.api.dto.geometry.PathGroupDto;
import ca.lanrazo.api.dto.geometry.PathIdList;
import ca.lanrazo.api.dto.geometry.PathModifierDto;
import ca.lanrazo.api.dto.geometry.PathQueryDto;
import ca.lanrazo.api.dto.geometry.PathSelectorDto;
import ca.lanrazo.api.dto.geometry.PolygonSetDto;
import ca.lanrazo.api.dto.geometry.SurfaceGeometryDto;
import ca.lanrazo.api.dto.geometry.TabPositionsDto;
import ca.lanrazo.api.dto.geometry.TabsSpecDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.library.OptimizationConfigDto;
import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;
import ca.lanrazo.api.dto.library.ToolPresetWriteDto;
import ca.lanrazo.api.dto.toolpath.GcodeExportRequest;
import ca.lanrazo.api.dto.toolpath.SvgExportRequest;
import ca.lanrazo.api.dto.toolpath.ToolpathGeometryDto;
import ca.lanrazo.api.dto.toolpath.ToolpathStatsDto;
import ca.lanrazo.api.dto.toolpath.ToolpathStatusDto;
import ca.lanrazo.api.dto.toolpath.VoxelGridDto;
import ca.lanrazo.application.util.FxThreadGuard;
import ca.lanrazo.client.Project;
import ca.lanrazo.client.ProjectListener;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Facade over a {@link Project} that runs {@link FxThreadGuard#check} before delegating each
 * command and scoped-handle call. Cached state reads, lifecycle and listener registration are
 * delegated without the check.
 */
public final class GuardedProject {

    /**
     * The sole field, set once and never null after construction, so every method can call through
     * it without a null test.
     */
    private final Project delegate;

    /**
     * Given null, this fails at once with a NullPointerException whose message is "delegate",
     * instead of on the first forwarded call.
     */
    public GuardedProject(Project delegate) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
    }

    /** The unchecked delegate. */
    Project unguarded() {
        // Package-private, so only classes in this session package can reach the delegate and skip
        // the thread check; it returns the very instance given to the constructor.
        return delegate;
    }

    // ---- resource ----

    public void addListener(ProjectListener listener) { delegate.addListener(listener); }

    /**
     * Like addListener and close, this runs no thread check, so this class puts no limit on which
     * thread registers or removes listeners.
     */
    public void removeListener(ProjectListener listener) { delegate.removeListener(listener); }

    /**
     * Only forwards; how later calls on this wrapper behave after closing is decided by the
     * delegate, since nothing here records the closed state.
     */
    public void close() { delegate.close(); }

    // ---- cached reads ----

    public ProjectStateDto state() { return delegate.state(); }

    public ProjectDto project() { return delegate.project(); }

    public String id() { return delegate.id(); }

    public long revision() { return delegate.revision(); }

    /**
     * Each list and lookup below calls delegate.state() anew, so nothing is kept between calls and
     * each call reads whatever state the delegate holds at that moment.
     */
    public List<OperationDto> operations() { return delegate.state().operations(); }

    /**
     * The Optional comes straight from the state's own lookup; an unknown id is reported however
     * that lookup reports it.
     */
    public Optional<OperationDto> operation(String operationId) { return delegate.state().operation(operationId); }

    public List<ProjectStateDto.PartStateDto> parts() { return delegate.state().parts(); }

    public Optional<ProjectStateDto.PartStateDto> part(String partId) { return delegate.state().part(partId); }

    public List<GroupDto> groups() { return delegate.state().groups(); }

    public Optional<GroupDto> group(String groupId) { return delegate.state().group(groupId); }

    // ---- project setup ----

    public void setNotes(String notes) { FxThreadGuard.check("setNotes"); delegate.setup().setNotes(notes); }

    /**
     * The setup handle is fetched from the delegate on every call, after the check, here and in
     * each other setup mutation.
     */
    public void setProjectEntryStrategy(EntryStrategyDto strategy) {
        FxThreadGuard.check("setProjectEntryStrategy");
        delegate.setup().setProjectEntryStrategy(strategy);
    }

    public void setExecutionStrategy(String executionStrategy) {
        FxThreadGuard.check("setExecutionStrategy");
        delegate.setup().setExecutionStrategy(executionStrategy);
    }

    public void setOptimization(OptimizationConfigDto optimization) {
        FxThreadGuard.check("setOptimization");
        delegate.setup().setOptimization(optimization);
    }

    public void setAutoGenerateToolpaths(boolean autoGenerate) {
        FxThreadGuard.check("setAutoGenerateToolpaths");
        delegate.setup().setAutoGenerateToolpaths(autoGenerate);
    }

    /**
     * The value is passed on as given, with no range or sign check here, so zero or a negative
     * debounce reaches the delegate as is.
     */
    public void setGenerationDebounceMs(long debounceMs) {
        FxThreadGuard.check("setGenerationDebounceMs");
        delegate.setup().setGenerationDebounceMs(debounceMs);
    }

    // ---- scoped handles (mutations) ----

    public void rename(String name) { FxThreadGuard.check("rename"); delegate.setup().rename(name); }

    /**
     * These mutations sit under the scoped-handle heading but still go through setup(), the same
     * handle the project-setup methods use.
     */
    public void setMachine(String machineId) { FxThreadGuard.check("setMachine"); delegate.setup().setMachine(machineId); }

    public void setMaterial(String material) { FxThreadGuard.check("setMaterial"); delegate.setup().setMaterial(material); }

    /**
     * The Vec3 reference is forwarded without a null check or copy here.
     */
    public void setStock(Vec3 stock) { FxThreadGuard.check("setStock"); delegate.setup().setStock(stock); }

    public void setClearance(double clearance) { FxThreadGuard.check("setClearance"); delegate.setup().setClearance(clearance); }

    /**
     * Clearance and safe Z are set by separate calls, each with its own check; nothing here
     * relates the two values.
     */
    public void setSafeZ(double safeZ) { FxThreadGuard.check("setSafeZ"); delegate.setup().setSafeZ(safeZ); }

    public void setStockColor(String stockColor) { FxThreadGuard.check("setStockColor"); delegate.setup().setStockColor(stockColor); }

    public void save() { FxThreadGuard.check("save"); delegate.setup().save(); }

    /**
     * The overwrite flag is only forwarded; whether an existing file at path is replaced is
     * decided by the delegate.
     */
    public void saveAs(String path, boolean overwrite) {
        FxThreadGuard.check("saveAs");
        delegate.setup().saveAs(path, overwrite);
    }

    /**
     * The returned part state comes directly from the parts handle and is not merged into anything
     * held here.
     */
    public ProjectStateDto.PartStateDto importDxf(String path, String name) {
        FxThreadGuard.check("importDxf");
        return delegate.parts().importDxf(path, name);
    }

    public ProjectStateDto.PartStateDto importSvg(String path, String name) {
        FxThreadGuard.check("importSvg");
        return delegate.parts().importSvg(path, name);
    }

    /**
     * Unlike importSvg this returns a list of part states, handed back exactly as the delegate
     * builds it.
     */
    public List<ProjectStateDto.PartStateDto> importSvgSplit(String path, String name) {
        FxThreadGuard.check("importSvgSplit");
        return delegate.parts().importSvgSplit(path, name);
    }

    public ProjectStateDto.PartStateDto importStep(String path, String name) {
        FxThreadGuard.check("importStep");
        return delegate.parts().importStep(path, name);
    }

    public ProjectStateDto.PartStateDto importGerber(String path, String name) {
        FxThreadGuard.check("importGerber");
        return delegate.parts().importGerber(path, name);
    }

    public ProjectStateDto.PartStateDto importExcellon(String path, String name) {
        FxThreadGuard.check("importExcellon");
        return delegate.parts().importExcellon(path, name);
    }

    /**
     * The guard label is the wrapper's name, deletePart, not the handle's method name delete, so
     * guard messages always name the facade method.
     */
    public void deletePart(String partId) { FxThreadGuard.check("deletePart"); delegate.parts().delete(partId); }

    public void pushPartModifier(String partId, PartModifierDto modifier) {
        FxThreadGuard.check("pushPartModifier");
        delegate.parts().pushModifier(partId, modifier);
    }

    /**
     * The index is forwarded unchecked; its valid range and what happens outside it are up to the
     * parts handle.
     */
    public void updatePartModifier(String partId, int index, PartModifierDto modifier) {
        FxThreadGuard.check("updatePartModifier");
        delegate.parts().updateModifier(partId, index, modifier);
    }

    /**
     * As with updatePartModifier, index bounds are not checked here.
     */
    public void removePartModifier(String partId, int index) {
        FxThreadGuard.check("removePartModifier");
        delegate.parts().removeModifier(partId, index);
    }

    /**
     * initialPathIds is handed over as the same list object, not copied here.
     */
    public PathGroupDto createPathGroup(String partId, String name, List<String> initialPathIds) {
        FxThreadGuard.check("createPathGroup");
        return delegate.pathGroups().create(partId, name, initialPathIds);
    }

    public void deletePathGroup(String partId, String pathGroupId) {
        FxThreadGuard.check("deletePathGroup");
        delegate.pathGroups().delete(partId, pathGroupId);
    }

    public void renamePathGroup(String partId, String pathGroupId, String name) {
        FxThreadGuard.check("renamePathGroup");
        delegate.pathGroups().rename(partId, pathGroupId, name);
    }

    /**
     * Path group calls take both the part id and the group id; this class does not check that the
     * group belongs to the part.
     */
    public void addPathToPathGroup(String partId, String pathGroupId, String pathId) {
        FxThreadGuard.check("addPathToPathGroup");
        delegate.pathGroups().addPath(partId, pathGroupId, pathId);
    }

    public void removePathFromPathGroup(String partId, String pathGroupId, String pathId) {
        FxThreadGuard.check("removePathFromPathGroup");
        delegate.pathGroups().removePath(partId, pathGroupId, pathId);
    }

    public void renamePath(String partId, String pathId, String name) {
        FxThreadGuard.check("renamePath");
        delegate.paths().rename(partId, pathId, name);
    }

    /**
     * setPathModifier, setPathModifiers and clearPathModifier go to three distinct paths-handle
     * methods; no conversion between the single and list forms happens here.
     */
    public void setPathModifier(String partId, String pathId, PathModifierDto modifier) {
        FxThreadGuard.check("setPathModifier");
        delegate.paths().setModifier(partId, pathId, modifier);
    }

    public void setPathModifiers(String partId, String pathId, List<PathModifierDto> modifiers) {
        FxThreadGuard.check("setPathModifiers");
        delegate.paths().setModifiers(partId, pathId, modifiers);
    }

    public void clearPathModifier(String partId, String pathId) {
        FxThreadGuard.check("clearPathModifier");
        delegate.paths().clearModifier(partId, pathId);
    }

    /**
     * Returns the operation DTO the operations handle builds from spec.
     */
    public OperationDto createOperation(OperationCreateDto spec) {
        FxThreadGuard.check("createOperation");
        return delegate.operations().create(spec);
    }

    /**
     * The whole batch costs one check and one createBatch call, not one per spec.
     */
    public List<OperationDto> createOperations(List<OperationCreateDto> specs) {
        FxThreadGuard.check("createOperations");
        return delegate.operations().createBatch(specs);
    }

    public OperationDto duplicateOperation(String operationId, String name) {
        FxThreadGuard.check("duplicateOperation");
        return delegate.operations().duplicate(operationId, name);
    }

    /**
     * order is forwarded as given; duplicate or missing ids are left to the operations handle.
     */
    public void reorderOperations(List<String> order) {
        FxThreadGuard.check("reorderOperations");
        delegate.operations().reorder(order);
    }

    public void reorderOperationsInGroup(String groupId, List<String> order) {
        FxThreadGuard.check("reorderOperationsInGroup");
        delegate.operations().reorderInGroup(groupId, order);
    }

    public void deleteOperation(String operationId) {
        FxThreadGuard.check("deleteOperation");
        delegate.operations().delete(operationId);
    }

    /**
     * The properties map goes through untyped and uncopied; key names and value types are
     * interpreted only by the delegate.
     */
    public void setOperationProperties(String operationId, Map<String, Object> properties) {
        FxThreadGuard.check("setOperationProperties");
        delegate.operations().setProperties(operationId, properties);
    }

    public void renameOperation(String operationId, String name) {
        FxThreadGuard.check("renameOperation");
        delegate.operations().rename(operationId, name);
    }

    public void setOperationEnabled(String operationId, boolean enabled) {
        FxThreadGuard.check("setOperationEnabled");
        delegate.operations().setEnabled(operationId, enabled);
    }

    public void setOperationToolPreset(String operationId, String toolPresetId) {
        FxThreadGuard.check("setOperationToolPreset");
        delegate.operations().setToolPreset(operationId, toolPresetId);
    }

    public void setOperationTabs(String operationId, TabsSpecDto tabs) {
        FxThreadGuard.check("setOperationTabs");
        delegate.operations().setTabs(operationId, tabs);
    }

    /**
     * chord is a boxed Double, so callers may pass null, and that null reaches the delegate
     * unchanged.
     */
    public void attachSurface(String operationId, String path, Double chord) {
        FxThreadGuard.check("attachSurface");
        delegate.operations().attachSurface(operationId, path, chord);
    }

    public void moveOperationToGroup(String operationId, String groupId) {
        FxThreadGuard.check("moveOperationToGroup");
        delegate.operations().moveToGroup(operationId, groupId);
    }

    public void setOperationTarget(String operationId, OperationTargetDto target) {
        FxThreadGuard.check("setOperationTarget");
        delegate.operations().setTarget(operationId, target);
    }

    public void setOperationEntryPoint(String operationId, Vec3 point) {
        FxThreadGuard.check("setOperationEntryPoint");
        delegate.operations().setEntryPoint(operationId, point);
    }

    public void setOperationEntryStrategy(String operationId, EntryStrategyDto strategy) {
        FxThreadGuard.check("setOperationEntryStrategy");
        delegate.operations().setEntryStrategy(operationId, strategy);
    }

    public void setOperationSelector(String operationId, PathSelectorDto selector) {
        FxThreadGuard.check("setOperationSelector");
        delegate.operations().setSelector(operationId, selector);
    }

    /**
     * Returns the delegate's new GroupDto directly; groups() and group(id) read groups through
     * state() instead.
     */
    public GroupDto createGroup(String name) { FxThreadGuard.check("createGroup"); return delegate.groups().create(name); }

    public void deleteGroup(String groupId) { FxThreadGuard.check("deleteGroup"); delegate.groups().delete(groupId); }

    public void renameGroup(String groupId, String name) { FxThreadGuard.check("renameGroup"); delegate.groups().rename(groupId, name); }

    public void setGroupProperties(String groupId, Map<String, Object> properties) {
        FxThreadGuard.check("setGroupProperties");
        delegate.groups().setProperties(groupId, properties);
    }

    // ---- undo ----

    public void undo() { FxThreadGuard.check("undo"); delegate.undo().undo(); }

    public void redo() { FxThreadGuard.check("redo"); delegate.undo().redo(); }

    /**
     * Unlike the cached reads near the top, this read of undo state runs the check, as do the
     * pool, path and toolpath queries below.
     */
    public UndoStateDto undoState() { FxThreadGuard.check("undoState"); return delegate.undo().state(); }

    // ---- other scoped handles ----

    public List<OperationTypeDto> operationTypes() {
        FxThreadGuard.check("operationTypes");
        return delegate.operations().listTypes();
    }

    /**
     * Region, tab positions and surface geometry each return the operations handle's Optional; an
     * empty result is passed back as is.
     */
    public Optional<PolygonSetDto> operationRegion(String operationId) {
        FxThreadGuard.check("operationRegion");
        return delegate.operations().region(operationId);
    }

    public Optional<TabPositionsDto> operationTabPositions(String operationId) {
        FxThreadGuard.check("operationTabPositions");
        return delegate.operations().tabPositions(operationId);
    }

    public Optional<SurfaceGeometryDto> surfaceGeometry(String operationId) {
        FxThreadGuard.check("surfaceGeometry");
        return delegate.operations().surfaceGeometry(operationId);
    }

    public List<ToolDto> tools() { FxThreadGuard.check("tools"); return delegate.pool().tools(); }

    public Optional<ToolDto> tool(String toolId) { FxThreadGuard.check("tool"); return delegate.pool().tool(toolId); }

    public List<ToolPresetDto> toolPresets() { FxThreadGuard.check("toolPresets"); return delegate.pool().toolPresets(); }

    public Optional<ToolPresetDto> toolPreset(String presetId) { FxThreadGuard.check("toolPreset"); return delegate.pool().toolPreset(presetId); }

    /**
     * The whole write DTO is forwarded to the pool handle in one call.
     */
    public void updateToolPreset(String presetId, ToolPresetWriteDto write) {
        FxThreadGuard.check("updateToolPreset");
        delegate.pool().updateToolPreset(presetId, write);
    }

    /**
     * The query is scoped to one part by partId, and the delegate's PathIdList is returned
     * untouched.
     */
    public PathIdList queryPaths(String partId, PathQueryDto query) {
        FxThreadGuard.check("queryPaths");
        return delegate.paths().query(partId, query);
    }

    public PathGeometryDto pathGeometry(String partId, String pathId) {
        FxThreadGuard.check("pathGeometry");
        return delegate.paths().geometry(partId, pathId);
    }

    /**
     * The delegate's map is returned as is, neither copied nor wrapped.
     */
    public Map<String, PathGeometryDto> allGeometry() { FxThreadGuard.check("allGeometry"); return delegate.paths().allGeometry(); }

    // ---- generation / export ----

    public ValidationReportDto validateToolpaths() {
        // Validation runs only when called; nothing here ties it to startToolpathJob.
        FxThreadGuard.check("validateToolpaths");
        return delegate.toolpaths().validate();
    }

    public void startToolpathJob() { FxThreadGuard.check("startToolpathJob"); delegate.toolpaths().startJob(); }

    public List<JobDto> toolpathJobs() { FxThreadGuard.check("toolpathJobs"); return delegate.toolpaths().jobs(); }

    /**
     * Returns a plain JobDto rather than an Optional; how an unknown id is handled is the toolpath
     * handle's concern.
     */
    public JobDto toolpathJob(String jobId) { FxThreadGuard.check("toolpathJob"); return delegate.toolpaths().job(jobId); }

    public void cancelToolpathJob(String jobId) { FxThreadGuard.check("cancelToolpathJob"); delegate.toolpaths().cancelJob(jobId); }

    public ToolpathStatusDto toolpathStatus() { FxThreadGuard.check("toolpathStatus"); return delegate.toolpaths().status(); }

    public ToolpathStatsDto toolpathStats() {
        FxThreadGuard.check("toolpathStats");
        return delegate.toolpaths().stats();
    }

    public ToolpathGeometryDto toolpathGeometry() {
        FxThreadGuard.check("toolpathGeometry");
        return delegate.toolpaths().geometry();
    }

    /**
     * resolutionMm is a boxed Double and bbox a String, both forwarded as given, so null for
     * either reaches the delegate.
     */
    public VoxelGridDto toolpathVoxels(Double resolutionMm, String bbox) {
        FxThreadGuard.check("toolpathVoxels");
        return delegate.toolpaths().voxels(resolutionMm, bbox);
    }

    public PolygonSetDto overcutRegions() {
        FxThreadGuard.check("overcutRegions");
        return delegate.toolpaths().overcutRegions();
    }

    /**
     * Both gcode overloads pass the same label, exportGcode, so the guard cannot tell them apart;
     * this one sends no request.
     */
    public String exportGcode() { FxThreadGuard.check("exportGcode"); return delegate.export().gcode(); }

    public String exportGcode(GcodeExportRequest request) {
        FxThreadGuard.check("exportGcode");
        return delegate.export().gcode(request);
    }

    /**
     * Same pairing as exportGcode: both svg overloads share the exportSvg label.
     */
    public String exportSvg() { FxThreadGuard.check("exportSvg"); return delegate.export().svg(); }

    public String exportSvg(SvgExportRequest request) {
        FxThreadGuard.check("exportSvg");
        return delegate.export().svg(request);
    }
}
