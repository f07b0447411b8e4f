/*
 * Builds the menu bar and toolbar and routes each of their callbacks to the controller's action
 * groups or straight to the canvas, property and tree panes. It keeps the recent-files list, the
 * Machine menu and the toolbar's capability and enablement flags in step with the services that
 * own that data. Machine-list notifications are deferred with runLater, so the menu is rebuilt on
 * the FX thread. Toolbar enablement follows the selection of one SelectionManager at a time, and
 * binding a new one detaches the listeners from the previous one.
 */
package ca.lanrazo.application.window;

import ca.lanrazo.api.dto.UndoStateDto;
import ca.lanrazo.api.dto.library.MachineDto;
import ca.lanrazo.application.controller.MainController;
import ca.lanrazo.application.controller.SelectionManager;
import ca.lanrazo.application.service.MachineService;
import ca.lanrazo.application.service.UpdateCheckService;
import ca.lanrazo.application.view.menu.AppMenuBar;
import ca.lanrazo.application.view.menu.MenuActions;
import ca.lanrazo.application.view.toolbar.AppToolBar;
import ca.lanrazo.application.view.toolbar.ToolBarActions;

import java.io.File;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridges {@link MainController} actions to the menu bar and toolbar views.
 */
public final class MainMenuToolBar {

    private static final Logger log = LoggerFactory.getLogger(MainMenuToolBar.class);
    private final MainController controller;
    private final Stage stage;
    private final DrawingCanvasPane canvasPane;
    private final PropertyEditorPane propertyPane;
    private final ProjectTreesPane treesPane;
    private final AppMenuBar appMenuBar;
    private final AppToolBar appToolBar;
    /**
     * The manager whose selection properties currently carry the listener; null means nothing is
     * bound, which disables the path and part buttons.
     */
    private SelectionManager enablementBoundSm;
    /**
     * Kept as one field instance so removeListener can find it by identity; the old and new ids
     * are ignored and all flags are recomputed.
     */
    private final ChangeListener<String> opEnablementListener =
            (obs, oldId, newId) -> updateOperationButtonsEnabled();

    public MainMenuToolBar(MainController controller, Stage stage,
                           DrawingCanvasPane canvasPane, PropertyEditorPane propertyPane,
                           ProjectTreesPane treesPane) {
        this.controller = controller;
        this.stage = stage;
        this.canvasPane = canvasPane;
        this.propertyPane = propertyPane;
        this.treesPane = treesPane;

        this.appMenuBar = new AppMenuBar(createMenuActions());
        // Seeds the menu with the current list, then the callback below replaces it whenever the
        // manager reports a change.
        this.appMenuBar.setRecentFiles(controller.getRecentFilesManager().getRecentFiles());
        controller.getRecentFilesManager().setOnChanged(() ->
                appMenuBar.setRecentFiles(controller.getRecentFilesManager().getRecentFiles()));
        // The action objects reach the controller and panes only when a callback runs, and those
        // fields are all assigned above, before either factory is called.
        this.appToolBar = new AppToolBar(createToolBarActions());
    }

    public Node menuBarNode() {
        return appMenuBar.getNode();
    }

    public Node toolBarNode() {
        return appToolBar.getNode();
    }

    // --- Action wiring -------------------------------------------------------------------

