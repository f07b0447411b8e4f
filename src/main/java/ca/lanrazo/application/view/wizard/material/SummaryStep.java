/*
 * Shows what Finish will save: a tool and material line, an engrave line and a cut line, rebuilt
 * from the context each time loadData runs. It repeats the presence checks and the zStep formula
 * that MaterialTuningPresets.from uses, so the text matches the presets actually written; a change
 * to one needs the same change in the other. The step stores nothing, and validate always
 * succeeds.
 */
package ca.lanrazo.application.view.wizard.material;

import ca.lanrazo.application.ApplicationContext;
import ca.lanrazo.application.view.wizard.BaseWizardStep;
import ca.lanrazo.application.view.wizard.ValidationResult;
import ca.lanrazo.application.view.wizard.WizardContext;
import ca.lanrazo.client.Library;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/**
 * Final step: shows the presets that will be persisted on Finish, rebuilt
 * from the winning cells in each grid phase.
 */
public class SummaryStep extends BaseWizardStep {

    /**
     * Used only by resolveToolName to turn a tool id into a display name.
     */
    private final ApplicationContext applicationContext;

    private Label engraveSummary;
    private Label cutSummary;
    private Label toolSummary;

    public SummaryStep(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        buildShell();
    }

    /**
     * The labels are created empty here and get their text in loadData, so they reflect the latest
     * context on every visit.
     */
    private void buildShell() {
        addSectionHeader("Summary");
        addDescription("About to save the following presets to your tool library. " +
                "Click Finish to commit, Cancel to throw them away, or Previous to revise.");

        addSpacing(10);

        toolSummary = new Label();
        GridPane.setColumnSpan(toolSummary, 2);
        // Fixed row indices 100 to 102 order the three labels top to bottom, and each spans two
        // columns so long lines are not squeezed into one.
        grid.add(toolSummary, 0, 100);

        engraveSummary = new Label();
        // The top padding separates the engrave and cut blocks visually.
        engraveSummary.setStyle("-fx-padding: 8 0 0 0;");
        GridPane.setColumnSpan(engraveSummary, 2);
        grid.add(engraveSummary, 0, 101);

        cutSummary = new Label();
        cutSummary.setStyle("-fx-padding: 8 0 0 0;");
        GridPane.setColumnSpan(cutSummary, 2);
        grid.add(cutSummary, 0, 102);
    }

    @Override public String getStepId() { return "summary"; }
    @Override public String getTitle() { return "Save Presets"; }

    @Override
    public ValidationResult validate() {
        // Every preset is optional; the user can finish without saving anything.
        return ValidationResult.success();
    }

    @Override
    public void loadData(WizardContext ctx) {
        // "(unnamed)" is shown only when the key is absent from the context.
        String materialName = ctx.getData(MaterialSetupStep.KEY_MATERIAL_NAME, String.class, "(unnamed)");
        String toolId = ctx.getData(MaterialSetupStep.KEY_TOOL_ID, String.class);
        toolSummary.setText("Tool: " + resolveToolName(toolId) + "\nMaterial: " + materialName);

        Integer engFeed = ctx.getData(EngraveResultStep.KEY_WINNING_FEED, Integer.class);
        Integer engPower = ctx.getData(EngraveResultStep.KEY_WINNING_POWER, Integer.class);
        // Both values must be present; otherwise the engrave preset is reported as skipped,
        // matching the condition in MaterialTuningPresets.
        if (engFeed != null && engPower != null) {
            engraveSummary.setText(String.format(
                    "ENGRAVE preset \"%s — Engrave\":  feed = %d mm/min,  power = S%d, 1 pass at Z=0",
                    materialName, engFeed, engPower));
        } else {
            engraveSummary.setText("ENGRAVE preset: (skipped — no winning cell selected)");
        }

        Integer cutFeed = ctx.getData(CutResultStep.KEY_WINNING_FEED, Integer.class);
        Integer cutPasses = ctx.getData(CutResultStep.KEY_WINNING_PASSES, Integer.class);
        Integer cutPower = ctx.getData(CutGridConfigStep.KEY_POWER, Integer.class);
        Double thickness = ctx.getData(MaterialSetupStep.KEY_THICKNESS, Double.class);
        // All four values are required. The power comes from the config step, not from the result
        // step, because the cut grid runs at one fixed power.
        if (cutFeed != null && cutPasses != null && cutPower != null && thickness != null) {
            // For example, 3.0 mm with 4 passes gives zStep 3.0 / 3 = 1.00 and ends at Z=-3.00,
            // which is the full thickness. With 1 pass, zStep is 0 and the line reads Z=-0.00.
            double zStep = cutPasses > 1 ? thickness / (cutPasses - 1) : 0.0;
            cutSummary.setText(String.format(
                    "CUT preset \"%s — Cut\":  feed = %d mm/min,  power = S%d,  %d passes,  zStep = %.2f mm  (terminates at Z=-%.2f)",
                    materialName, cutFeed, cutPower, cutPasses, zStep, (cutPasses - 1) * zStep));
        } else {
            cutSummary.setText("CUT preset: (skipped — no winning cell selected)");
        }
    }

    /**
     * Left empty because every value shown here is owned by an earlier step.
     */
    @Override public void saveData(WizardContext ctx) { /* nothing to store on the summary step */ }

    /**
     * Falls back in stages: a placeholder when no id was saved, the raw id when there is no
     * library, and the raw id again when the library has no tool with that id.
     */
    private String resolveToolName(String toolId) {
        if (toolId == null) return "(no tool selected)";
        Library library = applicationContext.getLibrary();
        if (library == null) return toolId;
        return library.state().tool(toolId).map(t -> t.name()).orElse(toolId);
    }
}
