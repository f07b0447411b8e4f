/*
 * Runs the generate-and-save step shared by the tuning-grid wizards: each time the step is loaded
 * it resolves a machine, builds a request from the wizard context and asks the CAM backend for a
 * grid on a background thread. The result is handed back to the JavaFX thread and stored in the
 * shared GridRunState, which the result step reads when it loads, and only then are the two save
 * buttons enabled. Saving the project writes the result's project file, while saving G-code first
 * starts a toolpath job and writes the file from the job-completed callback. Status text reports
 * each stage and failure.
 */
package ca.lanrazo.application.view.wizard.material;

import ca.lanrazo.api.dto.JobDto;
import ca.lanrazo.api.dto.library.MachineDto;
import ca.lanrazo.api.dto.library.MaterialTuningGridRequest;
import ca.lanrazo.application.ApplicationContext;
import ca.lanrazo.application.view.wizard.BaseWizardStep;
import ca.lanrazo.application.view.wizard.ValidationResult;
import ca.lanrazo.application.view.wizard.WizardContext;
import ca.lanrazo.client.MaterialTuningResult;
import ca.lanrazo.client.Project;
import ca.lanrazo.client.ProjectListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;

/**
 * Shared base for the run step of the tuning-grid wizards.
 *
 * <p>Owns the {@code ExecutorService}, the Save Project / Save G-code buttons,
 * the status label, the lazy backend call on {@link #loadData}, and the
 * background-thread → JavaFX-thread handoff. Subclasses provide the per-wizard
 * pieces (title text, file names, request builder).
 */
abstract class AbstractGridRunStep extends BaseWizardStep {

    private final ApplicationContext applicationContext;
    private final GridRunState state;
    /**
     * One daemon worker runs generation, project saves and toolpath starts one after another in
     * submission order, and does not keep the JVM alive when the app exits.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "lanrazo-tuning-grid");
        t.setDaemon(true);
        return t;
    });

    private Label statusLabel;
    private Button saveProject;
    private Button saveGcode;
    /**
     * Set by loadData just before generateGrid builds the request from it.
     */
    private WizardContext cachedContext;

    AbstractGridRunStep(ApplicationContext applicationContext, GridRunState state) {
        this.applicationContext = applicationContext;
        this.state = state;
        buildContent();
    }

    /** Build the per-wizard grid request from accumulated wizard context. */
    abstract MaterialTuningGridRequest request(WizardContext ctx, String machineId);

    /** Header text shown above the description. */
    abstract String headerText();

    /** Body description text. */
    abstract String descriptionText();

    /** Default file name used by the project save dialog (e.g. {@code "cut-tune.mcam"}). */
    abstract String projectFileName();

    /** Default file name used by the G-code save dialog (e.g. {@code "cut-tune.nc"}). */
    abstract String gcodeFileName();

    private void buildContent() {
        addSectionHeader(headerText());
        addDescription(descriptionText());
        addSpacing(10);

        saveProject = new Button("Save Project (.mcam)…");
        saveProject.setDisable(true);
        saveProject.setOnAction(e -> onSaveProject());
        grid.add(saveProject, 0, 100);

        saveGcode = new Button("Save G-code (.nc)…");
        saveGcode.setDisable(true);
        saveGcode.setOnAction(e -> onSaveGcode());
        grid.add(saveGcode, 1, 100);

        statusLabel = new Label("Generating grid…");
        statusLabel.setStyle("-fx-text-fill: #666666; -fx-font-style: italic;");
        GridPane.setColumnSpan(statusLabel, 2);
        grid.add(statusLabel, 0, 101);
    }

    /**
     * Disables both save buttons until a new result arrives; if generation fails they stay
     * disabled and only the status text changes.
     */
    private void generateGrid() {
        String machineId = resolveMachineId();
        if (machineId == null) {
            setStatus("No machine configured — set up a machine first, then reopen the wizard.");
            return;
        }
        saveProject.setDisable(true);
        saveGcode.setDisable(true);
        setStatus("Generating grid…");

        // The request is built here on the JavaFX thread, so the background task only sees the
        // finished request and never reads the context.
        MaterialTuningGridRequest req = request(cachedContext, machineId);
        background.execute(() -> {
            try {
                MaterialTuningResult result =
                    applicationContext.getCamBackend().client().materialTuningGrid(req);
                // State, buttons and label are changed only on the JavaFX thread; the result step
                // picks up the new result on its next load. A 25-cell result shows "Grid ready: 25
                // cells."
                Platform.runLater(() -> {
                    state.set(result);
                    saveProject.setDisable(false);
                    saveGcode.setDisable(false);
                    setStatus("Grid ready: " + result.cells().size() + " cells. "
                        + "Save/run it, then click Next.");
                });
            } catch (RuntimeException ex) {
                Platform.runLater(() ->
                    setStatus("Grid generation failed: " + ex.getMessage()));
            }
        });
    }

