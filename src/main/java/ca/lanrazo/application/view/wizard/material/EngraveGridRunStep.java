/*
 * Fills in the engrave-specific parts of AbstractGridRunStep: the request built by
 * MaterialTuningRequests.engrave, the header and instruction text, and the file names offered for
 * project and G-code export. MaterialTuningWizard gives the same GridRunState to
 * EngraveResultStep, which is how that step sees this run's result.
 */
package ca.lanrazo.application.view.wizard.material;

import ca.lanrazo.api.dto.library.MaterialTuningGridRequest;
import ca.lanrazo.application.ApplicationContext;
import ca.lanrazo.application.view.wizard.WizardContext;

/**
 * Runs the engrave grid — the 2D {@code (feed, power)} variant of
 * {@link CutGridRunStep}. Supplies the engrave request, texts and file names.
 */
public class EngraveGridRunStep extends AbstractGridRunStep {

    /**
     * The state is shared with EngraveResultStep, not owned here.
     */
    public EngraveGridRunStep(ApplicationContext ctx, GridRunState state) {
        super(ctx, state);
    }

    @Override
    MaterialTuningGridRequest request(WizardContext ctx, String machineId) {
        // The machine id is passed through as the request's machine profile id.
        return MaterialTuningRequests.engrave(ctx, machineId);
    }

    @Override String headerText() { return "Run the Engrave Grid"; }

    @Override
    String descriptionText() {
        return "1. 'Save Project' to write a .mcam with the test grid, or 'Save G-code' to export it.\n" +
               "2. Run the grid on your laser (focus to the surface; engraving happens at Z=0).\n" +
               "3. Cells run safest-first (high feed, low power) so anything catastrophic happens last " +
               "and you can abort early.\n" +
               "4. Come back and click Next to record which cell engraved cleanest.";
    }

    /**
     * Only the suffixes differ between the project file and the G-code file; the shared stem
     * identifies both as engrave output.
     */
    @Override String projectFileName() { return "engrave-tune.mcam"; }
    @Override String gcodeFileName() { return "engrave-tune.nc"; }

    @Override public String getStepId() { return "engrave-grid-run"; }
    @Override public String getTitle() { return "Run Engrave Grid"; }
}
