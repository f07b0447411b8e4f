/*
 * A scrollable panel that hosts one shared PropertyGrid and fills it with the form matching the
 * current selection. Operations, groups, tools, parts and paths each get their own form, section
 * headers leave the grid empty, and anything else, including null, falls through to the project
 * form. Setters only store callbacks in fields, and each rebuild copies the current field values
 * into a fresh hooks record for the chosen form, so a callback set after a render takes effect at
 * the next rebuild. The refresh methods compare the shown DTO with fresh data and re-select only
 * when the copy differs.
 */
package ca.lanrazo.application.view.property;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.OperationTypeDto;
import ca.lanrazo.api.dto.PartDto;
import ca.lanrazo.api.dto.PartModifierDto;
import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathModifierDto;
import ca.lanrazo.api.dto.geometry.PathSelectorDto;
import ca.lanrazo.api.dto.geometry.TabsSpecDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.library.MachineDto;
import ca.lanrazo.api.dto.library.OptimizationConfigDto;
import ca.lanrazo.api.dto.library.ToolDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.LongConsumer;
import java.util.function.ObjIntConsumer;
import java.util.function.Supplier;

import javafx.scene.control.ScrollPane;
import javafx.stage.Window;

/**
 * Property Sheet panel — a slim host for the single-grid form
 * components in {@code view.property}. Each kind of selection has its
 * own form (operation, group, tool, part, path, project);
 * PropertySheet only routes the selection and forwards user-callback
 * setters.
 */
public class PropertySheet extends ScrollPane {

    /**
     * All six forms write into this one grid. rebuildProperties resets it before each render, so
     * rows from the previous selection never stay behind the new ones.
     */
    private final PropertyGrid grid = new PropertyGrid();
    /**
     * The runtime type of this value alone picks the form in rebuildProperties. A null or
     * unrecognised value is treated as the project selection.
     */
    private Object selectedItem;

    // ---- forms ----
    private final ProjectPropertiesForm projectForm = new ProjectPropertiesForm(grid);
    private final ToolPropertiesForm toolForm = new ToolPropertiesForm(grid);
    /**
     * The part form gets a method reference rather than a window, so owner() is evaluated each
     * time the form asks for it and sees a parent window or scene attached after construction.
     */
    private final PartPropertiesForm partForm = new PartPropertiesForm(grid, this::owner);
    private final PathPropertiesForm pathForm = new PathPropertiesForm(grid);
    private final OperationPropertiesForm operationForm = new OperationPropertiesForm(grid);
    private final GroupPropertiesForm groupForm = new GroupPropertiesForm(grid);

    // ---- operation callbacks ----
    private Supplier<List<OperationTypeDto>> operationTypesSupplier;
    /**
     * This callback is handed to both the operation hooks and the group hooks, so one consumer
     * receives property updates from both forms.
     */
    private BiConsumer<String, Map<String, Object>> onUpdateOperationProperties;
    private BiConsumer<String, TabsSpecDto> onSetOperationTabs;
    /**
     * Stored like the other callbacks but typed as the nested TabPlacement interface, so the form
     * can pass an operation id together with tab width and height.
     */
    private TabPlacement onPickTabs;
    private BiConsumer<String, EntryStrategyDto> onSetOpEntryStrategy;
    private BiConsumer<String, String> onChangeOperationPreset;
    private BiConsumer<String, String> onRenameOperation;
    private BiConsumer<String, Boolean> onSetOperationEnabled;
    private BiConsumer<String, PathSelectorDto> onSetOperationSelector;
    private Consumer<String> onPickEntryPoint;
    private Consumer<String> onPickIslands;
    private Consumer<String> onPickEdge;
    private Function<String, String> presetNameResolver;
    private Function<String, String> pathNameResolver;

    // ---- group callbacks ----
    private Consumer<GroupDto> onChangeGroupPreset;
    private BiConsumer<String, Map<String, Object>> onSetGroupProperties;
    private Function<String, String> groupNameResolver;

