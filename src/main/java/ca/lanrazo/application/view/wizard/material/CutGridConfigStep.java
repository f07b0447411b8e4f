/*
 * Collects the cut-grid settings (grid size, feed range, pass-count range and one fixed power
 * value) in spinners, checks the two ranges and copies the values into the wizard context under
 * the public cut.* keys. loadData fills the spinners from the context or from defaults, and
 * saveData writes every spinner back, so revisiting the step shows the last saved values.
 */
package ca.lanrazo.application.view.wizard.material;

import ca.lanrazo.application.view.wizard.BaseWizardStep;
import ca.lanrazo.application.view.wizard.ValidationResult;
import ca.lanrazo.application.view.wizard.WizardContext;

import javafx.scene.control.Spinner;

/**
 * Pick the grid shape and the (feed × passes) sweep for a cut-test grid.
 * Power is fixed — the matrix explores feed and pass count only. zStep is
 * derived per cell from the material's thickness so each cell descends to
 * the full thickness.
 *
 * <p>Default 5×5. Generation runs only once {@link CutGridRunStep} is loaded.
 */
public class CutGridConfigStep extends BaseWizardStep {

    // Context keys
    public static final String KEY_ROWS = "cut.rows";
    public static final String KEY_COLS = "cut.cols";
    public static final String KEY_FEED_MIN = "cut.feedMin";
    public static final String KEY_FEED_MAX = "cut.feedMax";
    public static final String KEY_PASSES_MIN = "cut.passesMin";
    public static final String KEY_PASSES_MAX = "cut.passesMax";
    public static final String KEY_POWER = "cut.power";

    // UI components
    private Spinner<Integer> rowsSpinner;
    private Spinner<Integer> colsSpinner;
    private Spinner<Double> feedMinSpinner;
    private Spinner<Double> feedMaxSpinner;
    private Spinner<Integer> passesMinSpinner;
    private Spinner<Integer> passesMaxSpinner;
    private Spinner<Integer> powerSpinner;

    public CutGridConfigStep() {
        buildContent();
    }

    private void buildContent() {
        addSectionHeader("Cut Tuning Grid");
        addDescription("Each cell is a 6 mm square cut at one (feed, pass-count) combination at fixed "
            + "power. zStep is derived per cell from the material thickness so every cell descends "
            + "to the full thickness — the cell that cleanly cuts through with the fewest passes × "
            + "highest feed wins. Power is typically the laser's max for cuts; lower it only if "
            + "you've found a material that responds better to less.");
        addSpacing(10);

        // Rows take 2 to 12 and columns 2 to 10, both starting at 5, giving the default 5×5 grid
        // of 25 cells.
        rowsSpinner = addIntSpinner("Rows (pass count axis):", 2, 12, 5);
        colsSpinner = addIntSpinner("Columns (feed axis):", 2, 10, 5);
        addSpacing(8);
        // Both feed spinners share the 20–5000 mm/min range and start at 80 and 400; validate, not
        // the spinners, keeps max above min.
        feedMinSpinner = addDoubleSpinner("Min feed (mm/min):", 20, 5000, 80, 20);
        feedMaxSpinner = addDoubleSpinner("Max feed (mm/min):", 20, 5000, 400, 20);
        addSpacing(8);
        passesMinSpinner = addIntSpinner("Min passes:", 1, 30, 1);
        passesMaxSpinner = addIntSpinner("Max passes:", 1, 30, 6);
        addSpacing(8);
        // Power is one value for the whole grid, from 1 to 1000, starting at 255.
        powerSpinner = addIntSpinner("Power (S value, fixed):", 1, 1000, 255);
    }

    @Override
    public String getStepId() {
        return "cut-grid-config";
    }

    @Override
    public String getTitle() {
        return "Cut Grid";
    }

    @Override
    public ValidationResult validate() {
        // Feed needs a strictly larger max, so min 80 with max 80 is rejected, while passes only
        // need max ≥ min, so min 3 with max 3 is accepted. Row and column counts are not checked
        // here beyond the spinner ranges.
        if (feedMaxSpinner.getValue() <= feedMinSpinner.getValue()) {
            return ValidationResult.fieldError("Feed", "Max feed must exceed min feed");
        }
        if (passesMaxSpinner.getValue() < passesMinSpinner.getValue()) {
            return ValidationResult.fieldError("Passes", "Max passes must be >= min passes");
        }
        return ValidationResult.success();
    }

    @Override
    public void loadData(WizardContext ctx) {
        // Defaults here match the spinner start values, so a first visit with an empty context
        // shows the same 5×5, 80–400, 1–6, 255 setup.
        rowsSpinner.getValueFactory().setValue(ctx.getData(KEY_ROWS, Integer.class, 5));
        colsSpinner.getValueFactory().setValue(ctx.getData(KEY_COLS, Integer.class, 5));
        feedMinSpinner.getValueFactory().setValue(ctx.getData(KEY_FEED_MIN, Double.class, 80.0));
        feedMaxSpinner.getValueFactory().setValue(ctx.getData(KEY_FEED_MAX, Double.class, 400.0));
        passesMinSpinner.getValueFactory().setValue(ctx.getData(KEY_PASSES_MIN, Integer.class, 1));
        passesMaxSpinner.getValueFactory().setValue(ctx.getData(KEY_PASSES_MAX, Integer.class, 6));
        powerSpinner.getValueFactory().setValue(ctx.getData(KEY_POWER, Integer.class, 255));
    }

    @Override
    public void saveData(WizardContext ctx) {
        // Every value is written even if unchanged, and the boxed Integer and Double types match
        // the classes loadData asks for on the way back.
        ctx.setData(KEY_ROWS, rowsSpinner.getValue());
        ctx.setData(KEY_COLS, colsSpinner.getValue());
        ctx.setData(KEY_FEED_MIN, feedMinSpinner.getValue());
        ctx.setData(KEY_FEED_MAX, feedMaxSpinner.getValue());
        ctx.setData(KEY_PASSES_MIN, passesMinSpinner.getValue());
        ctx.setData(KEY_PASSES_MAX, passesMaxSpinner.getValue());
        ctx.setData(KEY_POWER, powerSpinner.getValue());
    }
}
