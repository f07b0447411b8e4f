package ca.lanrazo.application.view.wizard;

import javafx.scene.Node;

/**
 * One page of a {@link WizardDialog}.
 *
 * <p>The dialog calls {@link #loadData} and then {@link #onEnter} each time the step is shown.
 * Next calls {@link #onLeave}, {@link #validate} and, when valid, {@link #saveData}; Previous and
 * Save &amp; Exit save without validating.
 */
public interface WizardStep {

    /** Stable identifier of the step. */
    String getStepId();

    /** Title shown in the wizard header. */
    String getTitle();

    /** The node placed in the wizard's content area. */
    Node getContent();

    /**
     * Whether the step is shown for the current context. Evaluated again on every navigation, so
     * the answer may follow the data entered on earlier steps.
     */
    default boolean isApplicable(WizardContext ctx) {
        return true;
    }

    /** Fill the controls from the context; called on every showing of the step. */
    void loadData(WizardContext ctx);

    /** Write the controls' values into the context. */
    void saveData(WizardContext ctx);

    /** Check the controls before Next moves on. */
    ValidationResult validate();

    /** Called after the step is shown. */
    default void onEnter() {
    }

    /** Called when Next or Previous leaves the step, before validation. */
    default void onLeave() {
    }
}
