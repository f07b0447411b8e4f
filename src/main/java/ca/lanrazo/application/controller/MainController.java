package ca.lanrazo.application.controller;

import ca.lanrazo.application.ApplicationContext;
import ca.lanrazo.application.backend.CamBackend;
import ca.lanrazo.application.service.MachineService;
import ca.lanrazo.application.service.OpenProjectsMirror;
import ca.lanrazo.application.service.ProjectService;
import ca.lanrazo.application.service.ProjectTabManager;
import ca.lanrazo.application.service.RecentFilesManager;
import ca.lanrazo.application.service.ToolService;
import ca.lanrazo.application.service.ui.AlertService;
import ca.lanrazo.application.service.ui.DialogService;
import ca.lanrazo.application.service.ui.FileDialogService;
import ca.lanrazo.application.service.ui.JavaFxAlertService;
import ca.lanrazo.application.service.ui.JavaFxDialogService;
import ca.lanrazo.application.service.ui.JavaFxFileDialogService;
import ca.lanrazo.application.util.DialogHelper;
import ca.lanrazo.application.view.MainView;
import ca.lanrazo.client.LanraZoClient;

import java.nio.file.Path;
import java.util.concurrent.Executor;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Builds and wires every controller and service for one main window. The view is attached later
 * through setView, so everything that touches it checks for null or reads it through a supplier.
 */
public class MainController {
    private final ApplicationContext applicationContext;

    private final ProjectService projectService;

    private final FileController fileController;
    private final OperationController operationController;
    private final GenerationController generationController;
    private final ProjectSetupController setupController;
    private final LibraryMenuController libraryMenuController;

    private final BackgroundTaskManager taskManager;
    private final ProjectTabManager projectTabManager;
    // Mirror of backend-open projects into the tab strip; null when there is no backend.
    private final OpenProjectsMirror openProjectsMirror;
    private final MachineService machineService;
    private final ToolService toolService;
    private final VisibilityManager visibilityManager;

    /** Owns the active tab's live session: selection model, project/title bindings, and wiring live
     *  undo/project state to the view. */
    private final MainSessionController sessionController;

    /** File menu actions; the view is resolved through a supplier because it is set after construction. */
    private final FileActionsController fileActions;

    private final ViewActionsController viewActions;
    private final EditActionsController editActions;
    private final OperationActionsController operationActions;
    private final HelpActionsController helpActions;

    /** The view arrives after this controller is built; resolve it at call time. */
    private volatile MainView view;

    /**
     * The construction order matters. The session controller needs the tab manager and file
     * controller. The operation controller needs the session's selection model. The tab callbacks
     * need both the operation controller and fileActions.
     */
    public MainController(Stage stage, ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        this.taskManager = new BackgroundTaskManager();

        CamBackend backend = applicationContext.getCamBackend();
        // With no backend, the client is null and the open-projects mirror is never created, so
        // every later use of the mirror is null-guarded.
        LanraZoClient backendClient = (backend != null) ? backend.client() : null;
        Executor projectExecutor = applicationContext.getProjectExecutor();
        // callbacks marshal to the FX thread; background work runs on the shared project executor
        this.projectTabManager = new ProjectTabManager(backendClient, Platform::runLater,
                projectExecutor);
        this.openProjectsMirror = (backendClient == null) ? null
                : new OpenProjectsMirror(backendClient, projectTabManager, Platform::runLater);
        this.visibilityManager = new VisibilityManager();
        this.machineService = new MachineService(applicationContext.getLibrary());
        this.toolService = new ToolService(applicationContext.getLibrary());

        var fxFileDialogService = new JavaFxFileDialogService(stage,
                applicationContext.getUserPreferences());
        FileDialogService fileDialogService = fxFileDialogService;
        AlertService alertService = new JavaFxAlertService(stage);
        DialogService dialogService = new JavaFxDialogService(stage);
        this.projectService = new ProjectService(applicationContext, backendClient, Platform::runLater,
                projectExecutor);
        // New tabs take the preferences' defaults (stock, material, machine); Save As updates the tab's path.
        projectService.attachTabs(projectTabManager);
        this.fileController = new FileController(projectService, taskManager, fileDialogService);
        // The open/save chooser reads the current project's path, re-evaluated per dialog.
        fxFileDialogService.setProjectPathSupplier(fileController::getCurrentPath);
        fileController.setApplicationContext(applicationContext);
        fileController.setDialogService(dialogService);

        this.sessionController = new MainSessionController(stage, applicationContext, projectService,
                projectTabManager, machineService, fileController, visibilityManager, taskManager, () -> view);

        // This is the session's initial selection model. switchToContext rebinds the operation
        // controller to each tab's own model.
        this.operationController = new OperationController(projectService, sessionController.selectionManager(),
                alertService);
        // The result of the open dialog is mapped from Path to File before it reaches the
        // operation controller.
        operationController.setSurfaceChooser(() -> fileDialogService.showOpenDialog("Attach Surface", "3-D Models (STEP/STL)",
                "*.step", "*.stp", "*.stl").map(Path::toFile));

        this.generationController = new GenerationController(projectService, this::updateStatus);

        this.setupController = new ProjectSetupController(projectService, applicationContext.getLibrary());

        RecentFilesManager recentFilesManager = applicationContext.getRecentFilesManager();
        // Session callbacks are installed once OperationController/FileActionsController exist.
        this.fileActions = new FileActionsController(stage, projectService, fileController,
                fileDialogService, dialogService, projectTabManager, recentFilesManager, operationController,
                () -> view, this::shutdown);
        this.viewActions = new ViewActionsController(() -> view);
        this.editActions = new EditActionsController(projectService);
        this.operationActions = new OperationActionsController(stage, projectService, operationController,
                () -> view);
        this.helpActions = new HelpActionsController(stage);
        // This must run after both operationController and fileActions exist. Until then no tab
        // close, switch or empty-state callbacks are registered on the tab manager.
        sessionController.installTabCallbacks(operationController, fileActions::onSave);

        this.libraryMenuController = new LibraryMenuController(stage, applicationContext,
                machineService, toolService, dialogService,
                applicationContext.getUserPreferences(), applicationContext.getCamBackend() != null,
                new LibraryMenuController.MenuView() {
                    // These null checks matter because restoreActiveMachine below runs inside this
                    // constructor, before any view has been set.
                    @Override public void setMachineName(String n) { if (view != null) view.setMachineName(n); }
                    @Override public void onMachineChanged() { if (view != null) view.onMachineChanged(); }
                    @Override public void refreshTrees() { if (view != null) view.refreshTrees(); }
                    @Override public void refreshAll() { if (view != null) view.refreshAll(); }
                });
        // This runs before setView, so a machine name pushed here is dropped. setupViewBindings
        // later reads the active machine and shows its name.
        libraryMenuController.restoreActiveMachine();
    }

