package ca.lanrazo.application.controller;

import ca.lanrazo.api.dto.UndoStateDto;
import ca.lanrazo.api.dto.library.MachineDto;
import ca.lanrazo.application.ApplicationContext;
import ca.lanrazo.application.service.MachineService;
import ca.lanrazo.application.service.ProjectContext;
import ca.lanrazo.application.service.ProjectService;
import ca.lanrazo.application.service.ProjectTabManager;
import ca.lanrazo.application.session.ProjectHandle;
import ca.lanrazo.application.util.DialogHelper;
import ca.lanrazo.application.view.MainView;

import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the state that follows the active tab: the selection model, the current path, the bindings
 * between the view and the project, and the undo-state listener. ProjectTabManager owns the tab
 * lifecycle and calls back into this class.
 */
public final class MainSessionController {
    private static final Logger log = LoggerFactory.getLogger(MainSessionController.class);
    private final Stage stage;
    private final ApplicationContext applicationContext;
    private final ProjectService projectService;
    private final ProjectTabManager projectTabManager;
    private final MachineService machineService;
    private final FileController fileController;
    private final VisibilityManager visibilityManager;
    private final BackgroundTaskManager taskManager;
    private final Supplier<MainView> view;
    /**
     * Not final because it is replaced with the active tab's model on every tab switch.
     */
    private SelectionManager selectionManager;
    private final ViewProjectBinder viewProjectBinder = new ViewProjectBinder();
    /**
     * The handle the undo listener is currently attached to. It stays null until the first bind.
     */
    private ProjectHandle boundUndoHandle;
    /**
     * A single listener instance is kept in a field so that removeListener can detach exactly this
     * one from the previous handle.
     */
    private final ChangeListener<UndoStateDto> undoStateListener = (obs, old, state) -> pushUndoState(state);
    // Wired via installTabCallbacks once OperationController/FileActionsController exist (same object references).
    private OperationController operationController;
    private Runnable onSave;

    public MainSessionController(Stage stage, ApplicationContext applicationContext, ProjectService projectService,
            ProjectTabManager projectTabManager, MachineService machineService, FileController fileController,
            VisibilityManager visibilityManager, BackgroundTaskManager taskManager, Supplier<MainView> view) {
        this.stage = stage;
        this.applicationContext = applicationContext;
        this.projectService = projectService;
        this.projectTabManager = projectTabManager;
        this.machineService = machineService;
        this.fileController = fileController;
        this.visibilityManager = visibilityManager;
        this.taskManager = taskManager;
        this.view = view;
        // Created before any project context is switched to; swapped to the per-tab
        // model whenever the active tab changes.
        this.selectionManager = new SelectionManager();
    }

    private void pushUndoState(UndoStateDto state) {
        MainView v = view.get();
        if (v != null) {
            v.applyUndoState(state);
        }
    }

    public SelectionManager selectionManager() {
        return selectionManager;
    }

    /**
     * Wire the back-references the tab-lifecycle callbacks need: the shared {@code OperationController} (rebound to each tab's selection model) and the {@code onSave} hook. They are the same objects {@link MainController} constructs.
     */
    public void installTabCallbacks(OperationController operationController, Runnable onSave) {
        this.operationController = operationController;
        this.onSave = onSave;
        setupProjectTabCallbacks();
    }

    /**
     * Wire the {@link ProjectTabManager} callbacks. The manager delegates every UI
     * interaction (the dirty-tab prompt, tab switching, empty state) to
     * these, so this controller owns the UI side while ProjectTabManager owns the lifecycle.
     */
    private void setupProjectTabCallbacks() {
        // A tab closing with unsaved changes asks Save/Discard/Cancel.
        projectTabManager.setOnCloseRequested(ctx -> {
            // A clean tab closes without a prompt.
            if (!ctx.isDirty()) return true;
            var choice = DialogHelper.showUnsavedChangesDialog(stage,
                    "\"" + ctx.getDisplayName().get() + "\" has unsaved changes",
                    "Save the project before closing its tab?");
            var outcome = MainController.dirtyTabCloseOutcome(choice);
            if (outcome == MainController.TabCloseOutcome.KEEP_OPEN) return false;
            if (outcome == MainController.TabCloseOutcome.CLOSE_WITHOUT_SAVING) return true;
            // SAVE then close: save in place when the project has a location, else fall
            // back through the save flow. Close after a successful save (force); a failed
            // save must not close — closing here would silently discard the user's edits.
            if (ctx.isSaved()) {
                // Returning false keeps the tab open while the save runs. The forced close happens
                // only on success. On failure the tab stays open and an error is shown.
                ctx.saveInPlaceThen(() -> projectTabManager.close(ctx, true),
                        e -> {
                            log.error("Failed to save project on tab close", e);
                            DialogHelper.showError(stage,
                                    "Failed to save the project. Save it manually, then close the tab.");
                        });
                return false;
            }
            // No location yet: save through the normal flow, which saves the active project, so
            // this tab is made active first. Closing is safe only if that save actually happened.
            projectTabManager.setActive(ctx);
            onSave.run();
            // The tab closes only if the save cleared its dirty flag. A cancelled or failed save
            // leaves the tab open.
            return !ctx.isDirty();
        });

        // When the active tab changes, bind the new project into the UI.
        projectTabManager.setOnActiveProjectChanged(ctx -> {
            log.info("Active project changed to: {}", ctx.getDisplayName().get());
            switchToContext(ctx);
        });

        // When the last tab closes, clear the UI to the empty state.
        projectTabManager.getActiveProject().addListener((obs, old, ctx) -> {
            // A null active project means the last tab has closed.
            if (ctx == null) {
                onAllProjectsClosed();
            }
        });
    }