    private MenuActions createMenuActions() {
        // Each callback looks up its action group on the controller at the moment it is invoked
        // rather than holding a reference from construction.
        return new MenuActions() {
            @Override
            public void onShowInitialSetupWizard() {
                controller.getLibraryMenuController().onShowInitialSetupWizard();
            }

            @Override
            public void onShowMachineSetupWizard() {
                controller.getLibraryMenuController().onShowMachineSetupWizard();
            }

            @Override
            public void onShowMaterialTuningWizard() {
                controller.getLibraryMenuController().onShowMaterialTuningWizard();
            }

            @Override
            public void onShowToolsWindow() {
                controller.getLibraryMenuController().onShowToolsWindow();
            }

            @Override
            public void onShowProjectPresets() {
                // Project presets are shown by the property pane directly, not through the
                // controller.
                propertyPane.showProjectPresets();
            }

            @Override
            public void onShowPreferences() {
                controller.getLibraryMenuController().onShowPreferences();
            }

            @Override
            public void onShowDocumentation() {
                controller.helpActions().onShowDocumentation();
            }

            @Override
            public void onAbout() {
                controller.helpActions().onAbout();
            }

            @Override
            public void onEnterSupporterCode() {
                // A new service is built on each use from the current user preferences and the
                // main stage.
                var updateCheck = new UpdateCheckService(
                        "1.2.0",
                        controller.getApplicationContext().getUserPreferences(),
                        stage);
                updateCheck.showSupporterCodeDialog();
            }

            @Override
            public void onNew() {
                controller.fileActions().onNew();
            }

            @Override
            public void onOpen() {
                controller.fileActions().onOpen();
            }

            @Override
            public void onSave() {
                controller.fileActions().onSave();
            }

            @Override
            public void onSaveAs() {
                controller.fileActions().onSaveAs();
            }

            @Override
            public void onImportSvg() {
                controller.fileActions().onImportSvg();
            }

            @Override
            public void onImportDxf() {
                controller.fileActions().onImportDxf();
            }

            @Override
            public void onImportStep() {
                controller.fileActions().onImportStep();
            }

            @Override
            public void onImportGerber() {
                controller.fileActions().onImportGerber();
            }

            @Override
            public void onImportExcellon() {
                controller.fileActions().onImportExcellon();
            }

            @Override
            public void onExportGcode() {
                // Uses the same export action as the Export button in the generation bar.
                controller.fileActions().onExport();
            }

            @Override
            public void onExportSvg() {
                controller.fileActions().onExportSvg();
            }

            @Override
            public void onExit() {
                controller.fileActions().onExit();
            }

            @Override
            public void onOpenRecentFile(File file) {
                controller.fileActions().onOpenRecentFile(file);
            }

            @Override
            public void onClearRecentFiles() {
                // Clearing goes through the manager, whose change callback set in the constructor
                // then empties the recent-files menu.
                controller.getRecentFilesManager().clearRecentFiles();
            }

            @Override
            public void onUndo() {
                controller.editActions().onUndo();
            }

            @Override
            public void onRedo() {
                controller.editActions().onRedo();
            }

            @Override
            public void onZoomIn() {
                controller.viewActions().onZoomIn();
            }

            @Override
            public void onZoomOut() {
                controller.viewActions().onZoomOut();
            }

            @Override
            public void onZoomToFit() {
                controller.viewActions().onZoomToFit();
            }

            @Override
            public void onResetView() {
                controller.viewActions().onResetView();
            }

            @Override
            public void onToggle3DView() {
                // The view toggles act on the canvas pane directly; nothing else records the
                // state, so setView3DSelected is how the menu check is brought back in line.
                canvasPane.toggle3DView();
            }

            @Override
            public void onShowToolpaths(boolean show) {
                canvasPane.setShowToolpaths(show);
            }

            @Override
            public void onShowRapids(boolean show) {
                canvasPane.setShowRapids(show);
            }

            @Override
            public void onShowCutAreas(boolean show) {
                canvasPane.setShowCutAreas(show);
            }

            @Override
            public void onRecalculate() {
                // The same recalculation the Generate button starts when no job is running.
                controller.getGenerationController().recalculate();
            }

            @Override
            public void onSelectMachine(MachineDto machine) {
                controller.getLibraryMenuController().onSelectMachine(machine);
            }

            @Override
            public void onShowMachineWindow() {
                controller.getLibraryMenuController().onShowMachineWindow();
            }
        };
    }

    private ToolBarActions createToolBarActions() {
        return new ToolBarActions() {
            @Override
            public void onNew() {
                controller.fileActions().onNew();
            }

            @Override
            public void onOpen() {
                controller.fileActions().onOpen();
            }

            @Override
            public void onSave() {
                controller.fileActions().onSave();
            }

            @Override
            public void onAddPart() {
                // The Add Part button is the SVG import action under another name.
                controller.fileActions().onImportSvg();
            }

            @Override
            public void onCreateOperation(String operationType) {
                controller.operationActions().onCreateOperation(operationType);
            }

            @Override
            public void onCreateGroup() {
                treesPane.promptCreateGroup(null);
            }

            @Override
            public void onApplyDogbone() {
                propertyPane.applyDogboneToSelection();
            }

            @Override
            public void onApplyTransform() {
                propertyPane.applyTransformToSelectedPart();
            }
        };
    }

    // --- Machine menu and capabilities --------------------------------------------------

