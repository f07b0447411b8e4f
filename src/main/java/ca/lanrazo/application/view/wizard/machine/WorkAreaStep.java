/*
 * Collects the X, Y and Z travel and two feed limits as Double values under five context keys. The
 * spinner ranges alone bound the input, so validate always succeeds. loadData falls back to the
 * spinners' own initial values, so a fresh context shows the same numbers as a new step.
 */
package ca.lanrazo.application.view.wizard.machine;

import ca.lanrazo.application.view.wizard.BaseWizardStep;
import ca.lanrazo.application.view.wizard.ValidationResult;
import ca.lanrazo.application.view.wizard.WizardContext;

import javafx.scene.control.Spinner;

/**
 * Work area dimensions and the feed rate limits of the machine.
 */
public class WorkAreaStep extends BaseWizardStep {

    /**
     * Units follow the labels: millimetres for travel, millimetres per minute for the feed limits.
     */
    private static final String KEY_WORK_X = "machine.workArea.x";
    private static final String KEY_WORK_Y = "machine.workArea.y";
    private static final String KEY_WORK_Z = "machine.workArea.z";
    private static final String KEY_MAX_FEED = "machine.maxFeedRate";
    private static final String KEY_MAX_CUT = "machine.maxCuttingRate";

    private Spinner<Double> workXSpinner;
    private Spinner<Double> workYSpinner;
    private Spinner<Double> workZSpinner;
    private Spinner<Double> maxFeedSpinner;
    private Spinner<Double> maxCutSpinner;

    public WorkAreaStep() {
        buildContent();
    }

    private void buildContent() {
        addSectionHeader("Work Area");
        addDescription("Enter the travel of each axis, the largest piece of stock the machine can "
                + "reach. Toolpaths and previews are checked against this area.");

        addSpacing(10);

        // Every lower bound is above zero, so the machine always has a usable area and feeds.
        workXSpinner = addDoubleSpinner("X travel (mm):", 10, 5000, 300, 10);
        // Y uses the same range as X; Z has its own bounds, 5 to 1000 with 100 to start.
        workYSpinner = addDoubleSpinner("Y travel (mm):", 10, 5000, 300, 10);
        workZSpinner = addDoubleSpinner("Z travel (mm):", 5, 1000, 100, 5);

        addSpacing(10);
        addSectionHeader("Feed Rates");
        addDescription("The rapid rate is used for moves in the air, the cutting rate caps the "
                + "feed of moves in material.");

        // The rapid limit's lower bound is 100 and the cutting limit's is 10; each is bounded on
        // its own and neither spinner limits the other.
        maxFeedSpinner = addDoubleSpinner("Max rapid (mm/min):", 100, 100000, 5000, 100);
        maxCutSpinner = addDoubleSpinner("Max cutting (mm/min):", 10, 100000, 3000, 100);
    }

    @Override
    public String getStepId() {
        return "machine-work-area";
    }

    @Override
    public String getTitle() {
        return "Work Area & Feed Rates";
    }

    @Override
    public ValidationResult validate() {
        // The spinner ranges keep every value positive.
        return ValidationResult.success();
    }

    @Override
    public void loadData(WizardContext ctx) {
        // The fallbacks are the defaults the machine wizards use at Finish.
        workXSpinner.getValueFactory().setValue(ctx.getData(KEY_WORK_X, Double.class, 300.0));
        // getData turns an Integer read back from JSON into Double, for example 300 into 300.0, so
        // setValue always receives a Double.
        workYSpinner.getValueFactory().setValue(ctx.getData(KEY_WORK_Y, Double.class, 300.0));
        workZSpinner.getValueFactory().setValue(ctx.getData(KEY_WORK_Z, Double.class, 100.0));
        maxFeedSpinner.getValueFactory().setValue(ctx.getData(KEY_MAX_FEED, Double.class, 5000.0));
        maxCutSpinner.getValueFactory().setValue(ctx.getData(KEY_MAX_CUT, Double.class, 3000.0));
    }

    @Override
    public void saveData(WizardContext ctx) {
        // Spinner values are saved as Double, the type loadData asks for.
        ctx.setData(KEY_WORK_X, workXSpinner.getValue());
        ctx.setData(KEY_WORK_Y, workYSpinner.getValue());
        ctx.setData(KEY_WORK_Z, workZSpinner.getValue());
        ctx.setData(KEY_MAX_FEED, maxFeedSpinner.getValue());
        ctx.setData(KEY_MAX_CUT, maxCutSpinner.getValue());
    }
}
