package ca.lanrazo.application.view.wizard.machine;

import ca.lanrazo.application.view.wizard.BaseWizardStep;
import ca.lanrazo.application.view.wizard.ValidationResult;
import ca.lanrazo.application.view.wizard.WizardContext;

import javafx.scene.control.TextArea;

/**
 * Last step of the machine wizard: a read-only summary of the values the earlier steps saved.
 */
public class MachineReviewStep extends BaseWizardStep {

    private TextArea summaryArea;

    public MachineReviewStep() {
        buildContent();
    }

    private void buildContent() {
        addSectionHeader("Review Your Machine");

        addDescription("Review the machine below. Click 'Finish' to add it to your library, "
                + "or use 'Previous' to make changes.");

        addSpacing(10);

        summaryArea = new TextArea();
        summaryArea.setEditable(false);
        summaryArea.setWrapText(true);
        summaryArea.setPrefRowCount(18);
        summaryArea.setStyle("-fx-font-family: monospace; -fx-font-size: 12px;");
        grid.add(summaryArea, 0, grid.getRowCount(), 2, 1);
    }

    @Override
    public String getStepId() {
        return "machine-review";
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

    /**
     * Rebuilt on every load, so values changed after going back appear here. The fallbacks are
     * the ones MachineSetupWizard.finish uses for keys no step stored.
     */
    @Override
    public void loadData(WizardContext context) {
        StringBuilder summary = new StringBuilder();

        summary.append("=".repeat(50)).append("\n");
        summary.append("           MACHINE SETUP SUMMARY\n");
        summary.append("=".repeat(50)).append("\n\n");

        String name = context.getData("machine.name", String.class, "Unnamed Machine");
        summary.append("Name: ").append(name).append("\n\n");

        double x = context.getData("machine.workArea.x", Double.class, 300.0);
        double y = context.getData("machine.workArea.y", Double.class, 300.0);
        double z = context.getData("machine.workArea.z", Double.class, 100.0);
        summary.append("Work Area:\n");
        summary.append(String.format("  X: %.1f mm\n", x));
        summary.append(String.format("  Y: %.1f mm\n", y));
        summary.append(String.format("  Z: %.1f mm\n\n", z));

        double maxFeed = context.getData("machine.maxFeedRate", Double.class, 5000.0);
        double maxCut = context.getData("machine.maxCuttingRate", Double.class, 3000.0);
        summary.append("Feed Rates:\n");
        summary.append(String.format("  Max Rapid: %.0f mm/min\n", maxFeed));
        summary.append(String.format("  Max Cutting: %.0f mm/min\n\n", maxCut));

        boolean spindleControl = context.getData("machine.spindleControl", Boolean.class, true);
        summary.append("Spindle:\n");
        summary.append("  VFD Control: ").append(spindleControl ? "Yes" : "No").append("\n");
        if (spindleControl) {
            int minRpm = context.getData("machine.minRpm", Integer.class, 10000);
            int maxRpm = context.getData("machine.maxRpm", Integer.class, 30000);
            summary.append(String.format("  RPM Range: %d - %d\n", minRpm, maxRpm));
        }
        double spinUpTime = context.getData("machine.spinUpTime", Double.class, 2.0);
        summary.append(String.format("  Spin-up Time: %.1f sec\n", spinUpTime));
        boolean toolChange = context.getData("machine.toolChange", Boolean.class, false);
        summary.append("  Tool Change: ").append(toolChange ? "Yes" : "No").append("\n\n");

        boolean mistCoolant = context.getData("machine.mistCoolant", Boolean.class, false);
        boolean airCoolant = context.getData("machine.airCoolant", Boolean.class, false);
        summary.append("Coolant:\n");
        if (!mistCoolant && !airCoolant) {
            summary.append("  None configured\n\n");
        } else {
            if (mistCoolant) summary.append("  Mist (M7): Enabled\n");
            if (airCoolant) summary.append("  Air (M8): Enabled\n");
            summary.append("\n");
        }

        summary.append("=".repeat(50)).append("\n");
        summary.append("Click 'Finish' to create this machine.\n");

        summaryArea.setText(summary.toString());
    }

    @Override
    public void saveData(WizardContext context) {
        // Nothing to save here
    }
}
