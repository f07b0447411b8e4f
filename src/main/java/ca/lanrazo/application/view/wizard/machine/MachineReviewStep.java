package ca.lanrazo.application.view.wizard.machine;

import ca.lanrazo.application.view.wizard.setup.SetupReviewStep;

/**
 * Last step of the machine wizard: the same read-only summary of the entered machine values as
 * the initial setup's review step.
 */
public class MachineReviewStep extends SetupReviewStep {

    @Override
    public String getStepId() {
        return "machine-review";
    }
}