    // ---- path callbacks ----
    private BiConsumer<String, Integer> onPickCorners;
    private BiConsumer<String, List<PathModifierDto>> onSetPathModifiers;

    // ---- part callbacks ----
    private BiConsumer<String, PartModifierDto> onPushPartModifier;
    /**
     * Uses the nested PartModifierUpdate interface because the update needs three arguments (part
     * id, index, replacement), which no java.util.function type takes.
     */
    private PartModifierUpdate onUpdatePartModifier;
    /**
     * Receives the part id and the index of the modifier to remove.
     */
    private ObjIntConsumer<String> onRemovePartModifier;

    // ---- project callbacks ----
    private Supplier<ProjectDto> projectSupplier;
    private Supplier<List<MachineDto>> machinesSupplier;
    private Supplier<Collection<String>> materialSupplier;
    private Consumer<Vec3> onSetStock;
    private Consumer<String> onSetMachine;
    private Consumer<String> onSetMaterial;
    private DoubleConsumer onSetSafeZ;
    private DoubleConsumer onSetClearance;
    private Consumer<String> onSetNotes;
    private Consumer<String> onSetName;
    private Consumer<String> onSetStockColor;
    private Consumer<String> onSetExecutionStrategy;
    private Consumer<Boolean> onSetAutoGenerateToolpaths;
    private LongConsumer onSetGenerationDebounceMs;
    private Consumer<OptimizationConfigDto> onSetOptimization;

    private Runnable onPathModified;
    /**
     * When set, owner() returns this window in place of the scene's window.
     */
    private Window parentWindow;

    /**
     * The form uses this callback to hand over the part id, the modifier's index and the
     * replacement modifier.
     */
    @FunctionalInterface
    public interface PartModifierUpdate {
        void apply(String partId, int index, PartModifierDto updated);
    }

    /**
     * Fit-to-width makes the grid follow the viewport width, so the panel scrolls only vertically.
     */
    public PropertySheet() {
        setContent(grid.pane());
        setFitToWidth(true);
    }

    /**
     * Same as selecting with no parent; the rebuild happens immediately.
     */
    public void setSelectedItem(Object item) {
        setSelectedItem(item, null);
    }

    /**
     * Stores only the item and rebuilds unconditionally, even when the same item is selected
     * again.
     */
    public void setSelectedItem(Object item, Object parent) {
        this.selectedItem = item;
        rebuildProperties();
    }

    /**
     * Re-renders the current selection as is, which makes suppliers and resolvers be queried again
     * by the form.
     */
    public void refresh() {
        rebuildProperties();
    }

    /**
     * Re-render only when the currently-selected operation has actually
     * changed in this DTO list. Falls back to a no-op when the selection
     * is something else (project, group, tool, …).
     */
    public void refreshSelectedOperation(List<OperationDto> operations) {
        // The pattern binding both checks the type and captures the shown DTO. When the selection
        // is not an operation, or the list is null, the method returns without touching the grid.
        if (!(selectedItem instanceof OperationDto shown) || operations == null) return;
        for (OperationDto op : operations) {
            // Matching is by id, so an updated copy of the shown operation is found even though it
            // is a different object.
            if (op.id().equals(shown.id())) {
                // Re-rendering only on inequality keeps the existing widgets when nothing changed.
                // For example, a renamed operation with the same id differs by equals and is
                // re-selected, while an identical copy leaves the grid untouched. If no id
                // matches, the old operation stays shown.
                if (!op.equals(shown)) setSelectedItem(op);
                return;
            }
        }
    }

