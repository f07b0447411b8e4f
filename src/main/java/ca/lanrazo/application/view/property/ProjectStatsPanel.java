/*
 * Builds a vertical panel holding a status line, a five-row grid of toolpath statistics and a
 * scrollable list of issues, with the status line and issue list hidden until there is something
 * to show. update fills the grid from a stats record, setGenerationStatus shows or hides the
 * status line from a job, and setValidation stores a report. update, setValidation and clear each
 * end in rebuildErrors, which lists risks derived from the stored stats followed by the stored
 * report's issues. Keeping both inputs in fields lets a change to either one rebuild the whole
 * list from both.
 */
package ca.lanrazo.application.view.property;

import ca.lanrazo.api.dto.JobDto;
import ca.lanrazo.api.dto.ValidationIssueDto;
import ca.lanrazo.api.dto.ValidationReportDto;
import ca.lanrazo.api.dto.toolpath.ToolpathStatsDto;

import java.text.NumberFormat;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Stats strip shown in the property panel.
 *
 * <p>Three sections:
 * <ul>
 *   <li><b>Generation status</b> — finish or progress, driven by
 *       {@link #setGenerationStatus(JobDto)}.</li>
 *   <li><b>Stats</b> — toolpath-derived numbers (time, distance, moves,
 *       tool changes, volume cut) from {@link #update}.</li>
 *   <li><b>Validation / errors</b> — synthesised cutting risks (from the
 *       emitted stats) plus the project-level {@link ValidationReportDto},
 *       rendered as a bulleted, wrapping, scrollable list with each issue's
 *       remediation hint.</li>
 * </ul>
 */
public class ProjectStatsPanel extends VBox {

    private final Label statusLabel = new Label();
    private final Label timeValue = new Label("—");
    private final Label distanceValue = new Label("—");
    private final Label movesValue = new Label("—");
    private final Label toolChangesValue = new Label("—");
    private final Label volumeCutValue = new Label("—");
    private final VBox errorsBox = new VBox(2);

    // Latest inputs, kept so the combined errors list can be rebuilt from
    // whichever source changes.
    private ToolpathStatsDto lastStats;
    private ValidationReportDto lastReport;

    public ProjectStatsPanel() {
        setPadding(new Insets(8));
        setSpacing(4);

        // Invisible and unmanaged together, so the hidden label takes no layout space; the same
        // pairing is used for every hidden node here.
        statusLabel.setVisible(false);
        statusLabel.setManaged(false);
        statusLabel.setMaxWidth(Double.MAX_VALUE);

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(4);

        // Both arrays must keep the same length and order, because index i puts a name and its
        // value label in grid row i.
        String[] labels = {"Estimated time", "Distance", "Moves", "Tool changes", "Volume cut"};
        Label[] values = {timeValue, distanceValue, movesValue, toolChangesValue, volumeCutValue};

        for (int i = 0; i < labels.length; i++) {
            Label nameLabel = new Label(labels[i]);
            nameLabel.setStyle("-fx-text-fill: #888;");
            grid.add(nameLabel, 0, i);
            grid.add(values[i], 1, i);
        }

        // Errors list stays hidden until there are issues to show.
        errorsBox.setVisible(false);
        errorsBox.setManaged(false);

        // Visual divider between stats table and errors panel.
        Region divider = new Region();
        divider.setPrefHeight(1);
        divider.setStyle("-fx-background-color: #ddd;");
        divider.setVisible(false);
        divider.setManaged(false);

        // Fitting the content to the width makes long issue labels wrap instead of scrolling
        // sideways.
        ScrollPane errorsScroll = new ScrollPane(errorsBox);
        errorsScroll.setFitToWidth(true);
        errorsScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        errorsScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        errorsScroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        errorsScroll.setVisible(false);
        errorsScroll.setManaged(false);
        // Lets the errors scroll pane absorb any spare height in the panel.
        VBox.setVgrow(errorsScroll, Priority.ALWAYS);

        // Show the divider and scroll pane only while the errors list is visible.
        errorsBox.visibleProperty().addListener((obs, o, visible) -> {
            // The listener only runs on a change, so the divider and scroll pane also start hidden
            // to match the initially hidden errors list.
            divider.setVisible(visible);
            divider.setManaged(visible);
            errorsScroll.setVisible(visible);
            errorsScroll.setManaged(visible);
        });

        getChildren().addAll(statusLabel, grid, divider, errorsScroll);
    }

    /** Update toolpath-derived stats and rebuild the errors list accordingly. */
    public void update(ToolpathStatsDto stats) {
        // Stored before the null check, so a null clears the remembered stats and their derived
        // risks on rebuild while keeping the report's issues.
        this.lastStats = stats;
        if (stats == null) {
            clearStats();
            rebuildErrors();
            return;
        }

        timeValue.setText("~" + formatDuration(stats.estimatedDurationSeconds()));

        String totalDist = formatDistance(stats.totalCuttingDistanceMm());
        String rapidDist = formatDistance(stats.totalRapidDistanceMm());
        // For example, 1500 mm cutting and 200 mm rapid shows "1.50 m (200.0 mm rapid)".
        distanceValue.setText(totalDist + " (" + rapidDist + " rapid)");

        // The integer formatter uses the default locale's digit grouping, so 12345 moves shows as
        // "12,345" in English locales.
        NumberFormat nf = NumberFormat.getIntegerInstance();
        movesValue.setText(nf.format(stats.totalMoves()) + " (" + nf.format(stats.rapidMoves()) + " rapid)");

        toolChangesValue.setText(String.valueOf(stats.toolChanges()));

        updateVolumeCut(stats);
        rebuildErrors();
    }

    private void updateVolumeCut(ToolpathStatsDto stats) {
        double opVol = stats.operationVolumeMm3();
        // A zero or negative operation volume shows a dash, which also keeps the division below
        // from dividing by zero.
        if (opVol <= 0) {
            volumeCutValue.setText("—");
            volumeCutValue.setStyle("");
            return;
        }
        double cutVol = stats.cutVolumeMm3();
        double fraction = cutVol / opVol;
        // For example, 450 mm³ cut of 500 mm³ gives 0.9, shown as "90.0%" with a green check; any
        // overcut volume takes precedence and shows orange even at high fractions.
        String pct = String.format("%.1f%%", fraction * 100);
        if (stats.overcutVolumeMm3() > 0) {
            volumeCutValue.setText(pct + " ⚠");
            volumeCutValue.setStyle("-fx-text-fill: #ff9800;");
        } else if (fraction >= 0.9) {
            volumeCutValue.setText(pct + " ✓");
            volumeCutValue.setStyle("-fx-text-fill: #4caf50;");
        } else {
            volumeCutValue.setText(pct);
            volumeCutValue.setStyle("");
        }
    }

    /**
     * Show the live generation state from a polled {@link JobDto}.
     */
    public void setGenerationStatus(JobDto job) {
        if (job == null) {
            statusLabel.setVisible(false);
            statusLabel.setManaged(false);
            return;
        }
        String text;
        String style;
        switch (job.state()) {
            case "complete" -> {
                text = "Complete ✓";
                style = "-fx-text-fill: #4caf50; -fx-font-weight: bold;";
            }
            case "failed" -> {
                // A failed job without an error object still gets a readable message.
                String msg = job.error() != null ? job.error().message() : "generation failed";
                text = "Generation failed: " + msg;
                style = "-fx-text-fill: #f44336; -fx-font-weight: bold;";
            }
            case "cancelled" -> {
                text = "Cancelled";
                style = "-fx-text-fill: #888;";
            }
            // Idle hides the label exactly as a null job does.
            case "idle" -> {
                statusLabel.setVisible(false);
                statusLabel.setManaged(false);
                return;
            }
            // Any state not named above counts as running; missing progress shows 0% and
            // "Generating".
            default -> {
                int pct = job.progress() != null ? job.progress().overallPercent() : 0;
                String op = job.progress() != null && job.progress().currentOperationName() != null
                        ? job.progress().currentOperationName() : "Generating";
                text = op + "… " + pct + "%";
                style = "-fx-text-fill: #2196f3; -fx-font-weight: bold;";
            }
        }
        // Reached only from the complete, failed, cancelled and running branches.
        statusLabel.setText(text);
        statusLabel.setStyle(style);
        statusLabel.setVisible(true);
        statusLabel.setManaged(true);
    }

    /** Update the project-level validation report and rebuild the errors list. */
    public void setValidation(ValidationReportDto report) {
        this.lastReport = report;
        rebuildErrors();
    }

    private void rebuildErrors() {
        // Clearing first means each call rebuilds the list from scratch, so issues never
        // accumulate across calls.
        errorsBox.getChildren().clear();

        // Synthesised cutting risks first (derived from the emitted stats),
        // then the project-level validation issues.
        for (ValidationIssueDto issue : CuttingStatsIssues.from(lastStats)) {
            errorsBox.getChildren().add(issueLabel(issue));
        }
        if (lastReport != null) {
            for (ValidationIssueDto issue : lastReport.issues()) {
                errorsBox.getChildren().add(issueLabel(issue));
            }
        }

        // Toggling errorsBox here triggers the constructor's listener, which shows or hides the
        // divider and scroll pane with it.
        boolean any = !errorsBox.getChildren().isEmpty();
        errorsBox.setVisible(any);
        errorsBox.setManaged(any);
    }

    private static Label issueLabel(ValidationIssueDto issue) {
        // The suggestion, when present, follows an em dash after the message.
        Label lbl = new Label("⚠ " + issue.message()
                + (issue.suggestion() != null ? " — " + issue.suggestion() : ""));
        lbl.setWrapText(true);
        lbl.setMaxWidth(Double.MAX_VALUE);
        // Severity "critical" is red; any other value, including null, is orange.
        lbl.setStyle("critical".equals(issue.severity())
                ? "-fx-text-fill: #f44336;" : "-fx-text-fill: #ff9800;");
        return lbl;
    }

    /** Reset everything. */
    public void clear() {
        // Unlike update(null), this also forgets the validation report and hides the status line.
        statusLabel.setVisible(false);
        statusLabel.setManaged(false);
        lastStats = null;
        lastReport = null;
        clearStats();
        rebuildErrors();
    }

    /**
     * Only the volume cell is restyled because it is the only value that gets colour.
     */
    private void clearStats() {
        timeValue.setText("—");
        distanceValue.setText("—");
        movesValue.setText("—");
        toolChangesValue.setText("—");
        volumeCutValue.setText("—");
        volumeCutValue.setStyle("");
    }

    private static String formatDistance(double mm) {
        if (mm >= 1000) {
            // For example, 2500 mm gives "2.50 m" and 350 mm gives "350.0 mm".
            return String.format("%.2f m", mm / 1000.0);
        }
        return String.format("%.1f mm", mm);
    }

    private static String formatDuration(double seconds) {
        // Rounds to whole seconds first; 3725 s gives "1h 2m" with seconds dropped, 125 s gives
        // "2m 5s" and 45 s gives "45s".
        long total = Math.round(seconds);
        long h = total / 3600;
        long m = (total % 3600) / 60;
        long s = total % 60;
        if (h > 0) return h + "h " + m + "m";
        if (m > 0) return m + "m " + s + "s";
        return s + "s";
    }
}
