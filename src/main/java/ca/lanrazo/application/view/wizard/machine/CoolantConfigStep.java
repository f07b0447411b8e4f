/*
 * Maps two check boxes, mist and air, to two Boolean keys in the context. Every combination passes
 * validation; both boxes start unticked, and loadData falls back to unticked when a key is absent.
 */
package ca.lanrazo.application.view.wizard.machine;

import ca.lanrazo.application.view.wizard.BaseWizardStep;
import ca.lanrazo.application.view.wizard.ValidationResult;
import ca.lanrazo.application.view.wizard.WizardContext;

import javafx.scene.control.CheckBox;

/**
 * Which coolant outputs the machine has.
 */
public class CoolantConfigStep extends BaseWizardStep {

    /**
     * Stored as Boolean, which JSON reads back as Boolean, so getData with Boolean.class needs no
     * conversion.
     */
    private static final String KEY_MIST = "machine.mistCoolant";
    private static final String KEY_AIR = "machine.airCoolant";

    private CheckBox mistCheck;
    private CheckBox airCheck;

    public CoolantConfigStep() {
        buildContent();
    }

    private void buildContent() {
        addSectionHeader("Coolant");
        addDescription("Tick the coolant outputs your controller can switch: mist with M7, air "
                + "with M8, both off with M9. Leave both unticked if the machine has no coolant "
                + "control.");

        addSpacing(10);

        // Starting unticked matches loadData's fallback, so the box looks the same before and
        // after the first load.
        mistCheck = addCheckBox("Mist coolant (M7)", false);
        airCheck = addCheckBox("Air blast (M8)", false);
    }

    @Override
    public String getStepId() {
        return "machine-coolant";
    }

    @Override
    public String getTitle() {
        return "Coolant";
    }

    @Override
    public ValidationResult validate() {
        // Any combination is valid, including none.
        return ValidationResult.success();
    }

    @Override
    public void loadData(WizardContext ctx) {
        // The false fallback covers a context that has never passed through this step, such as a
        // fresh session.
        mistCheck.setSelected(ctx.getData(KEY_MIST, Boolean.class, false));
        airCheck.setSelected(ctx.getData(KEY_AIR, Boolean.class, false));
    }

    @Override
    public void saveData(WizardContext ctx) {
        // isSelected is boxed to Boolean here, the type loadData asks for.
        ctx.setData(KEY_MIST, mistCheck.isSelected());
        ctx.setData(KEY_AIR, airCheck.isSelected());
    }
}
