/*
 * Builds the property sheet shown for the selected project entity and connects each of its edit
 * callbacks to session-side controllers, so that edits made in the sheet reach the current project
 * handle. The callbacks look up the current handle from the project service when they fire, not
 * when they are registered, and do nothing when no session is open. Project-setup and
 * group-property writes are queued on the handle's background worker. onCanvasSessionChanged must
 * be called on each session change: it moves the project and parts listeners to the new handle and
 * reloads the operation-type cache that feeds both the sheet and the tool-preset dialog. The
 * keyboard-shortcut methods open dialogs and send the result through the same modifier controller
 * that the sheet uses.
 */
package ca.lanrazo.application.window;

import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.OperationTypeDto;
import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.ProjectStateDto.PartStateDto;
import ca.lanrazo.api.dto.geometry.PathModifierDto;
import ca.lanrazo.application.controller.MainController;
import ca.lanrazo.application.controller.ProjectLookups;
import ca.lanrazo.application.controller.ProjectSetupController;
import ca.lanrazo.application.controller.SelectionManager;
import ca.lanrazo.application.controller.library.ProjectPresetController;
import ca.lanrazo.application.controller.library.ProjectPresetUsage;
import ca.lanrazo.application.controller.property.HandleOperationEditor;
import ca.lanrazo.application.controller.property.PartPathModifierController;
import ca.lanrazo.application.controller.property.PropertySheetController;
import ca.lanrazo.application.session.ProjectHandle;
import ca.lanrazo.application.util.DialogHelper;
import ca.lanrazo.application.view.canvas.DrawingCanvas;
import ca.lanrazo.application.view.dialog.DogboneDialog;
import ca.lanrazo.application.view.dialog.ProjectPresetsDialog;
import ca.lanrazo.application.view.dialog.ToolPresetSelectionDialog;
import ca.lanrazo.application.view.dialog.TransformDialog;
import ca.lanrazo.application.view.property.PropertySheet;
import ca.lanrazo.application.view.tree.ProjectTreeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The right-hand property editor: the {@link PropertySheet} bound to the tree
 * selection, plus all of its callback wiring.
 *
 * <p>The selected-entity lookup is delegated to
 * {@link ProjectLookups#selectedEntity}, and the preset usage data for the
 * tool-preset picker to {@link ProjectPresetUsage}, so this file holds only the
 * GUI plumbing.</p>
 */
public final class PropertyEditorPane {

    /**
     * Used only to report a failed operation-type refresh, at debug level.
     */
    private static final Logger log = LoggerFactory.getLogger(PropertyEditorPane.class);

    private final MainController controller;
    private final Stage stage;
    private final DrawingCanvasPane canvasPane;

    /**
     * The single sheet instance, returned by both node() and propertySheet().
     */
    private final PropertySheet propertySheet = new PropertySheet();

    /** Routes the sheet's operation callbacks through the session. */
    private final PropertySheetController propertySheetController;
    /** Routes the sheet's part/path modifier callbacks through the session. */
    private PartPathModifierController modifierController;

    /**
     * Volatile because refreshOperationTypesCache writes it on the background worker, while the
     * sheet's supplier and compatibleMachinesFor read it on the UI thread. The list is only ever
     * replaced whole. It starts empty and is reset to empty when the session closes.
     */
    private volatile List<OperationTypeDto> cachedOperationTypes = List.of();

    /**
     * The handle that currently holds projectDtoListener and partsListener, or null. It is kept so
     * that both listeners can be removed before another handle is bound.
     */
    private ProjectHandle boundProjectHandle;
    /**
     * Created on the first bind and then reused, so the exact same instance can later be removed
     * from the old handle.
     */
    private ChangeListener<ProjectDto> projectDtoListener;
    /** Re-shows a shown part or path from the new parts, whichever edit changed them. */
    private final ListChangeListener<PartStateDto> partsListener =
            change -> propertySheet.refreshSelectedPart(change.getList());

    public PropertyEditorPane(MainController controller, Stage stage,
                              DrawingCanvasPane canvasPane) {
        this.controller = controller;
        this.stage = stage;
        this.canvasPane = canvasPane;

        propertySheet.setMinHeight(200);
        propertySheet.setPrefHeight(250);
        propertySheet.setParentWindow(stage);
        // The lambda reads the field on each call, so the sheet sees every later cache refresh
        // without being given a new supplier.
        propertySheet.setOperationTypesSupplier(() -> cachedOperationTypes);

        // HandleOperationEditor gets a supplier instead of a handle, so each edit goes to
        // whichever session is current at the moment of the edit.
        propertySheetController =
                new PropertySheetController(new HandleOperationEditor(
                        () -> controller.getProjectService().currentHandle()));

        // modifierController is assigned inside the first of these calls; until then the
        // keyboard-shortcut methods see null and return early.
        wirePropertySheetOperationCallbacks();
        wirePropertySheetPickCallbacks();
        wirePropertySheetResolvers();
        wirePropertySheetSetupCallbacks();
        wirePropertySheetPresetCallbacks();
    }

    // ==================== Public API ====================

    public PropertySheet node() {
        return propertySheet;
    }

    public PropertySheet propertySheet() {
        return propertySheet;
    }

    // ==================== Callback wiring ====================

    private void wirePropertySheetOperationCallbacks() {
        // Operation edits in the sheet are forwarded unchanged to propertySheetController.
        propertySheet.setOnUpdateOperationProperties(
                propertySheetController::updateOperationProperties);
        propertySheet.setOnSetOperationTabs(propertySheetController::setOperationTabs);
        propertySheet.setOnSetOpEntryStrategy(
                propertySheetController::setOperationEntryStrategy);
        propertySheet.setOnRenameOperation(propertySheetController::renameOperation);
        propertySheet.setOnSetOperationEnabled(
                propertySheetController::setOperationEnabled);
        propertySheet.setOnSetOperationSelector(
                propertySheetController::setOperationSelector);

        // This is the only place modifierController is assigned. Like the operation editor, it
        // resolves the current handle lazily.
        modifierController = new PartPathModifierController(
                () -> controller.getProjectService().currentHandle());
        // After each applied modifier change, the sheet is refreshed first, then the operations'
        // paths, then the canvas.
        modifierController.setOnApplied(() -> {
            propertySheet.refresh();
            controller.operationActions().refreshOperationPaths();
            canvasPane.refreshCanvas();
        });

        propertySheet.setOnPushPartModifier(modifierController::pushPartModifier);
        propertySheet.setOnUpdatePartModifier(modifierController::updatePartModifier);
        propertySheet.setOnRemovePartModifier(modifierController::removePartModifier);
        propertySheet.setOnSetPathModifiers(modifierController::setPathModifiers);
    }

    private void wirePropertySheetPickCallbacks() {
        // The canvas is fetched once here, so each pick button is bound to this canvas instance
        // and switches it into the matching selection mode.
        DrawingCanvas canvas = canvasPane.canvas();
        propertySheet.setOnPickEntryPoint(canvas::enterEntryPointSelectionMode);
        propertySheet.setOnPickIslands(canvas::enterIslandSelectionMode);
        propertySheet.setOnPickEdge(canvas::enterEdgeSelectionMode);
        propertySheet.setOnPickCorners(canvas::enterCornerSelectionMode);
        propertySheet.setOnPickTabs(canvas::enterTabSelectionMode);
    }

    private void wirePropertySheetResolvers() {
        // Looks the preset id up in the session's pool presets; returns null when no session is
        // open.
        propertySheet.setPresetNameResolver(presetId -> {
            ProjectHandle h = controller.getProjectService().currentHandle();
            return h == null ? null
                    : ProjectLookups.presetName(h.poolPresets(), presetId);
        });
        // Returns null when no session is open or the path is not found. Otherwise the name comes
        // from ProjectTreeView.pathDisplayName, given the path and its index, so the sheet labels
        // a path the same way the tree does.
        propertySheet.setPathNameResolver(pathId -> {
            ProjectHandle h = controller.getProjectService().currentHandle();
            if (h == null) {
                return null;
            }
            ProjectLookups.PathLocation loc =
                    ProjectLookups.findPath(h.parts(), pathId);
            return loc == null ? null
                    : ProjectTreeView.pathDisplayName(loc.path(), loc.index());
        });
        // An empty group name is reported to the sheet as no name (null).
        propertySheet.setGroupNameResolver(groupId -> {
            // Relies on currentGroupName returning a non-null string, since isEmpty is called on
            // the result directly.
            String name = currentGroupName(groupId);
            return name.isEmpty() ? null : name;
        });
        // Collecting into a TreeSet sorts and de-duplicates the names by natural String order. For
        // example, [oak, MDF, oak] becomes [MDF, oak], because uppercase letters sort before
        // lowercase.
        propertySheet.setMaterialSupplier(() -> controller.getToolService()
                .materialNames().stream()
                .collect(Collectors.toCollection(TreeSet::new)));
        // Returns null when no session is open.
        propertySheet.setProjectSupplier(() -> {
            ProjectHandle handle = controller.getProjectService().currentHandle();
            return handle == null ? null : handle.projectDto();
        });
        // Asks the setup controller again each time the sheet calls the supplier, so the list is
        // never cached here.
        propertySheet.setMachinesSupplier(() ->
                controller.getSetupController().machines());
    }

    private void wirePropertySheetSetupCallbacks() {
        // Every setup field goes through applyProjectSetup, so the change runs on the background
        // worker and is dropped when no session is open. The stock value is passed as its three
        // components x, y and z.
        propertySheet.setOnSetStock(stock -> applyProjectSetup(setup ->
                setup.setStock(stock.x(), stock.y(), stock.z())));
        propertySheet.setOnSetMachine(machineId -> applyProjectSetup(setup ->
                setup.setMachine(machineId)));
        propertySheet.setOnSetMaterial(material -> applyProjectSetup(setup ->
                setup.setMaterial(material)));
        propertySheet.setOnSetSafeZ(safeZ -> applyProjectSetup(setup ->
                setup.setSafeZ(safeZ)));
        propertySheet.setOnSetClearance(clearance -> applyProjectSetup(setup ->
                setup.setClearance(clearance)));
        propertySheet.setOnSetNotes(notes -> applyProjectSetup(setup ->
                setup.setNotes(notes)));
        propertySheet.setOnSetName(name -> applyProjectSetup(setup ->
                setup.setName(name)));
        propertySheet.setOnSetStockColor(color -> applyProjectSetup(setup ->
                setup.setStockColor(color)));
        propertySheet.setOnSetExecutionStrategy(strategy -> applyProjectSetup(setup ->
                setup.setExecutionStrategy(strategy)));
        propertySheet.setOnSetAutoGenerateToolpaths(auto -> applyProjectSetup(setup ->
                setup.setAutoGenerateToolpaths(auto)));
        propertySheet.setOnSetGenerationDebounceMs(ms -> applyProjectSetup(setup ->
                setup.setGenerationDebounceMs(ms)));
        propertySheet.setOnSetOptimization(opt -> applyProjectSetup(setup ->
                setup.setOptimization(opt)));
        // Unlike a modifier change, a path modification refreshes only the operation paths and the
        // canvas, not the sheet itself.
        propertySheet.setOnPathModified(() -> {
            controller.operationActions().refreshOperationPaths();
            canvasPane.refreshCanvas();
        });
    }

    private void wirePropertySheetPresetCallbacks() {
        // An empty Optional, from a cancelled dialog or a missing session, leaves the operation's
        // preset unchanged.
        propertySheet.setOnChangeOperationPreset((operationId, operationType) ->
                pickToolPreset(operationType).ifPresent(presetId ->
                        propertySheetController
                                .setOperationToolPreset(operationId, presetId)));
        // The operation controller is given the same picker, so presets chosen from elsewhere see
        // the same dialog and filters.
        controller.getOperationController()
                .setPresetChooser(this::pickToolPreset);
        propertySheet.setOnChangeGroupPreset(group -> {
            ProjectHandle handle = controller.getProjectService().currentHandle();
            if (handle == null) {
                return;
            }
            // nonGroupChildIds is given the group's child ids together with the ids of every group
            // in the session. Its result drives two things: the first operation type found among
            // those ids filters the dialog, and each id in the list receives the chosen preset.
            List<String> childOps = ProjectLookups.nonGroupChildIds(
                    group.childIds(), ProjectLookups.groupIds(handle.groups()));
            String opType = ProjectLookups.firstOperationType(
                    handle.operations(), childOps);
            // Each child gets its own setOperationToolPreset call, in list order. Cancelling the
            // dialog changes nothing.
            pickToolPreset(opType).ifPresent(presetId -> {
                for (String childId : childOps) {
                    propertySheetController.setOperationToolPreset(childId, presetId);
                }
            });
        });
        propertySheet.setOnSetGroupProperties((groupId, properties) -> {
            ProjectHandle handle = controller.getProjectService().currentHandle();
            if (handle == null) {
                return;
            }
            // The write runs on the background worker through handle.project(); nothing in this
            // callback refreshes the sheet.
            handle.runOnBackground(() ->
                    handle.project().setGroupProperties(groupId, properties));
        });
    }

    /**
     * Runs a project-setup change against the {@link ProjectSetupController} on
     * the current session's background worker; does nothing without a session.
     */
    private void applyProjectSetup(Consumer<ProjectSetupController> mutation) {
        // The handle is resolved when the change fires, so a setup callback registered at
        // construction always targets the session open at that moment.
        ProjectHandle handle = controller.getProjectService().currentHandle();
        if (handle == null) {
            return;
        }
        // The setup controller is fetched inside the background task, just before the mutation is
        // applied to it.
        handle.runOnBackground(() -> mutation.accept(controller.getSetupController()));
    }

    // ==================== Keyboard-shortcut operations ====================

    /** Prompts for a dogbone modifier and appends it to each selected path. */
    public void applyDogboneToSelection() {
        SelectionManager sm = controller.getSelectionManager();
        // The selection is captured before the dialog opens, and that captured set is used once
        // the dialog closes.
        Set<String> pathIds = sm.getSelectedPathIds();
        // A null modifierController means callback wiring has not run yet, so there is nothing to
        // apply through.
        if (pathIds.isEmpty() || modifierController == null) {
            return;
        }
        // Each selected path is updated only when the dialog returns a modifier; cancelling does
        // nothing.
        new DogboneDialog(stage, null).showAndWait().ifPresent(modifier -> {
            pathIds.forEach(id -> {
                // Copies the current layers and appends the new modifier after them, then replaces
                // the whole list. For example, a path with layers [A, B] is set to [A, B,
                // dogbone].
                List<PathModifierDto> updated =
                        new ArrayList<>(pathLayersOf(id));
                updated.add(modifier);
                modifierController.setPathModifiers(id, updated);
            });
        });
    }

    /** Prompts for a part transform and applies it to the selected part. */
    public void applyTransformToSelectedPart() {
        SelectionManager sm = controller.getSelectionManager();
        String partId = sm.getSelectedPartId();
        ProjectHandle handle = controller.getProjectService().currentHandle();
        // Returns without opening the dialog when no part is selected, no session is open or
        // wiring has not run.
        if (partId == null || handle == null || modifierController == null) {
            return;
        }
        // The transform is pushed as a new modifier on the part that was selected before the
        // dialog opened.
        new TransformDialog(stage, null).showAndWait().ifPresent(transform ->
                modifierController.pushPartModifier(partId, transform));
    }

    private List<PathModifierDto> pathLayersOf(String pathId) {
        ProjectHandle handle = controller.getProjectService().currentHandle();
        // Passes null parts when no session is open, leaving that case to
        // ProjectLookups.pathLayers.
        return ProjectLookups.pathLayers(handle == null ? null : handle.parts(), pathId);
    }

    // ==================== Lifecycle / sync ====================

    /** Show (or clear) the given entity in the sheet. */
    public void setSelectedItem(Object item) {
        propertySheet.setSelectedItem(item);
    }

    public void refresh() {
        propertySheet.refresh();
    }

    /** Push the currently-selected entity into the sheet. */
    public void showSelectedEntity() {
        // The entity is resolved from the current selection at call time.
        propertySheet.setSelectedItem(
                resolveSelectedEntity(controller.getSelectionManager()));
    }

    private Object resolveSelectedEntity(SelectionManager sm) {
        ProjectHandle handle = controller.getProjectService().currentHandle();
        // Returning null with no session makes the sheet show nothing.
        if (handle == null) {
            return null;
        }
        // All three selected ids are passed, and ProjectLookups.selectedEntity decides which of
        // them is shown.
        return ProjectLookups.selectedEntity(handle.parts(), handle.operations(),
                handle.groups(), sm.getSelectedPartId(), sm.getSelectedOperationId(),
                sm.getSelectedGroupId());
    }

    /**
     * Refreshes the shown operation from the given list. Skipped while a field
     * inside the sheet owns keyboard focus so a mid-edit binding is never torn down.
     */
    public void refreshShownOperation(ObservableList<OperationDto> operations) {
        // A missing stage, scene or focus owner lets the refresh go ahead.
        Scene scene = stage != null ? stage.getScene() : null;
        Node focusOwner = scene != null ? scene.getFocusOwner() : null;
        // Skipped when focus is inside the sheet, but not on a button: a Pick... button keeps it.
        if (focusOwner != null && !(focusOwner instanceof ButtonBase)
                && isDescendantOf(focusOwner, propertySheet)) {
            return;
        }
        // A null list is ignored, which keeps the currently shown operation as it was.
        if (operations != null) {
            propertySheet.refreshSelectedOperation(operations);
        }
    }

    /** True when the given focus owner sits inside the property sheet. */
    public boolean isFocusOwnedBySheet(Node focusOwner) {
        // Unlike refreshShownOperation, this check does not exempt buttons: any focused node
        // inside the sheet counts.
        return focusOwner != null && isDescendantOf(focusOwner, propertySheet);
    }

    public void onCanvasSessionChanged(ProjectHandle handle) {
        // With no session, the cache is emptied on the caller's thread and both listeners are
        // detached.
        if (handle == null) {
            cachedOperationTypes = List.of();
            bindProjectPanel(null);
            return;
        }
        // Binding comes first, so the sheet shows the new project at once. When switching
        // sessions, the old session's types stay in the cache until the background reload replaces
        // them.
        bindProjectPanel(handle);
        refreshOperationTypesCache(handle);
    }

    private void refreshOperationTypesCache(ProjectHandle handle) {
        // A null result becomes an empty list. If the call throws, the failure is logged and the
        // previous cache is kept.
        handle.runOnBackground(() -> {
            try {
                List<OperationTypeDto> types = handle.project().operationTypes();
                cachedOperationTypes = types != null ? types : List.of();
            } catch (RuntimeException ex) {
                log.debug("Operation-types refresh failed", ex);
            }
        });
    }

    private void bindProjectPanel(ProjectHandle handle) {
        if (projectDtoListener == null) {
            // The canvas is repainted too: it draws the stock outline from the project.
            projectDtoListener = (obs, oldDto, newDto) -> {
                propertySheet.refreshProjectView();
                canvasPane.refreshCanvas();
            };
        }
        // The listeners are detached from the previous handle first, so that handle stops driving
        // this sheet. Rebinding the same handle removes and re-adds them, leaving exactly one
        // registration.
        if (boundProjectHandle != null) {
            boundProjectHandle.projectDtoProperty().removeListener(projectDtoListener);
            boundProjectHandle.parts().removeListener(partsListener);
        }
        boundProjectHandle = handle;
        if (handle != null) {
            handle.projectDtoProperty().addListener(projectDtoListener);
            handle.parts().addListener(partsListener);
        }
        // The project view is refreshed even when the handle is null, so the sheet drops the
        // closed project.
        propertySheet.refreshProjectView();
    }

    private Optional<String> pickToolPreset(String operationType) {
        ProjectHandle handle = controller.getProjectService().currentHandle();
        if (handle == null) {
            // With no session the dialog is not shown and the caller sees an empty result.
            return Optional.empty();
        }
        List<OperationDto> operations = handle.operations();
        // Both the used presets and the last-used preset are derived from every operation in the
        // session. The dialog also gets the machines for this type and the project's material as
        // filters.
        Set<String> usedPresetIds = ProjectPresetUsage.usedPresetIds(operations);
        String preselectPresetId = ProjectPresetUsage.lastUsedPresetId(operations);

        ToolPresetSelectionDialog dialog = new ToolPresetSelectionDialog(stage,
                controller.getToolService(), operationType,
                compatibleMachinesFor(operationType), projectMaterialFilter(),
                usedPresetIds, preselectPresetId);
        return dialog.showAndWait();
    }

    /**
     * Returns the compatible machines of the first cached type whose name matches and which has
     * capabilities. Returns null when nothing matches or the cache is still empty.
     */
    private List<String> compatibleMachinesFor(String operationType) {
        // A linear scan in cache order where the first match wins; names are compared with
        // String.equals, so the match is case-sensitive. A null operationType never matches, so it
        // gets null.
        for (OperationTypeDto type : cachedOperationTypes) {
            if (type.type().equals(operationType) && type.capabilities() != null) {
                return type.capabilities().compatibleMachines();
            }
        }
        return null;
    }

    /** Opens the project presets dialog for the current session. */
    public void showProjectPresets() {
        // Without a session, an information message replaces the dialog.
        ProjectHandle handle = controller.getProjectService().currentHandle();
        if (handle == null) {
            DialogHelper.showInfo(stage, "Project Presets", null,
                    "Open a project first.");
            return;
        }
        // The preset supplier copies the pool on each call, and writes go through
        // handle.project(). The handle's background executor and Platform::runLater are passed in
        // as the two executors the controller uses.
        ProjectPresetController presetController = new ProjectPresetController(
                () -> new ArrayList<>(handle.poolPresets()),
                (presetId, write) ->
                        handle.project().updateToolPreset(presetId, write),
                handle.backgroundExecutor(),
                Platform::runLater);
        // A new controller is built each time the dialog opens, tied to the handle that was
        // current then; showAndWait blocks until the dialog closes.
        new ProjectPresetsDialog(stage, presetController).showAndWait();
    }

    private String projectMaterialFilter() {
        ProjectHandle handle = controller.getProjectService().currentHandle();
        // Returns null when there is no session or it has no project data yet, which means no
        // material filter is passed to the dialog.
        if (handle != null && handle.projectDto() != null) {
            return handle.projectDto().material();
        }
        return null;
    }

    private String currentGroupName(String groupId) {
        ProjectHandle handle = controller.getProjectService().currentHandle();
        // Passes null operations when no session is open, leaving that case to
        // ProjectLookups.groupName.
        return ProjectLookups.groupName(
                handle == null ? null : handle.operations(), groupId);
    }

    /**
     * Whether {@code node} is {@code parent} or a descendant, by a plain
     * parent-chain walk.
     */
    private boolean isDescendantOf(Node node, Node parent) {
        // The walk starts at the node itself and follows getParent until it finds parent or
        // reaches the root. For example, a text field inside the sheet reaches the sheet and
        // returns true, while a node outside it runs out at the scene root and returns false.
        for (Node n = node; n != null; n = n.getParent()) {
            if (n == parent) {
                return true;
            }
        }
        return false;
    }

}