    /**
     * Uses the default machine from user preferences when it is non-blank, otherwise the first
     * machine in the library, and returns null when there is no library or it has no machines.
     */
    private String resolveMachineId() {
        String preferred = applicationContext.getUserPreferences().getDefaultMachine();
        if (preferred != null && !preferred.isBlank()) return preferred;
        if (applicationContext.getLibrary() == null) return null;
        List<MachineDto> machines = applicationContext.getLibrary().state().machines();
        return machines.isEmpty() ? null : machines.get(0).id();
    }

    private void onSaveProject() {
        // Uses the result current at click time, so a later regeneration does not change which
        // project this save writes.
        MaterialTuningResult result = state.get();
        if (result == null) return;
        File target = pickSaveTarget("Save grid project", projectFileName(), "LanraZo", "*.mcam");
        if (target == null) return;

        setStatus("Saving project…");
        background.execute(() -> {
            try {
                result.project().setup().saveAs(target.getAbsolutePath(), true);
                Platform.runLater(() -> setStatus("Saved project to " + target.getName()));
            } catch (RuntimeException ex) {
                Platform.runLater(() -> setStatus("Save failed: " + ex.getMessage()));
            }
        });
    }

    private void onSaveGcode() {
        MaterialTuningResult result = state.get();
        if (result == null) return;
        File target = pickSaveTarget("Save grid G-code", gcodeFileName(), "G-code", "*.nc", "*.gcode");
        if (target == null) return;

        Project project = result.project();
        // Disabled until the job completes or fails, so a second click cannot start another job
        // while one runs.
        saveGcode.setDisable(true);
        setStatus("Generating G-code…");

        // Each callback removes the listener after handling one job, so a later toolpath run on
        // the same project does not write this file again.
        ProjectListener listener = new ProjectListener() {
            @Override public void onToolpathJobCompleted(JobDto job) {
                writeGcode(project, target);
                project.removeListener(this);
            }
            @Override public void onToolpathJobFailed(JobDto job) {
                Platform.runLater(() -> {
                    setStatus("Toolpath generation failed.");
                    saveGcode.setDisable(false);
                });
                project.removeListener(this);
            }
        };
        // Registered before the job starts, so a quick completion cannot be missed.
        project.addListener(listener);
        background.execute(() -> {
            try {
                project.toolpaths().startJob();
            } catch (RuntimeException ex) {
                // No job, so no callback: take the listener back and re-enable the button here.
                project.removeListener(listener);
                Platform.runLater(() -> {
                    setStatus("Toolpath generation failed: " + ex.getMessage());
                    saveGcode.setDisable(false);
                });
            }
        });
    }

    /**
     * Called from the job-completed callback on whatever thread delivers it, so UI updates go
     * through runLater. Files.write with no options creates the file or truncates an existing one;
     * any exception, including an I/O failure, re-enables the button and shows its message.
     */
    private void writeGcode(Project project, File target) {
        try {
            String gcode = project.export().gcode();
            Files.write(target.toPath(), gcode.getBytes(StandardCharsets.UTF_8));
            Platform.runLater(() -> {
                setStatus("Saved G-code to " + target.getName());
                saveGcode.setDisable(false);
            });
        } catch (Exception ex) {
            Platform.runLater(() -> {
                setStatus("G-code export failed: " + ex.getMessage());
                saveGcode.setDisable(false);
            });
        }
    }

    /**
     * Sets the label directly, so callers must already be on the JavaFX thread; background paths
     * reach it through runLater.
     */
    private void setStatus(String message) {
        statusLabel.setText(message);
    }

    private File pickSaveTarget(String title, String defaultName,
                                String filterName, String... extensions) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        chooser.setInitialFileName(defaultName);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(filterName, extensions));
        // Returns null when the user cancels. The dialog is owned by the window holding this
        // step's grid, so the grid must be in a scene when a save button is clicked.
        return chooser.showSaveDialog(grid.getScene().getWindow());
    }

    /**
     * Always passes, so the user can move on with no finished grid; the result step then shows its
     * hint instead of buttons.
     */
    @Override
    public ValidationResult validate() {
        return ValidationResult.success();
    }

    @Override
    public void loadData(WizardContext ctx) {
        cachedContext = ctx;
        // Regenerates on every load, including when the user comes back from a later step, so each
        // visit replaces the grid held in GridRunState once the new one arrives.
        generateGrid();
    }

    @Override
    public void saveData(WizardContext ctx) {
        // Nothing to persist; the generated grid is held in GridRunState.
    }
}