    /**
     * Rebuilds the Machine menu from the current machine list and active machine.
     */
    public void refreshMachineMenu() {
        MachineService machineService = controller.getMachineService();
        // Built from both the full machine list and the active machine, so a change to either
        // needs this rebuild.
        appMenuBar.rebuildMachineMenu(machineService.listMachines(), machineService.getActiveMachine());
    }

    public void setView3DSelected(boolean selected) {
        appMenuBar.setView3DSelected(selected);
    }

    /**
     * Updates undo/redo menu state.
     *
     * @param state current undo/redo availability
     */
    public void applyUndoState(UndoStateDto state) {
        appMenuBar.applyUndoState(state);
    }

    /**
     * Builds the Machine menu and rebuilds it on the FX thread whenever the machine list changes.
     */
    public void installMachineMenuRefresh() {
        // Builds the menu once now, then registers the listener; the listener defers to runLater,
        // so the rebuild happens on the FX thread whatever thread sends the notification.
        refreshMachineMenu();
        controller.getMachineService().addMachinesChangedListener(
                () -> Platform.runLater(this::refreshMachineMenu));
    }

    /**
     * Refreshes machine-related UI when the active machine changes.
     */
    public void onMachineChanged() {
        refreshMachineMenu();
        // Rebuilds the menu and then pushes the new machine's spindle and laser flags to the
        // toolbar.
        updateMachineCapabilities();
    }

    /**
     * Returns whether the active machine supports a spindle tool head.
     *
     * @return spindle support flag; {@code false} when no machine is active
     */
    public boolean isMachineSpindleEnabled() {
        MachineDto machine = controller.getMachineService().getActiveMachine();
        // With no active machine this returns false instead of dereferencing null.
        return machine != null && machine.supportsSpindle();
    }

    /**
     * Returns whether the active machine supports a laser tool head.
     *
     * @return laser support flag; {@code false} when no machine is active
     */
    public boolean isMachineLaserEnabled() {
        MachineDto machine = controller.getMachineService().getActiveMachine();
        return machine != null && machine.supportsLaser();
    }

    /**
     * Passes the active machine's spindle and laser capabilities to the toolbar.
     */
    public void updateMachineCapabilities() {
        boolean spindleEnabled = isMachineSpindleEnabled();
        boolean laserEnabled = isMachineLaserEnabled();
        // Both flags come from the active machine at call time; with no machine, both tool heads
        // are disabled.
        appToolBar.setCapabilities(spindleEnabled, laserEnabled);
        log.debug("Machine capabilities updated: spindle={}, laser={}", spindleEnabled, laserEnabled);
    }

    /**
     * Tracks the path and part selection of the given manager to enable dogbone, transform
     * and operation buttons.
     */
    public void bindToolbarEnablement(SelectionManager selectionManager) {
        // Detaching first means the old manager's selection changes no longer toggle buttons;
        // rebinding the same manager removes and re-adds the listener, so it is never attached
        // twice.
        if (enablementBoundSm != null) {
            enablementBoundSm.selectedPathIdProperty().removeListener(opEnablementListener);
            enablementBoundSm.selectedPartIdProperty().removeListener(opEnablementListener);
        }
        enablementBoundSm = selectionManager;
        if (selectionManager != null) {
            selectionManager.selectedPathIdProperty().addListener(opEnablementListener);
            selectionManager.selectedPartIdProperty().addListener(opEnablementListener);
        }
        // Recomputes now so the buttons match the current selection without waiting for a change;
        // after binding null, the path and part buttons end up disabled.
        updateOperationButtonsEnabled();
    }

    private void updateOperationButtonsEnabled() {
        boolean projectOpen = controller.getProjectService().currentHandle() != null;
        boolean pathSelected = enablementBoundSm != null && enablementBoundSm.getSelectedPathId() != null;
        boolean partSelected = enablementBoundSm != null && enablementBoundSm.getSelectedPartId() != null;
        // Each button needs an open project as well as its own selection: a selected path with no
        // open project still leaves dogbone disabled.
        appToolBar.setDogboneEnabled(pathSelected && projectOpen);
        appToolBar.setTransformEnabled(partSelected && projectOpen);
        // Operation buttons depend only on an open project, not on any selection.
        appToolBar.setOperationsEnabled(projectOpen);
    }

}
