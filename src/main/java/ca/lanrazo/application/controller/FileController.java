package ca.lanrazo.application.controller;

import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.application.ApplicationContext;
import ca.lanrazo.application.controller.handler.GCodeExportHandler;
import ca.lanrazo.application.controller.handler.PartImportHandler;
import ca.lanrazo.application.controller.handler.SvgExportHandler;
import ca.lanrazo.application.service.ProjectService;
import ca.lanrazo.application.service.ui.DialogService;
import ca.lanrazo.application.service.ui.FileDialogService;
import ca.lanrazo.application.session.ProjectHandle;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File I/O of the active project: choosing a project to open, Save and Save As, part imports
 * (through {@link PartImportHandler}) and G-code / SVG export (through {@link GCodeExportHandler}
 * and {@link SvgExportHandler}). Owns no widgets beyond the choosers and prompts it asks the
 * services for.
 *
 * <p>Project calls run off the FX thread on the {@link BackgroundTaskManager}. Imports and
 * exports return at once; Save and Save As wait for the write, because the close flows check
 * the dirty state right after saving. The status, error, imported and saved callbacks run on
 * the FX thread.
 */
public class FileController {

    private static final Logger log = LoggerFactory.getLogger(FileController.class);

    private static final String PROJECT_EXTENSION = ".mcam";
    private static final String PROJECT_FILTER = "LanraZo projects";

    private final ProjectService projectService;
    private final BackgroundTaskManager taskManager;
    private final FileDialogService fileDialogService;
    private final PartImportHandler partImportHandler;
    private final GCodeExportHandler gcodeExportHandler;
    private final SvgExportHandler svgExportHandler;

    /** Held for the window's file flows; nothing here reads it yet. */
    private ApplicationContext applicationContext;
    /** Asks before Save As replaces a file the chooser did not confirm. */
    private DialogService dialogService;

    private Consumer<String> onStatusUpdate;
    private Consumer<String> onError;
    private Consumer<ProjectStateDto.PartStateDto> onPartImported;
    private Consumer<Path> onProjectSaved;

    /** The active project's file; {@code null} for a project never saved. */
    private volatile Path currentPath;

