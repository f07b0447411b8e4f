package ca.lanrazo.application.controller;

import ca.lanrazo.api.dto.library.MachineDto;
import ca.lanrazo.application.ApplicationContext;
import ca.lanrazo.application.controller.library.MachineEditorController;
import ca.lanrazo.application.controller.library.ToolLibraryController;
import ca.lanrazo.application.service.MachineService;
import ca.lanrazo.application.service.ToolService;
import ca.lanrazo.application.service.UserPreferences;
import ca.lanrazo.application.service.ui.DialogService;
import ca.lanrazo.application.util.DialogHelper;
import ca.lanrazo.application.view.dialog.MachineEditorDialog;
import ca.lanrazo.application.view.dialog.PreferencesDialog;
import ca.lanrazo.application.view.dialog.ToolLibraryDialog;
import ca.lanrazo.application.view.wizard.WizardContext;
import ca.lanrazo.application.view.wizard.machine.MachineSetupWizard;
import ca.lanrazo.application.view.wizard.material.MaterialTuningWizard;
import ca.lanrazo.application.view.wizard.setup.InitialSetupWizard;

import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the Library menu: machine selection, restoring the active machine
 * from preferences, opening the machine/tool libraries, and running the
 * machine/material/setup wizards.
 */
public class LibraryMenuController {

    private static final Logger log = LoggerFactory.getLogger(LibraryMenuController.class);

    /** View callbacks that must run on the {@code MainView}. */
    public interface MenuView {
        /** Update the machine/status label. */
        void setMachineName(String name);

        /** Notify the main view that the active machine changed. */
        void onMachineChanged();

        /** Refresh all tree controls after a menu-driven change. */
        void refreshTrees();

        /** Refresh trees and combos after the initial setup wizard. */
        void refreshAll();
    }

    private final Stage stage;
    private final ApplicationContext applicationContext;
    private final MachineService machineService;
    private final ToolService toolService;
    private final DialogService dialogService;
    private final UserPreferences preferences;
    /** Whether the CAM backend session started successfully. */
    private final boolean backendAvailable;
    private final MenuView view;

    /**
     * @param stage application primary stage; parent for dialogs and wizards
     * @param applicationContext app context exposing the library executor
     * @param machineService machine library + active-machine service
     * @param toolService tool library service (for the tool dialog)
     * @param dialogService dialog factory for the library/wizard windows
     * @param preferences user preferences; persists the active machine id
     * @param backendAvailable whether the CAM backend started successfully
     * @param view callback target that runs on the {@code MainView}
     */
    public LibraryMenuController(
            Stage stage,
            ApplicationContext applicationContext,
            MachineService machineService,
            ToolService toolService,
            DialogService dialogService,
            UserPreferences preferences,
            boolean backendAvailable,
            MenuView view) {
        this.stage = stage;
        this.applicationContext = applicationContext;
        this.machineService = machineService;
        this.toolService = toolService;
        this.dialogService = dialogService;
        this.preferences = preferences;
        this.backendAvailable = backendAvailable;
        this.view = view;

        // Registered once here. Every active-machine change made through machineService, including
        // restore and the wizards, then updates the label and preference in one place.
        machineService.setOnActiveMachineChanged(this::onActiveMachineChanged);
    }

    /**
     * Handle machine selection from the drop-down menu.
     *
     * @param machine The selected machine
     */
    public void onSelectMachine(MachineDto machine) {
        machineService.setActiveMachine(machine);
        // onActiveMachineChanged() will be called, which updates the GUI
    }

    /**
     * Called when the active machine changes - update GUI and persist preference.
     */
    private void onActiveMachineChanged() {
        // A null machine or a machine without a name shows "Unknown Machine". Only a non-null
        // machine is persisted, so clearing it keeps the stored default.
        MachineDto active = machineService.getActiveMachine();

        // Persist the active machine ID for next startup
        if (active != null) {
            preferences.setDefaultMachine(active.id());
        }

        // Update UI
        view.setMachineName(active != null && active.name() != null ? active.name() : "Unknown Machine");
        view.onMachineChanged();
    }

    /**
     * Restore the active machine from user preferences, falling back to the
     * first machine in the library.
     */
    public void restoreActiveMachine() {
        // Without a started backend the machine service is not queried at all.
        if (!backendAvailable) {
            return;
        }
        // Any runtime failure during restore is logged and not rethrown to the caller.
        try {
            String id = preferences.getDefaultMachine();
            // A null or empty stored id, or an id no longer in the library, falls back to the
            // first listed machine. An empty library leaves the active machine unchanged.
            MachineDto active = (id != null && !id.isEmpty()) ? machineService.findMachine(id) : null;
            if (active == null) {
                List<MachineDto> all = machineService.listMachines();
                active = all.isEmpty() ? null : all.get(0);
            }
            if (active != null) {
                machineService.setActiveMachine(active);
            }
        } catch (RuntimeException e) {
            log.warn("Could not restore active machine: {}", e.getMessage());
        }
    }

    /**
     * Show machine configuration window.
     */
    public void onShowMachineWindow() {
        // A new controller each time, given the library executor for its work and
        // Platform::runLater to hand results back to the FX thread.
        MachineEditorController machineController =
                new MachineEditorController(machineService, applicationContext.getLibraryExecutor(), Platform::runLater);
        MachineEditorDialog dialog = new MachineEditorDialog(stage, machineController, dialogService);
        // Modal; the refresh below runs only after the dialog closes.
        dialog.showAndWait();
        // Refresh display in case active machine was changed
        MachineDto active = machineService.getActiveMachine();
        view.setMachineName(active != null && active.name() != null ? active.name() : "Unknown Machine");
        view.onMachineChanged();
    }