    /** Re-show the shown part or path from the given parts, when its copy there differs. */
    public void refreshSelectedPart(List<? extends ProjectStateDto.PartStateDto> parts) {
        // Each part is checked before its paths, and the first id match ends the walk. When the
        // selection is neither a part nor a path, every entry is visited without effect.
        for (ProjectStateDto.PartStateDto state : parts) {
            if (selectedItem instanceof PartDto shown && state.part().id().equals(shown.id())) {
                // Re-selecting with the fresh copy stores it, so later comparisons are made
                // against the newest part.
                if (!state.part().equals(shown)) setSelectedItem(state.part());
                return;
            }
            for (PathDto path : state.paths()) {
                if (selectedItem instanceof PathDto shown && path.id().equals(shown.id())) {
                    if (!path.equals(shown)) setSelectedItem(path);
                    return;
                }
            }
        }
    }

    /** Re-render the project view in place when it is the one shown. */
    public void refreshProjectView() {
        // Rebuilds only when the project form is the one on screen, so project changes don't
        // re-render an operation or part the user is editing.
        if (showsProjectSetup()) rebuildProperties();
    }

    /**
     * This repeats the conditions of rebuildProperties in negated form, so it is true exactly when
     * that method would reach its project branch. Both must change together when a form type is
     * added.
     */
    private boolean showsProjectSetup() {
        return !(selectedItem instanceof OperationDto)
                && !(selectedItem instanceof GroupDto)
                && !(selectedItem instanceof ToolDto)
                && !(selectedItem instanceof PartDto)
                && !(selectedItem instanceof PathDto)
                && !PropertySelection.isSectionHeader(selectedItem);
    }

    /**
     * Re-renders the form for the currently-selected item against a
     * fresh widget tree. Each kind of selection has its own form
     * component; PropertySheet only does the routing.
     */
    private void rebuildProperties() {
        // The reset must come first, because each form only appends rows.
        grid.reset();
        // The DTO checks come before the section-header test, so a DTO is always routed to its
        // form.
        if (selectedItem instanceof OperationDto op) {
            operationForm.render(op, operationHooks());
        } else if (selectedItem instanceof GroupDto group) {
            groupForm.render(group, groupHooks());
        } else if (selectedItem instanceof ToolDto tool) {
            toolForm.render(tool);
        } else if (selectedItem instanceof PartDto part) {
            partForm.render(part, partHooks());
        } else if (selectedItem instanceof PathDto path) {
            pathForm.render(path, pathHooks());
        } else if (PropertySelection.isSectionHeader(selectedItem)) {
            // Section headers get no properties; the grid stays empty.
        } else {
            // This is reached for null as well, so an empty selection shows the project setup.
            projectForm.render(projectHooks());
        }
    }

    /**
     * A new hooks record is built on every render, so callbacks that were never set are passed on
     * as null and the form receives whatever the fields hold at this moment.
     */
    private OperationPropertiesForm.OperationHooks operationHooks() {
        return new OperationPropertiesForm.OperationHooks(
                operationTypesSupplier,
                onUpdateOperationProperties,
                onSetOperationTabs,
                onPickTabs,
                onSetOpEntryStrategy,
                onChangeOperationPreset,
                onRenameOperation,
                onSetOperationEnabled,
                onSetOperationSelector,
                onPickEntryPoint,
                onPickIslands,
                onPickEdge,
                presetNameResolver, pathNameResolver);
    }

    /**
     * Group hooks also carry the operation-properties callback shared with the operation form.
     */
    private GroupPropertiesForm.GroupHooks groupHooks() {
        return new GroupPropertiesForm.GroupHooks(
                groupNameResolver, onChangeGroupPreset,
                onSetGroupProperties, onUpdateOperationProperties);
    }

    /**
     * Holds the push, update and remove callbacks for part modifiers, in that order.
     */
    private PartPropertiesForm.PartHooks partHooks() {
        return new PartPropertiesForm.PartHooks(
                onPushPartModifier, onUpdatePartModifier, onRemovePartModifier);
    }

    private PathPropertiesForm.PathHooks pathHooks() {
        return new PathPropertiesForm.PathHooks(onPickCorners, onSetPathModifiers);
    }

