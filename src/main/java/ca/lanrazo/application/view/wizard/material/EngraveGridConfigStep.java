/*
 * Collects the engrave grid's row and column counts and its feed and power bounds, and moves them
 * between spinners and the shared wizard context under the public KEY_ constants. The constructor
 * builds the spinners once. loadData fills them from the context, falling back to the spinners'
 * own start values. saveData writes all six back. validate only requires each maximum to be
 * strictly above its minimum. MaterialTuningRequests.engrave reads the same keys to build the grid
 * request, so the constants are the contract between the two.
 */
package ca.lanrazo.application.view.wizard.material;

import ca.lanrazo.application.view.wizard.BaseWizardStep;
import ca.lanrazo.application.view.wizard.ValidationResult;
import ca.lanrazo.application.view.wizard.WizardContext;

import javafx.scene.control.Spinner;

/**
 * Engrave grid config: rows x cols dimensions and feed/power ranges. Uses a
 * 2D grid where power varies down the rows and feed across the columns.
 */
public class EngraveGridConfigStep extends BaseWizardStep {

    /**
     * MaterialTuningRequests.engrave reads these keys back through the constants, so both sides
     * must use the constant rather than a copied literal.
     */
    public static final String KEY_ROWS = "engrave.rows";
    public static final String KEY_COLS = "engrave.cols";
    public static final String KEY_FEED_MIN = "engrave.feedMin";
    public static final String KEY_FEED_MAX = "engrave.feedMax";
    public static final String KEY_POWER_MIN = "engrave.powerMin";
    public static final String KEY_POWER_MAX = "engrave.powerMax";

    /**
     * All six spinners are assigned in buildContent, which the constructor runs, so validate,
     * loadData and saveData can use them without null checks.
     */
    private Spinner<Integer> rowsSpinner;
    private Spinner<Integer> colsSpinner;
    private Spinner<Double> feedMinSpinner;
    private Spinner<Double> feedMaxSpinner;
    private Spinner<Integer> powerMinSpinner;
    private Spinner<Integer> powerMaxSpinner;

    public EngraveGridConfigStep() { buildContent(); }

    private void buildContent() {
        addSectionHeader("Engrave Tuning Grid");
        addDescription("Each cell is a 6 mm square engraved at one (feed, power) combination. " +
                "After running, you'll pick the cell that produced the cleanest mark without scorching. " +
                "Defaults below are broad starting bounds — narrow them once you've done a first pass " +
                "and have a sense of where the working envelope is.");

        addSpacing(10);
        // Each axis allows 2 to 10 cells and starts at 5, so a grid has between 4 and 100 cells;
        // the default 5 x 5 gives 25.
        rowsSpinner = addIntSpinner("Rows (power axis):", 2, 10, 5);
        colsSpinner = addIntSpinner("Columns (feed axis):", 2, 10, 5);

        addSpacing(8);
        // The step is 100 mm/min. The start values 500 and 3000 match the fallbacks in loadData,
        // so a fresh context and a fresh step show the same numbers.
        feedMinSpinner = addDoubleSpinner("Min feed (mm/min):", 100, 10000, 500, 100);
        feedMaxSpinner = addDoubleSpinner("Max feed (mm/min):", 100, 10000, 3000, 100);

        addSpacing(8);
        // S values run from 1 to 1000; the defaults 64 and 255 match the loadData fallbacks.
        powerMinSpinner = addIntSpinner("Min power (S value):", 1, 1000, 64);
        powerMaxSpinner = addIntSpinner("Max power (S value):", 1, 1000, 255);
    }

    @Override public String getStepId() { return "engrave-grid-config"; }
    @Override public String getTitle() { return "Engrave Grid"; }

    @Override
    public ValidationResult validate() {
        // The comparison is strict, so equal bounds such as 500/500 are rejected. Feed is checked
        // first, so when both ranges are bad only the feed error is reported.
        if (feedMaxSpinner.getValue() <= feedMinSpinner.getValue()) {
            return ValidationResult.fieldError("Feed", "Max feed must exceed min feed");
        }
        if (powerMaxSpinner.getValue() <= powerMinSpinner.getValue()) {
            return ValidationResult.fieldError("Power", "Max power must exceed min power");
        }
        return ValidationResult.success();
    }

    @Override
    public void loadData(WizardContext ctx) {
        // Each read passes a default, so keys missing from a new context leave the spinners at the
        // same values buildContent gave them.
        rowsSpinner.getValueFactory().setValue(ctx.getData(KEY_ROWS, Integer.class, 5));
        colsSpinner.getValueFactory().setValue(ctx.getData(KEY_COLS, Integer.class, 5));
        feedMinSpinner.getValueFactory().setValue(ctx.getData(KEY_FEED_MIN, Double.class, 500.0));
        feedMaxSpinner.getValueFactory().setValue(ctx.getData(KEY_FEED_MAX, Double.class, 3000.0));
        powerMinSpinner.getValueFactory().setValue(ctx.getData(KEY_POWER_MIN, Integer.class, 64));
        powerMaxSpinner.getValueFactory().setValue(ctx.getData(KEY_POWER_MAX, Integer.class, 255));
    }

    @Override
    public void saveData(WizardContext ctx) {
        // Values are written without validating; the boxed Integer and Double types match the
        // classes loadData asks for when reading them back.
        ctx.setData(KEY_ROWS, rowsSpinner.getValue());
        ctx.setData(KEY_COLS, colsSpinner.getValue());
        ctx.setData(KEY_FEED_MIN, feedMinSpinner.getValue());
        ctx.setData(KEY_FEED_MAX, feedMaxSpinner.getValue());
        ctx.setData(KEY_POWER_MIN, powerMinSpinner.getValue());
        ctx.setData(KEY_POWER_MAX, powerMaxSpinner.getValue());
    }
}
