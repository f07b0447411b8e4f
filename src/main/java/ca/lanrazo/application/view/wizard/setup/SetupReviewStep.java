/*
 * Shows a read-only text summary of the machine settings that earlier wizard steps stored in the
 * shared wizard context under machine.* keys. The constructor builds the layout once. loadData
 * rebuilds the whole summary from the context each time it runs, so it shows whatever values are
 * stored at that moment. The step always validates and writes nothing back, so it leaves the
 * context unchanged.
 */
package ca.lanrazo.application.view.wizard.setup;

import ca.lanrazo.application.view.wizard.BaseWizardStep;
import ca.lanrazo.application.view.wizard.ValidationResult;
import ca.lanrazo.application.view.wizard.WizardContext;

import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Final review step showing a summary of the setup configuration.
 */
public class SetupReviewStep extends BaseWizardStep {

    /**
     * Built once in the constructor and refilled by loadData, which writes into this field and so
     * depends on buildContent having already run.
     */
    private TextArea summaryArea;

    public SetupReviewStep() {
        buildContent();
    }

    private void buildContent() {
        addSectionHeader("Review Your Setup");

        addDescription("Review the configuration below. Click 'Finish' to apply all changes, "
                + "or use 'Previous' to make modifications.");

        addSpacing(10);

        summaryArea = new TextArea();
        summaryArea.setEditable(false);
        summaryArea.setWrapText(true);
        summaryArea.setPrefRowCount(18);
        summaryArea.setStyle("-fx-font-family: monospace; -fx-font-size: 12px;");
        VBox.setVgrow(summaryArea, Priority.ALWAYS);
        // Adding at the grid's current row count places the summary below the header and
        // description rows already added, spanning two columns and one row.
        grid.add(summaryArea, 0, grid.getRowCount(), 2, 1);
    }

    @Override
    public String getStepId() {
        return "setup-review";
    }

    @Override
    public String getTitle() {
        return "Review & Finish";
    }

    @Override
    public ValidationResult validate() {
        // Always valid - this step only displays a summary
        return ValidationResult.success();
    }

    @Override
    public void loadData(WizardContext context) {
        StringBuilder summary = new StringBuilder();

        // Outer banner rules are 50 characters wide, while the section rules below are 30.
        summary.append("=".repeat(50)).append("\n");
        summary.append("           INITIAL SETUP SUMMARY\n");
        summary.append("=".repeat(50)).append("\n\n");

        // Machine Info
        summary.append("MACHINE CONFIGURATION\n");
        summary.append("-".repeat(30)).append("\n");
        String name = context.getData("machine.name", String.class, "Unnamed Machine");
        summary.append("Name: ").append(name).append("\n\n");

        // Work Area
        double x = context.getData("machine.workArea.x", Double.class, 0.0);
        double y = context.getData("machine.workArea.y", Double.class, 0.0);
        double z = context.getData("machine.workArea.z", Double.class, 0.0);
        summary.append("Work Area:\n");
        // Work area values print with one decimal place, so a stored 300.0 shows as 'X: 300.0 mm'.
        summary.append(String.format("  X: %.1f mm\n", x));
        summary.append(String.format("  Y: %.1f mm\n", y));
        summary.append(String.format("  Z: %.1f mm\n\n", z));

        // Feed Rates
        double maxFeed = context.getData("machine.maxFeedRate", Double.class, 0.0);
        double maxCut = context.getData("machine.maxCuttingRate", Double.class, 0.0);
        summary.append("Feed Rates:\n");
        // Feed rates print with no decimals, so a stored 5000.4 shows as '5000 mm/min'.
        summary.append(String.format("  Max Rapid: %.0f mm/min\n", maxFeed));
        summary.append(String.format("  Max Cutting: %.0f mm/min\n\n", maxCut));

        // Spindle
        boolean spindleControl = context.getData("machine.spindleControl", Boolean.class, true);
        summary.append("Spindle:\n");
        summary.append("  VFD Control: ").append(spindleControl ? "Yes" : "No").append("\n");
        // RPM values are read and shown only when spindle control is on, while the spin-up time
        // below prints either way.
        if (spindleControl) {
            int minRpm = context.getData("machine.minRpm", Integer.class, 0);
            int maxRpm = context.getData("machine.maxRpm", Integer.class, 0);
            summary.append(String.format("  RPM Range: %d - %d\n", minRpm, maxRpm));
        }
        double spinUpTime = context.getData("machine.spinUpTime", Double.class, 0.0);
        summary.append(String.format("  Spin-up Time: %.1f sec\n\n", spinUpTime));

        // Coolant
        boolean mistCoolant = context.getData("machine.mistCoolant", Boolean.class, false);
        boolean airCoolant = context.getData("machine.airCoolant", Boolean.class, false);
        summary.append("Coolant:\n");
        // When either flag is set, only the enabled coolants are listed, so mist on and air off
        // prints just the Mist line followed by a blank line.
        if (!mistCoolant && !airCoolant) {
            summary.append("  None configured\n\n");
        } else {
            if (mistCoolant) summary.append("  Mist (M7): Enabled\n");
            if (airCoolant) summary.append("  Air (M8): Enabled\n");
            summary.append("\n");
        }

        summary.append("=".repeat(50)).append("\n");
        summary.append("Click 'Finish' to apply this configuration.\n");

        // setText replaces the previous text, so running loadData again does not stack summaries.
        summaryArea.setText(summary.toString());
    }

    @Override
    public void saveData(WizardContext context) {
        // Nothing to save here
    }
}