    /**
     * Rebind every piece of UI state to the given project context.
     */
    private void switchToContext(ProjectContext ctx) {
        // The service must adopt the new handle before anything else reads the current project, so
        // the machine check and the later bindings target the new tab.
        projectService.adoptActive(ctx.getHandle());
        ensureProjectHasMachine(ctx.getHandle());
        fileController.setCurrentPath(ctx.getFilePath());

        // Swap to this tab's persistent selection model.
        selectionManager = ctx.getSelectionManager();
        // The shared operation controller has to follow the swap, or it would keep acting on the
        // previous tab's selection.
        operationController.setSelectionManager(selectionManager);
        // Visibility is not kept per tab. It is cleared on every switch.
        visibilityManager.clear();
        MainView v = view.get();
        if (v != null) {
            v.bindToSelectionManager(selectionManager);
            bindSessionProjections(ctx.getHandle());
            v.refreshTrees();
            v.refreshCanvas();
        }
    }

    /**
     * Sends the machine the machine service picks for this project, if any, to the project.
     * The backend write runs on the handle's background queue.
     */
    private void ensureProjectHasMachine(ProjectHandle handle) {
        if (handle == null) return;
        // Nothing is sent when the service returns no machine id. The write runs off the FX
        // thread.
        machineService.machineIdToApply(handle.projectDto().machineId())
                .ifPresent(machineId -> handle.runOnBackground(() -> handle.project().setMachine(machineId)));
    }

    /**
     * Called once the last open tab is closed: drop all project-derived state and reset the view.
     */
    private void onAllProjectsClosed() {
        projectService.clearActive();
        fileController.setCurrentPath(null);
        // This clears the model of the tab that was last active, which is still the current
        // selectionManager.
        selectionManager.clearSelection();
        visibilityManager.clear();
        MainView v = view.get();
        if (v != null) {
            // Null projections and the now-empty session clear the trees, canvas, property pane
            // and stats.
            v.setPartsProjection(null);
            v.setOperationsProjection(null);
            v.setGroupsProjection(null);
            v.setCanvasSession();
            v.setGenerationSession();
            v.resetView();
        }
    }

    /**
     * Bind every backend-owned project projection to the active backend session.
     */
    private void bindSessionProjections(ProjectHandle handle) {
        MainView v = view.get();
        if (v == null || handle == null) {
            return;
        }
        viewProjectBinder.bind(v, handle);
        bindUndoState(handle);
    }

    /**
     * Bind Undo/Redo availability to the active backend session.
     */
    private void bindUndoState(ProjectHandle handle) {
        // Detach first so the previous tab's undo changes stop reaching the view. The listener
        // fires only on changes, so the current state is pushed once below.
        if (boundUndoHandle != null) {
            boundUndoHandle.undoStateProperty().removeListener(undoStateListener);
        }
        handle.undoStateProperty().addListener(undoStateListener);
        boundUndoHandle = handle;
        MainView v = view.get();
        if (v != null) {
            v.applyUndoState(handle.undoStateProperty().get());
        }
    }

    /**
     * Requires the view to be set: view.get() is dereferenced without a check. Once the title is
     * bound, setting the stage title directly throws.
     */
    public void setupViewBindings() {
        if (stage != null) {
            stage.titleProperty().bind(projectService.titleProperty());
        }
        MainView v = view.get();
        v.bindToTaskManager(taskManager);

        MachineDto activeMachine = machineService.getActiveMachine();
        if (activeMachine != null) {
            v.setMachineName(activeMachine.name());
        }

        v.onPreferencesChanged(applicationContext.getUserPreferences());
        // Preferences are applied once now, then again on the FX thread after each change, using
        // the view current at that time.
        applicationContext.getUserPreferences().setOnChanged(() -> Platform.runLater(() -> view.get().onPreferencesChanged(applicationContext.getUserPreferences())));
    }
}