    /**
     * Show tool library window.
     */
    public void onShowToolsWindow() {
        ToolLibraryController toolController =
                new ToolLibraryController(toolService, applicationContext.getLibraryExecutor(), Platform::runLater);
        ToolLibraryDialog dialog = new ToolLibraryDialog(stage, toolController, dialogService);
        dialog.showAndWait();
    }

    /**
     * Show machine setup wizard to create a new machine configuration,
     * offering to resume an incomplete session.
     */
    public void onShowMachineSetupWizard() {
        MachineSetupWizard wizard;

        // Check for incomplete sessions from previous runs
        if (MachineSetupWizard.hasIncompleteSessions()) {
            // Incomplete sessions may exist while no most-recent one is returned; that case starts
            // fresh without asking.
            WizardContext existingContext = MachineSetupWizard.getMostRecentSession();
            if (existingContext != null) {
                Optional<Boolean> result = DialogHelper.showConfirmation(
                        stage,
                        "Resume Previous Session?",
                        "You have an incomplete machine setup session. Would you like to resume where you left off?",
                        "Resume",
                        "Start Fresh");

                // A dismissed confirmation gives an empty result, which counts as Start Fresh.
                if (result.orElse(false)) {
                    // Resume previous session
                    wizard = new MachineSetupWizard(stage, machineService, existingContext);
                } else {
                    // Start fresh
                    wizard = new MachineSetupWizard(stage, machineService);
                }
            } else {
                wizard = new MachineSetupWizard(stage, machineService);
            }
        } else {
            wizard = new MachineSetupWizard(stage, machineService);
        }

        // Inject dialog service for styled dialogs
        wizard.setDialogService(dialogService);

        // An empty result means the wizard closed without finishing; the active machine is then
        // left as it was.
        wizard.showAndWait().ifPresent(machine -> {
            log.info("Machine setup wizard completed: {}", machine.name());

            // Set the new machine as active
            machineService.setActiveMachine(machine);
        });
    }

    /**
     * Show material tuning wizard to create or edit a material preset.
     */
    public void onShowMaterialTuningWizard() {
        MaterialTuningWizard wizard;
        if (MaterialTuningWizard.hasIncompleteSessions()) {
            WizardContext existing = MaterialTuningWizard.getMostRecentSession();
            if (existing != null) {
                Optional<Boolean> result = DialogHelper.showConfirmation(
                        stage,
                        "Resume Previous Tuning Session?",
                        "You have an incomplete material tuning session. Resume where you left off?",
                        "Resume",
                        "Start Fresh");
                // Same rule as the machine wizard: only an explicit Resume reuses the stored
                // session.
                wizard = result.orElse(false)
                        ? new MaterialTuningWizard(stage, applicationContext, existing)
                        : new MaterialTuningWizard(stage, applicationContext);
            } else {
                wizard = new MaterialTuningWizard(stage, applicationContext);
            }
        } else {
            wizard = new MaterialTuningWizard(stage, applicationContext);
        }
        wizard.setDialogService(dialogService);
        wizard.showAndWait().ifPresent(savedPresets -> {
            log.info("Material tuning wizard saved {} preset(s)", savedPresets.size());
            // Trees refresh only when the wizard returns saved presets.
            view.refreshTrees();
        });
    }

    /**
     * Show the initial setup wizard, offering to resume an incomplete session.
     * On completion the application state is saved and a created machine is
     * made active.
     */
    public void onShowInitialSetupWizard() {
        // Handed to the wizard as its completion hook, so application state is saved when setup
        // finishes.
        Runnable onSetupComplete = applicationContext::saveState;

        // Check for incomplete sessions from previous runs
        InitialSetupWizard wizard;
        if (InitialSetupWizard.hasIncompleteSessions()) {
            WizardContext existingContext = InitialSetupWizard.getMostRecentSession();
            if (existingContext != null) {
                Optional<Boolean> result = DialogHelper.showConfirmation(
                        stage,
                        "Resume Previous Session?",
                        "You have an incomplete initial setup session. Would you like to resume where you left off?",
                        "Resume",
                        "Start Fresh");
                if (result.orElse(false)) {
                    wizard = new InitialSetupWizard(stage, machineService, onSetupComplete, existingContext);
                } else {
                    wizard = new InitialSetupWizard(stage, machineService, onSetupComplete);
                }
            } else {
                wizard = new InitialSetupWizard(stage, machineService, onSetupComplete);
            }
        } else {
            wizard = new InitialSetupWizard(stage, machineService, onSetupComplete);
        }

        wizard.setDialogService(dialogService);

        wizard.showAndWait().ifPresent(setupResult -> {
            log.info("Initial setup wizard completed");

            // A result without a machine leaves the active machine and the views unchanged.
            if (setupResult.getMachine() != null) {
                log.info("Created machine: {}", setupResult.getMachine().name());
                machineService.setActiveMachine(setupResult.getMachine());

                view.refreshAll();
            }
        });
    }

    /** Show the preferences dialog; machine changes made there refresh the menus. */
    public void onShowPreferences() {
        // Modal; the menu refresh below always runs once the dialog closes, whether or not
        // anything changed.
        PreferencesDialog dialog = new PreferencesDialog(stage, preferences, machineService);
        dialog.showAndWait();
        // Refresh machine menu in case machines were added/deleted
        view.onMachineChanged();
    }
}
