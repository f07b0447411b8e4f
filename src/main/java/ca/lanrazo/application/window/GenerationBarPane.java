/*
 * Keeps the Generate/Export bar and the project stats panel in step with the generation job that
 * callers pass in. The Generate button either cancels or recalculates, depending on a running flag
 * that only updateGenerateButton sets from the job's state string. Export is enabled by a
 * completed job or by an exportable toolpath status, whichever was applied last. refreshStatsPanel
 * queries toolpath stats and validation on the project's background runner and posts the results
 * back to the FX thread.
 */
package ca.lanrazo.application.window;

import ca.lanrazo.api.dto.JobDto;
import ca.lanrazo.api.dto.ValidationReportDto;
import ca.lanrazo.api.dto.toolpath.ToolpathStatsDto;
import ca.lanrazo.api.dto.toolpath.ToolpathStatusDto;
import ca.lanrazo.application.controller.GenerationController;
import ca.lanrazo.application.controller.MainController;
import ca.lanrazo.application.session.ProjectHandle;
import ca.lanrazo.application.view.property.ProjectStatsPanel;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the generation bar: project stats panel and Generate | Export buttons.
 */
public final class GenerationBarPane {

    private static final Logger log = LoggerFactory.getLogger(GenerationBarPane.class);

    private final MainController controller;
    private final DrawingCanvasPane canvasPane;
    private final ProjectStatsPanel statsPanel = new ProjectStatsPanel();
    private final Button generateButton = new Button("Generate");
    private final Button exportButton = new Button("Export");
    private final HBox buttonBar;
    /**
     * Written only by updateGenerateButton and read by the Generate action, so the button's
     * behaviour follows the last job snapshot passed in.
     */
    private boolean generationRunning;

    public GenerationBarPane(MainController controller, DrawingCanvasPane canvasPane) {
        this.controller = controller;
        this.canvasPane = canvasPane;
        this.buttonBar = createGenerateExportButtons();
    }

    public ProjectStatsPanel statsPanel() {
        return statsPanel;
    }

    public HBox buttonBar() {
        return buttonBar;
    }

    private HBox createGenerateExportButtons() {
        generateButton.setMaxWidth(Double.MAX_VALUE);
        generateButton.setOnAction(e -> {
            // One button serves both roles: with state "running" a click cancels, with "complete"
            // or no job it starts a recalculation.
            if (generationRunning) {
                controller.getGenerationController().cancelGeneration();
            } else {
                controller.getGenerationController().recalculate();
            }
        });

        exportButton.setMaxWidth(Double.MAX_VALUE);
        // Starts disabled because no job has completed yet.
        exportButton.setDisable(true);
        exportButton.setOnAction(e -> controller.fileActions().onExport());

        HBox bar = new HBox(8, generateButton, exportButton);
        bar.setPadding(new javafx.geometry.Insets(8));
        HBox.setHgrow(generateButton, Priority.ALWAYS);
        HBox.setHgrow(exportButton, Priority.ALWAYS);
        return bar;
    }

    public void setGenerationSession() {
        // Resets the bar to its idle, empty state before resyncing, and resyncs only when a
        // project is open.
        updateGenerateButton(null);
        ProjectHandle handle = controller.getProjectService().currentHandle();
        if (handle != null) {
            controller.getGenerationController().resyncFrom(handle);
        }
    }

    public void updateGenerateButton(JobDto job) {
        // For example, state "running" is not one of the four idle or terminal strings, so running
        // is true; "failed" gives false.
        boolean running = job != null && isGenerationRunning(job.state());
        generationRunning = running;

        if (running) {
            // A missing progress object shows as 0, so a job at 42 percent reads "Cancel (42%)".
            int percent = job.progress() != null ? job.progress().overallPercent() : 0;
            generateButton.setText("Cancel (" + percent + "%)");
        } else {
            generateButton.setText("Generate");
        }

        statsPanel.setGenerationStatus(job);

        // Clears the panel after the status has been set with a null job.
        if (job == null) {
            statsPanel.clear();
        }

        // Only the exact state "complete" enables Export; "failed", "cancelled" or a null job
        // disable it.
        exportButton.setDisable(job == null || !"complete".equals(job.state()));

        // The canvas is redrawn only once the job is not running, so progress updates do not
        // trigger redraws.
        if (!running) {
            canvasPane.refreshCanvas();
        }
    }

    public void applyToolpathStatus(ToolpathStatusDto status) {
        // Sets the Export state from the toolpath status alone, replacing whatever the last job
        // update chose.
        exportButton.setDisable(!GenerationController.hasExportableToolpath(status));
    }

    public void refreshStatsPanel() {
        ProjectHandle handle = controller.getProjectService().currentHandle();
        if (handle == null) {
            return;
        }
        // Both project queries run on the handle's background runner, and the panel is only
        // touched inside runLater because JavaFX controls belong to the FX thread.
        handle.runOnBackground(() -> {
            try {
                ToolpathStatsDto stats = handle.project().toolpathStats();
                ValidationReportDto validation = handle.project().validateToolpaths();
                Platform.runLater(() -> {
                    statsPanel.update(stats);
                    statsPanel.setValidation(validation);
                });
            } catch (RuntimeException ex) {
                // A failed query is logged at debug level only, and the panel keeps its previous
                // values.
                log.debug("Stats/validation refresh after generation failed", ex);
            }
        });
    }

    /**
     * Any non-null state outside these four strings counts as running, including states this
     * method does not name.
     */
    private static boolean isGenerationRunning(String state) {
        return state != null
                && !"idle".equals(state)
                && !"complete".equals(state)
                && !"failed".equals(state)
                && !"cancelled".equals(state);
    }
}
