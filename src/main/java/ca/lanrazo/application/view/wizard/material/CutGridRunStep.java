/*
 * Supplies the cut wizard's pieces to the shared run step: the request comes from
 * MaterialTuningRequests.cut, and the header, instructions and default save names are fixed
 * cut-specific text.
 */
package ca.lanrazo.application.view.wizard.material;

import ca.lanrazo.api.dto.library.MaterialTuningGridRequest;
import ca.lanrazo.application.ApplicationContext;
import ca.lanrazo.application.view.wizard.WizardContext;

/**
 * Run step of the cut-tuning wizard — generate, save, and acknowledge the
 * grid run. Wraps {@link AbstractGridRunStep} with cut-specific request
 * building and text.
 */
public class CutGridRunStep extends AbstractGridRunStep {

    public CutGridRunStep(ApplicationContext applicationContext, GridRunState state) {
        super(applicationContext, state);
    }

    @Override
    MaterialTuningGridRequest request(WizardContext ctx, String machineId) {
        // Receives the context cached at load and the machine id resolved by the base class, and
        // returns whatever the cut builder produces.
        return MaterialTuningRequests.cut(ctx, machineId);
    }

    @Override
    String headerText() {
        return "Run the Cut Grid";
    }

    @Override
    String descriptionText() {
        return "1. 'Save Project' to write a .mcam with the cut-test grid, or 'Save G-code' to export it.\n"
            + "2. Run the grid on your laser. Each cell cuts at a different feed / pass count.\n"
            + "3. Cells run safest-first (high feed, fewest passes) so the most aggressive cut is last.\n"
            + "4. Come back and click Next to record which cell cut cleanly through.";
    }

    @Override
    String projectFileName() {
        // Only the name pre-filled in the save dialog; the user can change it, and the G-code
        // default below shares the same stem.
        return "cut-tune.mcam";
    }

    @Override
    String gcodeFileName() {
        return "cut-tune.nc";
    }

    @Override
    public String getStepId() {
        return "cut-grid-run";
    }

    @Override
    public String getTitle() {
        return "Run Cut Grid";
    }
}
