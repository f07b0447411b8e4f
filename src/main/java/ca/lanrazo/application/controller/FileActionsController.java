package ca.lanrazo.application.controller;

import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.application.service.ProjectService;
import ca.lanrazo.application.service.ProjectTabManager;
import ca.lanrazo.application.service.RecentFilesManager;
import ca.lanrazo.application.service.ui.DialogService;
import ca.lanrazo.application.service.ui.FileDialogService;
import ca.lanrazo.application.session.ProjectHandle;
import ca.lanrazo.application.util.DialogHelper;
import ca.lanrazo.application.view.MainView;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the File menu and the drag-and-drop import path.
 *
 * <p>Owns the import-refresh debounce: rapid import bursts (a multi-file drop)
 * coalesce into one {@code refreshCanvas} + {@code zoomToFit} per ~120 ms quiet
 * window, scheduled by {@link #onPartImported(ProjectStateDto.PartStateDto)}.
 */
public final class FileActionsController {

    private static final Logger log = LoggerFactory.getLogger(FileActionsController.class);

    /** Offset for dropped parts (currently unused). */
    private static final double DROP_OFFSET = 20.0;

    private final Stage stage;
    private final ProjectService projectService;
    private final FileController fileController;
    private final FileDialogService fileDialogService;
    private final DialogService dialogService;
    private final ProjectTabManager projectTabManager;
    private final RecentFilesManager recentFilesManager;
    private final OperationController operationController;
    private final Supplier<MainView> view;
    private final Runnable shutdown;

    private Path lastExportFile;
    private Path lastSvgExportFile;

    /** Debounces rapid import bursts into one refresh + zoom-to-fit. */
    private PauseTransition importRefreshDebounce;

    /**
     * @param stage the primary stage (dialog owner and close target)
     * @param projectService active-tab source (export, unsaved-changes)
     * @param fileController performs the file I/O
     * @param fileDialogService native file choosers
     * @param dialogService styled prompt dialogs
     * @param projectTabManager opens projects into new tabs
     * @param recentFilesManager recent-file MRU list
     * @param operationController re-checks operation paths after opening a project
     * @param view resolves the live {@link MainView} (may return null)
     * @param shutdown runs application teardown on exit
     */
    public FileActionsController(
            Stage stage,
            ProjectService projectService,
            FileController fileController,
            FileDialogService fileDialogService,
            DialogService dialogService,
            ProjectTabManager projectTabManager,
            RecentFilesManager recentFilesManager,
            OperationController operationController,
            Supplier<MainView> view,
            Runnable shutdown) {
        this.stage = stage;
        this.projectService = projectService;
        this.fileController = fileController;
        this.fileDialogService = fileDialogService;
        this.dialogService = dialogService;
        this.projectTabManager = projectTabManager;
        this.recentFilesManager = recentFilesManager;
        this.operationController = operationController;
        this.view = view;
        this.shutdown = shutdown;

        // Wired in the constructor, so status, errors, imports and saves started through
        // fileController report here from the first call on.
        wireFileControllerCallbacks();
    }

    private void wireFileControllerCallbacks() {
        fileController.setOnStatusUpdate(this::updateStatus);
        fileController.setOnError(this::showError);
        fileController.setOnPartImported(this::onPartImported);
        // Every successful save, including Save As, adds the saved path to the recent-files list.
        fileController.setOnProjectSaved(path -> recentFilesManager.addRecentFile(path.toFile()));
    }

    /** Create a new project in a fresh tab. */
    public void onNew() {
        projectTabManager.openNew();
        MainView v = view.get();
        if (v != null) {
            // Deferred with runLater so the reset runs after the current FX event, once openNew
            // has returned.
            Platform.runLater(v::resetView);
        }
    }

    /** Choose a project to open into a new tab. */
    public void onOpen() {
        fileController.chooseProjectToOpen().ifPresent(this::openInTab);
    }

    /** Open a recently-used project file, or report if it no longer exists. */
    public void onOpenRecentFile(File file) {
        if (file.exists()) {
            openInTab(file.toPath());
        } else {
            showError("File not found: " + file.getAbsolutePath());
            recentFilesManager.getRecentFiles(); // Refresh the list
        }
    }

    /**
     * Open a project file into a new tab and refresh the views.
     *
     * <p>Load failures are reported to the user via {@code showError}.
     */
    public void openInTab(Path path) {
        // Only a RuntimeException is caught. A failed open returns before the operation-path
        // refresh and before the file is added to the recent list.
        try {
            projectTabManager.openPath(path);
        } catch (RuntimeException e) {
            log.error("Failed to open project: {}", path, e);
            showError("Failed to open project: " + e.getMessage());
            return;
        }
        // Runs only after the tab opened, so paths are re-checked against the newly loaded
        // project.
        operationController.refreshOperationPaths();

        Platform.runLater(() -> {
            MainView v = view.get();
            if (v != null) {
                v.refreshTrees();
                v.refreshCanvas();
                v.zoomToFit();
            }
            // The recent entry is added in the same deferred step as the view refresh, and only
            // after a successful open.
            recentFilesManager.addRecentFile(path.toFile());
        });
    }

    /** Save the current project to its existing path, or fall back to Save As. */
    public void onSave() {
        // A project that was never saved has no path, so Save falls through to the Save As
        // chooser.
        if (!fileController.hasCurrentPath()) {
            onSaveAs();
            return;
        }

        fileController.saveProject();
    }

    /** Choose a new path for the current project, then save it there. */
    public void onSaveAs() {
        fileController.saveProjectAs();
    }

    /** Start the SVG part-import flow. */
    public void onImportSvg() {
        fileController.importSvg();
    }

    /** Start the Gerber part-import flow. */
    public void onImportGerber() {
        fileController.importGerber();
    }

    /** Start the Excellon hole-import flow. */
    public void onImportExcellon() {
        fileController.importExcellon();
    }

    /** Start the DXF part-import flow. */
    public void onImportDxf() {
        fileController.importDxf();
    }

    /** Start the STEP part-import flow. */
    public void onImportStep() {
        fileController.importStep();
    }

    /**
     * Export the active project's toolpaths to G-code after a validation
     * summary. Validation runs on the project's background executor so the FX
     * thread is not blocked; the dialog and the export chooser then open back
     * on the FX thread.
     */
    public void onExport() {
        ProjectHandle handle = projectService.currentHandle();
        if (handle == null) {
            showError("Open or create a project before exporting G-code.");
            return;
        }
        // The handle is captured up front, so validation runs on this tab's project even if the
        // active tab changes meanwhile.
        handle.runOnBackground(
                () -> {
                    List<String> issues;
                    try {
                        issues = ExportValidation.issueLines(handle.project().validateToolpaths());
                    } catch (RuntimeException e) {
                        // Validation failure must not block exporting.
                        log.warn("Pre-export validation failed; exporting without it", e);
                        issues = List.of();
                    }
                    // Effectively-final copy for the runLater lambda, because issues is assigned
                    // in both branches.
                    List<String> validationIssues = issues;
                    Platform.runLater(() -> continueExportAfterValidation(validationIssues));
                });
    }

    /**
     * FX-thread tail of {@link #onExport()}: show the validation summary and,
     * if confirmed, the G-code save chooser.
     */
    private void continueExportAfterValidation(List<String> issues) {
        // An empty issue list skips the summary dialog. Declining the summary aborts the export
        // before any chooser opens.
        if (!issues.isEmpty() && !dialogService.showValidationSummary(issues)) {
            return;
        }

        // Proposes this session's last G-code file name, else output.nc.
        String initialName = fileNameOr(lastExportFile, "output.nc");
        fileDialogService
                .showSaveDialog("Save G-code", initialName, "G-code files", "*.nc", "*.gcode", "*.ngc")
                .ifPresent(
                        outputFile -> {
                            // Remembered only once a file is chosen; cancelling the chooser keeps
                            // the previous name.
                            lastExportFile = outputFile;
                            fileController.exportGcode(outputFile);
                        });
    }

    /** Choose a file, then export the project as SVG. */
    public void onExportSvg() {
        String initialName = fileNameOr(lastSvgExportFile, "output.svg");
        fileDialogService
                .showSaveDialog("Export SVG", initialName, "SVG files", "*.svg")
                .ifPresent(
                        outputFile -> {
                            lastSvgExportFile = outputFile;
                            fileController.exportSvg(outputFile);
                        });
    }

    /**
     * Returns only the name element, e.g. /jobs/panel.nc gives panel.nc. A null path, or one with
     * no name element such as a root, gives the fallback.
     */
    private static String fileNameOr(Path path, String fallback) {
        if (path == null) {
            return fallback;
        }
        Path name = path.getFileName();
        return name != null ? name.toString() : fallback;
    }

    /**
     * Import files dropped onto the application canvas or part tree (drag-and-drop).
     *
     * <p>The drop coordinates are accepted but not used for positioning; each
     * importable file is imported at the origin (0, 0).
     *
     * @param files     The list of files to import
     * @param worldX    World X coordinate where the files were dropped (currently unused)
     * @param worldY    World Y coordinate where the files were dropped (currently unused)
     */
    public void onFilesDropped(List<File> files, double worldX, double worldY) {
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            // Files that are not importable are skipped without notice. Each accepted file goes to
            // the origin whatever the drop point.
            if (fileController.isImportableFile(file)) {
                fileController.importPartFile(file, 0, 0);
            }
        }

        view.get().refreshAll();
    }

    /**
     * Import files dropped onto the application or a panel (drag-and-drop).
     * Files are imported at the origin (0, 0).
     *
     * @param files The list of files to import
     */
    public void onFilesDropped(List<File> files) {
        onFilesDropped(files, 0, 0);
    }

    /**
     * Check if the given files can be imported.
     *
     * @param files The list of files to check
     * @return true if at least one file can be imported
     */
    public boolean canImportFiles(List<File> files) {
        // True if any one file is importable, so a mixed drop is accepted and the rest are
        // filtered out in onFilesDropped.
        return files.stream().anyMatch(fileController::isImportableFile);
    }

    /**
     * Exit the application: confirm unsaved changes, run teardown, then exit.
     */
    public void onExit() {
        if (confirmClose()) {
            // Teardown runs before Platform.exit, and only when closing was confirmed.
            shutdown.run();
            Platform.exit();
        }
    }

    /**
     * Handle the primary window close request (e.g. title-bar X): confirm
     * unsaved changes, then run teardown ({@code shutdown}).
     *
     * @return {@code true} if the close was accepted and teardown ran;
     *         {@code false} if the user cancelled
     */
    public boolean onCloseRequest() {
        if (!confirmClose()) {
            return false;
        }
        // Unlike onExit this does not call Platform.exit; the caller uses the return value to
        // decide whether the window closes.
        shutdown.run();
        return true;
    }

    /**
     * Check if it's safe to close the application, prompting to save unsaved changes.
     *
     * @return true if the application can close, false if the user cancelled
     */
    private boolean confirmClose() {
        if (!projectService.isDirty()) {
            return true;
        }

        DialogHelper.SaveAction action = DialogHelper.showUnsavedChangesDialog(stage);

        switch (action) {
            case SAVE -> {
                // onSave may open Save As. If that is cancelled or the save fails, the project
                // stays dirty and the close is refused.
                onSave();
                if (projectService.isDirty()) {
                    DialogHelper.showError(stage, "Failed to save the project. Please try again or choose 'Don't Save' to discard changes.");
                    return false;
                }
                return true;
            }
            case CANCEL -> {
                return false;
            }
            // Any other choice discards the changes and allows closing.
            default -> {
                return true;
            }
        }
    }

    /**
     * Called when a part is imported - refresh the GUI.
     *
     * <p>Imports can come in bursts (a multi-file drag-and-drop). The refresh
     * + zoom-to-fit is coalesced through a debouncing {@link PauseTransition}:
     * each new import resets the timer, so the work only runs once the burst
     * is quiet (~120 ms after the last import). Scheduling happens on the FX
     * thread via {@code Platform.runLater}.
     */
    private void onPartImported(ProjectStateDto.PartStateDto part) {
        // The PauseTransition is created and restarted only on the FX thread, via runLater.
        Platform.runLater(
                () -> {
                    // Without a view there is nothing to refresh, so skip the
                    // whole schedule.
                    if (view.get() == null) {
                        return;
                    }
                    // Created once and reused. Its finish handler looks up the view again, because
                    // the view may be gone when the 120 ms quiet window ends.
                    if (importRefreshDebounce == null) {
                        importRefreshDebounce = new PauseTransition(Duration.millis(120));
                        importRefreshDebounce.setOnFinished(
                                e -> {
                                    MainView v = view.get();
                                    if (v != null) {
                                        v.refreshCanvas();
                                        v.zoomToFit();
                                    }
                                });
                    }
                    // Restarting from the start on each import is what coalesces a burst. For
                    // example, five imports 50 ms apart give one refresh about 120 ms after the
                    // fifth.
                    importRefreshDebounce.playFromStart();
                });
    }

    private void updateStatus(String message) {
        MainView v = view.get();
        if (v != null) {
            v.setStatus(message);
        }
    }

    private void showError(String message) {
        DialogHelper.showError(stage, message);
    }
}