    private ProjectPropertiesForm.ProjectHooks projectHooks() {
        return new ProjectPropertiesForm.ProjectHooks(
                projectSupplier, machinesSupplier, materialSupplier,
                onSetStock, onSetMachine, onSetMaterial,
                onSetSafeZ, onSetClearance, onSetNotes, onSetName, onSetStockColor,
                onSetExecutionStrategy, onSetAutoGenerateToolpaths, onSetGenerationDebounceMs,
                onSetOptimization);
    }

    /** Build the project Optimisation section's new config. */
    public static OptimizationConfigDto buildOptimization(OptimizationConfigDto base,
            boolean redundant, boolean crossOp,
            boolean collinear, String collinearTol,
            boolean arcFit, String arcXy, String arcZ,
            String arcLen, String arcAngle,
            boolean feedRate, String voxel, boolean autoVoxel) {
        // Pure delegation: the numeric settings arrive as raw text and are passed to
        // PropertyFormats along with the base config.
        return PropertyFormats.buildOptimization(base, redundant, crossOp,
                collinear, collinearTol,
                arcFit, arcXy, arcZ,
                arcLen, arcAngle,
                feedRate, voxel, autoVoxel);
    }

    /**
     * An explicit parent window wins. Otherwise the scene's window is used, and the result is null
     * while the panel is not yet in a scene.
     */
    private Window owner() {
        if (parentWindow != null) return parentWindow;
        return getScene() == null ? null : getScene().getWindow();
    }

    // ----- operation callbacks -----

    public void setOperationTypesSupplier(Supplier<List<OperationTypeDto>> supplier) {
        this.operationTypesSupplier = supplier;
    }

    /**
     * The same consumer reaches the group form too, through groupHooks.
     */
    public void setOnUpdateOperationProperties(BiConsumer<String, Map<String, Object>> onUpdate) {
        this.onUpdateOperationProperties = onUpdate;
    }

    public void setOnSetOperationTabs(BiConsumer<String, TabsSpecDto> onSetTabs) {
        this.onSetOperationTabs = onSetTabs;
    }

    /**
     * The consumer receives an operation id and the tab width and height.
     */
    public void setOnPickTabs(TabPlacement onPickTabs) {
        this.onPickTabs = onPickTabs;
    }

    public void setOnSetOpEntryStrategy(BiConsumer<String, EntryStrategyDto> onSetOpEntryStrategy) {
        this.onSetOpEntryStrategy = onSetOpEntryStrategy;
    }

    public void setOnChangeOperationPreset(BiConsumer<String, String> onChangePreset) {
        this.onChangeOperationPreset = onChangePreset;
    }

    public void setOnChangeGroupPreset(Consumer<GroupDto> onChangePreset) {
        this.onChangeGroupPreset = onChangePreset;
    }

    public void setOnSetGroupProperties(BiConsumer<String, Map<String, Object>> onSetGroupProperties) {
        this.onSetGroupProperties = onSetGroupProperties;
    }

    public void setOnRenameOperation(BiConsumer<String, String> onRename) {
        this.onRenameOperation = onRename;
    }

    public void setOnSetOperationEnabled(BiConsumer<String, Boolean> onSetEnabled) {
        this.onSetOperationEnabled = onSetEnabled;
    }

    public void setOnSetOperationSelector(BiConsumer<String, PathSelectorDto> onSetSelector) {
        this.onSetOperationSelector = onSetSelector;
    }

    public void setOnPickEntryPoint(Consumer<String> onPickEntryPoint) {
        this.onPickEntryPoint = onPickEntryPoint;
    }

    public void setOnPickIslands(Consumer<String> onPickIslands) {
        this.onPickIslands = onPickIslands;
    }

    public void setOnPickEdge(Consumer<String> onPickEdge) {
        this.onPickEdge = onPickEdge;
    }

    /**
     * The consumer receives a path id and an integer from the path form.
     */
    public void setOnPickCorners(BiConsumer<String, Integer> onPickCorners) {
        this.onPickCorners = onPickCorners;
    }

