/*
 * Collects the machine name under the key "machine.name". loadData puts the stored name in the
 * text field, or an empty string for a fresh context; validate requires a value through the base
 * class's required check, and saveData stores the trimmed text.
 */
package ca.lanrazo.application.view.wizard.machine;

import ca.lanrazo.application.view.wizard.BaseWizardStep;
import ca.lanrazo.application.view.wizard.ValidationResult;
import ca.lanrazo.application.view.wizard.WizardContext;

import javafx.scene.control.TextField;

/**
 * Machine name. The machine wizards create the machine under this name at Finish.
 */
public class BasicInfoStep extends BaseWizardStep {

    /**
     * Saved sessions hold their data under this key, so renaming it means resumed sessions lose
     * the name.
     */
    private static final String KEY_NAME = "machine.name";

    private TextField nameField;

    public BasicInfoStep() {
        // The controls exist once the constructor returns, so the dialog can call loadData right
        // away.
        buildContent();
    }

    private void buildContent() {
        addSectionHeader("Machine Information");
        addDescription("Give your machine a name. It appears in the machine menu and in the "
                + "project settings, so pick something you will recognise, such as the make and "
                + "model of your CNC router.");

        addSpacing(10);

        nameField = addTextField("Machine name:", "", "e.g. Shapeoko 4, 3018 Pro, Workshop Router");
    }

    @Override
    public String getStepId() {
        return "machine-basic-info";
    }

    @Override
    public String getTitle() {
        return "Machine Info";
    }

    @Override
    public ValidationResult validate() {
        return validateRequired(nameField, "Machine name");
    }

    @Override
    public void loadData(WizardContext ctx) {
        // The "" fallback keeps a fresh context from putting null text into the field.
        nameField.setText(ctx.getData(KEY_NAME, String.class, ""));
    }

    @Override
    public void saveData(WizardContext ctx) {
        // Trimmed, since the name is shown in menus and lists.
        ctx.setData(KEY_NAME, nameField.getText().trim());
    }
}