    /**
     * The field must be assigned before setupViewBindings, which reads the view through the
     * supplier and dereferences it without a null check. The reset is deferred to a later FX
     * pulse.
     */
    public void setView(MainView view) {
        this.view = view;
        sessionController.setupViewBindings();
        Platform.runLater(view::resetView);
    }

    public FileActionsController fileActions() {
        return fileActions;
    }

    public ViewActionsController viewActions() {
        return viewActions;
    }

    public EditActionsController editActions() {
        return editActions;
    }

    public OperationActionsController operationActions() {
        return operationActions;
    }

    public HelpActionsController helpActions() {
        return helpActions;
    }

    /**
     * What to do with a tab that still holds unsaved work when it is closed.
     */
    enum TabCloseOutcome {
        /** Leave the tab open — the unsaved work stays. */
        KEEP_OPEN,
        /** Close and discard the edits without saving. */
        CLOSE_WITHOUT_SAVING,
        /** Save the project, then close the tab. */
        SAVE_THEN_CLOSE
    }

    /**
     * Maps the Save/Discard/Cancel dialog choice to a close outcome: CANCEL keeps the tab open, DISCARD closes without saving, SAVE saves then closes.
     */
    static TabCloseOutcome dirtyTabCloseOutcome(DialogHelper.SaveAction choice) {
        // This switch over the enum has no default branch, so adding a SaveAction constant fails
        // to compile until it is mapped here.
        return switch (choice) {
            case CANCEL -> TabCloseOutcome.KEEP_OPEN;
            case DISCARD -> TabCloseOutcome.CLOSE_WITHOUT_SAVING;
            case SAVE -> TabCloseOutcome.SAVE_THEN_CLOSE;
        };
    }

    /**
     * Starts the backend project mirror, then opens an empty first project only when no
     * project is open yet.
     */
    public void openInitialProject() {
        // The empty first project is opened only if the tab manager reports no open project after
        // the mirror has started. Calling this twice opens at most one project.
        if (openProjectsMirror != null) openProjectsMirror.start();
        if (projectTabManager.hasOpenProjects()) return;
        projectTabManager.openNew();
        // Without a view the new project is still opened. Only the reset is skipped.
        if (view != null) view.resetView();
    }

    /**
     * Opens the given project file in a new tab. Delegates to {@link FileActionsController#openInTab}.
     */
    public void openFile(Path filePath) {
        fileActions.openInTab(filePath);
    }

    /**
     * Shut the session down: stop background task processing, close the project mirror, then
     * dispose the view when one exists.
     */
    public void shutdown() {
        // Order: stop background tasks, then close the mirror, then dispose the view. fileActions
        // receives this method as its exit hook.
        taskManager.shutdown();
        if (openProjectsMirror != null) openProjectsMirror.close();
        if (view != null) {
            view.dispose();
        }
    }

    public void refreshUI() {
        if (view != null) {
            // The refresh runs on the FX thread, and the lambda reads the view field at run time,
            // not when it is posted.
            Platform.runLater(() -> view.refreshAll());
        }
    }

    /**
     * Given to GenerationController as its status callback. Messages are dropped while no view is
     * set.
     */
    private void updateStatus(String message) {
        if (view != null) {
            view.setStatus(message);
        }
    }

    public ProjectService getProjectService() {
        return projectService;
    }

    public GenerationController getGenerationController() {
        return generationController;
    }

    public OperationController getOperationController() {
        return operationController;
    }

    public FileController getFileController() {
        return fileController;
    }

    public LibraryMenuController getLibraryMenuController() {
        return libraryMenuController;
    }

    public RecentFilesManager getRecentFilesManager() {
        return applicationContext.getRecentFilesManager();
    }

    public SelectionManager getSelectionManager() {
        return sessionController.selectionManager();
    }

    public VisibilityManager getVisibilityManager() {
        return visibilityManager;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public BackgroundTaskManager getTaskManager() {
        return taskManager;
    }

    public ProjectTabManager getProjectTabManager() {
        return projectTabManager;
    }

    public MachineService getMachineService() {
        return machineService;
    }

    public ToolService getToolService() {
        return toolService;
    }

    public ProjectSetupController getSetupController() {
        return setupController;
    }

}