    public void setPresetNameResolver(Function<String, String> resolver) {
        this.presetNameResolver = resolver;
    }

    public void setPathNameResolver(Function<String, String> resolver) {
        this.pathNameResolver = resolver;
    }

    public void setGroupNameResolver(Function<String, String> resolver) {
        this.groupNameResolver = resolver;
    }

    public void setOnPathModified(Runnable onPathModified) {
        this.onPathModified = onPathModified;
    }

    /**
     * Read lazily through owner(), so it may be set after construction and still reach the part
     * form.
     */
    public void setParentWindow(Window parentWindow) {
        this.parentWindow = parentWindow;
    }

    // ----- project callbacks -----

    public void setMaterialSupplier(Supplier<Collection<String>> materialSupplier) {
        this.materialSupplier = materialSupplier;
    }

    public void setProjectSupplier(Supplier<ProjectDto> projectSupplier) {
        this.projectSupplier = projectSupplier;
    }

    public void setMachinesSupplier(Supplier<List<MachineDto>> machinesSupplier) {
        this.machinesSupplier = machinesSupplier;
    }

    public void setOnSetStock(Consumer<Vec3> onSetStock) {
        this.onSetStock = onSetStock;
    }

    public void setOnSetMachine(Consumer<String> onSetMachine) {
        this.onSetMachine = onSetMachine;
    }

    public void setOnSetMaterial(Consumer<String> onSetMaterial) {
        this.onSetMaterial = onSetMaterial;
    }

    public void setOnSetSafeZ(DoubleConsumer onSetSafeZ) {
        this.onSetSafeZ = onSetSafeZ;
    }

    public void setOnSetClearance(DoubleConsumer onSetClearance) {
        this.onSetClearance = onSetClearance;
    }

    public void setOnSetNotes(Consumer<String> onSetNotes) {
        this.onSetNotes = onSetNotes;
    }

    public void setOnSetName(Consumer<String> onSetName) {
        this.onSetName = onSetName;
    }

    public void setOnSetStockColor(Consumer<String> onSetStockColor) {
        this.onSetStockColor = onSetStockColor;
    }

    public void setOnSetExecutionStrategy(Consumer<String> onSetExecutionStrategy) {
        this.onSetExecutionStrategy = onSetExecutionStrategy;
    }

    public void setOnSetAutoGenerateToolpaths(Consumer<Boolean> onSetAutoGenerateToolpaths) {
        this.onSetAutoGenerateToolpaths = onSetAutoGenerateToolpaths;
    }

    public void setOnSetGenerationDebounceMs(LongConsumer onSetGenerationDebounceMs) {
        this.onSetGenerationDebounceMs = onSetGenerationDebounceMs;
    }

    public void setOnSetOptimization(Consumer<OptimizationConfigDto> onSetOptimization) {
        this.onSetOptimization = onSetOptimization;
    }

    // ----- part callbacks -----

    public void setOnPushPartModifier(BiConsumer<String, PartModifierDto> onPushPartModifier) {
        this.onPushPartModifier = onPushPartModifier;
    }

    public void setOnUpdatePartModifier(PartModifierUpdate onUpdatePartModifier) {
        this.onUpdatePartModifier = onUpdatePartModifier;
    }

    /**
     * Receives the part id and the index of the modifier to remove.
     */
    public void setOnRemovePartModifier(ObjIntConsumer<String> onRemovePartModifier) {
        this.onRemovePartModifier = onRemovePartModifier;
    }

    // ----- path callbacks -----

    public void setOnSetPathModifiers(BiConsumer<String, List<PathModifierDto>> onSetPathModifiers) {
        this.onSetPathModifiers = onSetPathModifiers;
    }

    /**
     * Callback for tab placement: it receives the operation id and the tab width and height chosen
     * in the operation form.
     */
    @FunctionalInterface
    public interface TabPlacement {
        void place(String opId, double width, double height);
    }
}