    public FileController(ProjectService projectService, BackgroundTaskManager taskManager,
            FileDialogService fileDialogService) {
        this.projectService = projectService;
        this.taskManager = taskManager;
        this.fileDialogService = fileDialogService;
        this.partImportHandler = new PartImportHandler(projectService, fileDialogService);
        this.gcodeExportHandler = new GCodeExportHandler(projectService, fileDialogService);
        this.svgExportHandler = new SvgExportHandler(projectService, fileDialogService);
        // The import handler reports on the worker thread, so its callbacks are moved to the FX
        // thread here; the export handlers post to the FX thread themselves.
        partImportHandler.setOnStatusUpdate(message -> onFx(() -> updateStatus(message)));
        partImportHandler.setOnError(message -> onFx(() -> showError(message)));
        partImportHandler.setOnPartImported(part -> onFx(() -> {
            if (onPartImported != null) onPartImported.accept(part);
        }));
        gcodeExportHandler.setOnStatusUpdate(this::updateStatus);
        gcodeExportHandler.setOnError(this::showError);
        svgExportHandler.setOnStatusUpdate(this::updateStatus);
        svgExportHandler.setOnError(this::showError);
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void setDialogService(DialogService dialogService) {
        this.dialogService = dialogService;
    }

    public void setOnStatusUpdate(Consumer<String> onStatusUpdate) {
        this.onStatusUpdate = onStatusUpdate;
    }

    public void setOnError(Consumer<String> onError) {
        this.onError = onError;
    }

    public void setOnPartImported(Consumer<ProjectStateDto.PartStateDto> onPartImported) {
        this.onPartImported = onPartImported;
    }

    /** Called with the file after every successful Save or Save As. */
    public void setOnProjectSaved(Consumer<Path> onProjectSaved) {
        this.onProjectSaved = onProjectSaved;
    }

    // === Current path ===

    public Path getCurrentPath() {
        return currentPath;
    }

    /** Set on every tab switch to the tab's file ({@code null} when it has none). */
    public void setCurrentPath(Path currentPath) {
        this.currentPath = currentPath;
    }

    public boolean hasCurrentPath() {
        return currentPath != null;
    }

    // === Open / save ===

    /** Asks for a project file to open; empty when the user cancels. */
    public Optional<Path> chooseProjectToOpen() {
        return fileDialogService.showOpenDialog("Open Project", PROJECT_FILTER, "*" + PROJECT_EXTENSION);
    }

    /**
     * Saves the active project to its file and returns once it is written (or has failed, which
     * is reported through the error callback). A project without a file goes through Save As.
     */
    public void saveProject() {
        ProjectHandle handle = projectService.currentHandle();
        if (handle == null) {
            showError("Open or create a project before saving.");
            return;
        }
        Path path = currentPath;
        if (path == null) {
            saveProjectAs();
            return;
        }
        if (saveAndWait("save project", () -> handle.project().save())) {
            saved(path);
        }
    }

    /**
     * Asks for a file and saves the active project there, returning once it is written. The
     * project then lives at that file: the current path, its tab and the saved callback follow.
     */
    public void saveProjectAs() {
        ProjectHandle handle = projectService.currentHandle();
        if (handle == null) {
            showError("Open or create a project before saving.");
            return;
        }
        Optional<Path> chosen = fileDialogService.showSaveDialog("Save Project As", initialFileName(handle),
                PROJECT_FILTER, "*" + PROJECT_EXTENSION);
        if (chosen.isEmpty()) {
            return;
        }
        Path path = chosen.get();
        if (!path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(PROJECT_EXTENSION)) {
            // The chooser confirmed replacing the name as typed, not this one.
            path = path.resolveSibling(path.getFileName() + PROJECT_EXTENSION);
            if (Files.exists(path) && dialogService != null && !dialogService.showConfirmation("Save Project As",
                    null, path.getFileName() + " already exists. Replace it?")) {
                return;
            }
        }
        String target = path.toAbsolutePath().toString();
        if (!saveAndWait("save project as", () -> handle.project().saveAs(target, true))) {
            return;
        }
        projectService.recordSaveLocation(handle, path);
        if (handle == projectService.currentHandle()) {
            setCurrentPath(path);
        }
        saved(path);
    }

    private void saved(Path path) {
        log.info("Saved project to {}", path);
        onFx(() -> {
            updateStatus("Saved " + path.getFileName());
            if (onProjectSaved != null) onProjectSaved.accept(path);
        });
    }

    /** The current file's name, else the project name (or "Untitled") with the extension. */
    private String initialFileName(ProjectHandle handle) {
        Path path = currentPath;
        if (path != null && path.getFileName() != null) {
            return path.getFileName().toString();
        }
        String name = handle.title();
        return (name == null || name.isBlank() ? "Untitled" : name) + PROJECT_EXTENSION;
    }

    /**
     * Runs {@code save} on the task manager and blocks until it is done.
     *
     * @return {@code false} when it failed; the failure is then reported through the error callback
     */
    private boolean saveAndWait(String name, Runnable save) {
        try {
            taskManager.run(name, save).get();
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            showErrorOnFx("Failed to save the project: interrupted");
            return false;
        } catch (ExecutionException e) {
            showErrorOnFx("Failed to save the project: " + e.getCause().getMessage());
            return false;
        }
    }

    // === Import ===

    public void importSvg() {
        chooseAndImport("Import SVG", "SVG files", "*.svg");
    }

    public void importGerber() {
        chooseAndImport("Import Gerber", "Gerber files", "*.gbr");
    }

    public void importExcellon() {
        chooseAndImport("Import Excellon", "Excellon drill files", "*.drl");
    }

    public void importDxf() {
        chooseAndImport("Import DXF", "DXF files", "*.dxf");
    }

    public void importStep() {
        chooseAndImport("Import STEP", "STEP files", "*.step", "*.stp");
    }

    private void chooseAndImport(String title, String filterDescription, String... extensions) {
        fileDialogService.showOpenDialog(title, filterDescription, extensions)
                .ifPresent(path -> importPartFile(path.toFile(), 0, 0));
    }

    /** Whether {@code file} has a format the import supports. */
    public boolean isImportableFile(File file) {
        return partImportHandler.isImportableFile(file);
    }

    /**
     * Imports {@code file} into the active project off the FX thread. For an SVG the user is
     * first asked whether to split its top-level groups into separate parts; cancelling that
     * cancels the import. Call on the FX thread.
     */
    public void importPartFile(File file, double x, double y) {
        boolean split = false;
        if (PartImportHandler.supportsGroupSplit(file)) {
            Optional<Boolean> choice = fileDialogService.confirmSplitTopLevelGroups(file.getName());
            if (choice.isEmpty()) {
                return;
            }
            split = choice.get();
        }
        boolean splitGroups = split;
        report(taskManager.run("import " + file.getName(),
                () -> partImportHandler.importPartFile(file, x, y, splitGroups)),
                "Could not import " + file.getName() + ": ");
    }

    // === Export ===

    /** Writes the active project's G-code to {@code outputFile}, off the FX thread. */
    public void exportGcode(Path outputFile) {
        report(taskManager.run("export G-code", () -> gcodeExportHandler.exportToFile(outputFile)),
                "G-code export failed: ");
    }

    /** Writes the active project as SVG to {@code outputFile}, off the FX thread. */
    public void exportSvg(Path outputFile) {
        report(taskManager.run("export SVG", () -> svgExportHandler.exportToFile(outputFile)),
                "SVG export failed: ");
    }

    /** Reports a failure the handlers did not turn into a message themselves. */
    private void report(CompletableFuture<Void> task, String prefix) {
        task.whenComplete((ok, error) -> {
            if (error != null) {
                Throwable cause = error.getCause() != null ? error.getCause() : error;
                showErrorOnFx(prefix + cause.getMessage());
            }
        });
    }

    // === Callbacks ===

    private void updateStatus(String message) {
        if (onStatusUpdate != null) {
            onStatusUpdate.accept(message);
        }
    }

    private void showError(String message) {
        if (onError != null) {
            onError.accept(message);
        }
    }

    private void showErrorOnFx(String message) {
        onFx(() -> showError(message));
    }

    /** Runs {@code task} now when on the FX thread, else posts it there. */
    private static void onFx(Runnable task) {
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }
}
