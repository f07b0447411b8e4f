/*
 * Collects spindle settings into five context keys: whether speed is set by G-code, the min and
 * max RPM, the spin-up time and tool-change support. The speed-control check box enables or
 * disables the two RPM spinners, through a listener while the step is open and through an explicit
 * call at the end of every load. validate checks the RPM range only while speed control is on, and
 * saveData writes all five values either way.
 */
package ca.lanrazo.application.view.wizard.machine;

import ca.lanrazo.application.view.wizard.BaseWizardStep;
import ca.lanrazo.application.view.wizard.ValidationResult;
import ca.lanrazo.application.view.wizard.WizardContext;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;

/**
 * Spindle speed control, RPM range, spin-up time and tool change support.
 */
public class SpindleConfigStep extends BaseWizardStep {

    /**
     * These keys are stored in saved sessions; the values are Boolean, Integer and Double as
     * saveData writes them.
     */
    private static final String KEY_SPINDLE_CONTROL = "machine.spindleControl";
    private static final String KEY_MIN_RPM = "machine.minRpm";
    private static final String KEY_MAX_RPM = "machine.maxRpm";
    private static final String KEY_SPIN_UP_TIME = "machine.spinUpTime";
    private static final String KEY_TOOL_CHANGE = "machine.toolChange";

    private CheckBox spindleControlCheck;
    private Spinner<Integer> minRpmSpinner;
    private Spinner<Integer> maxRpmSpinner;
    private Spinner<Double> spinUpSpinner;
    private CheckBox toolChangeCheck;

    public SpindleConfigStep() {
        buildContent();
    }

    private void buildContent() {
        addSectionHeader("Spindle");
        addDescription("With VFD control the spindle speed is set from the G-code (S word) within "
                + "the RPM range below. Without it the speed is set by hand and the program sends "
                + "no RPM limits.");

        addSpacing(10);

        spindleControlCheck = addCheckBox("VFD control (spindle speed set by G-code)", true);
        // Both RPM spinners allow 0 to 100000; their initial 10000 and 30000 match loadData's
        // fallbacks.
        minRpmSpinner = addIntSpinner("Min RPM:", 0, 100000, 10000);
        maxRpmSpinner = addIntSpinner("Max RPM:", 0, 100000, 30000);
        ((SpinnerValueFactory.IntegerSpinnerValueFactory) minRpmSpinner.getValueFactory()).setAmountToStepBy(1000);
        ((SpinnerValueFactory.IntegerSpinnerValueFactory) maxRpmSpinner.getValueFactory()).setAmountToStepBy(1000);
        // Spin-up time runs from 0 to 60 seconds and starts at 2.0, the value loadData also uses
        // as its fallback.
        spinUpSpinner = addDoubleSpinner("Spin-up time (sec):", 0, 60, 2.0, 0.5);

        // The RPM range only applies with speed control; Finish sends 0/0 without it.
        spindleControlCheck.selectedProperty().addListener((obs, oldVal, on) -> updateRpmEnabled());

        addSpacing(10);
        // Tool change is independent of speed control and stays enabled either way.
        toolChangeCheck = addCheckBox("Supports tool change (M6)", false);
    }

    private void updateRpmEnabled() {
        // Reads the check box itself rather than a listener argument, so loadData can call this
        // too.
        boolean on = spindleControlCheck.isSelected();
        minRpmSpinner.setDisable(!on);
        maxRpmSpinner.setDisable(!on);
    }

    @Override
    public String getStepId() {
        return "machine-spindle";
    }

    @Override
    public String getTitle() {
        return "Spindle";
    }

    @Override
    public ValidationResult validate() {
        // Example: min 10000 and max 10000 fails because of >=, and so does 30000 over 10000; with
        // speed control off, 30000 over 10000 passes.
        if (spindleControlCheck.isSelected() && minRpmSpinner.getValue() >= maxRpmSpinner.getValue()) {
            // "RPM" names neither spinner on its own; the message is about the pair.
            return ValidationResult.fieldError("RPM", "Max RPM must exceed min RPM");
        }
        return ValidationResult.success();
    }

    @Override
    public void loadData(WizardContext ctx) {
        spindleControlCheck.setSelected(ctx.getData(KEY_SPINDLE_CONTROL, Boolean.class, true));
        // getData turns a number of another type into Integer, so a value read back from JSON
        // still suits the spinner.
        minRpmSpinner.getValueFactory().setValue(ctx.getData(KEY_MIN_RPM, Integer.class, 10000));
        maxRpmSpinner.getValueFactory().setValue(ctx.getData(KEY_MAX_RPM, Integer.class, 30000));
        // A whole number read from JSON comes back as Integer; getData turns it into Double, for
        // example 2 into 2.0.
        spinUpSpinner.getValueFactory().setValue(ctx.getData(KEY_SPIN_UP_TIME, Double.class, 2.0));
        toolChangeCheck.setSelected(ctx.getData(KEY_TOOL_CHANGE, Boolean.class, false));
        // Set explicitly: the listener only fires when the check box changes.
        updateRpmEnabled();
    }

    @Override
    public void saveData(WizardContext ctx) {
        // The RPM values are saved even while their spinners are disabled, so they come back when
        // speed control is ticked again.
        ctx.setData(KEY_SPINDLE_CONTROL, spindleControlCheck.isSelected());
        ctx.setData(KEY_MIN_RPM, minRpmSpinner.getValue());
        ctx.setData(KEY_MAX_RPM, maxRpmSpinner.getValue());
        ctx.setData(KEY_SPIN_UP_TIME, spinUpSpinner.getValue());
        ctx.setData(KEY_TOOL_CHANGE, toolChangeCheck.isSelected());
    }
}
