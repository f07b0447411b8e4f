/*
 * Runs a five-step dialog that gathers a machine's name, work area, feed limits, spindle and
 * coolant settings into a shared WizardContext. On finish it turns those values into a machine
 * record through MachineService and returns it as the dialog result. Both constructors build a
 * fresh step list; the second resumes from a saved context instead of starting empty. The static
 * helpers query saved sessions of this wizard type, so a caller can offer to resume before opening
 * a new dialog.
 */
package ca.lanrazo.application.view.wizard.machine;

import ca.lanrazo.api.dto.library.MachineDto;
import ca.lanrazo.application.controller.library.MachineFormData;
import ca.lanrazo.application.controller.library.MachineForms;
import ca.lanrazo.application.service.MachineService;
import ca.lanrazo.application.view.wizard.WizardContext;
import ca.lanrazo.application.view.wizard.WizardDialog;
import ca.lanrazo.application.view.wizard.WizardStep;

import java.util.List;

import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wizard for setting up a new machine configuration.
 *
 * Guides users through defining their machine's capabilities:
 * - Basic info
 * - Work area dimensions
 * - Spindle configuration
 * - Coolant options
 * - Review
 */
public class MachineSetupWizard extends WizardDialog<MachineDto> {

    private static final Logger log = LoggerFactory.getLogger(MachineSetupWizard.class);

    /**
     * Passed to the base dialog and to the session queries below, so saved sessions are matched to
     * this wizard by this string.
     */
    public static final String WIZARD_TYPE = "machine-setup";

    private final MachineService machineService;

    public MachineSetupWizard(Window owner, MachineService machineService) {
        super(WIZARD_TYPE, createSteps());
        this.machineService = machineService;
        initOwner(owner);
    }

    /**
     * Resumes an interrupted setup: the step objects are new, but they load their values from the
     * given context.
     */
    public MachineSetupWizard(Window owner, MachineService machineService, WizardContext existingContext) {
        super(WIZARD_TYPE, createSteps(), existingContext);
        this.machineService = machineService;
        initOwner(owner);
    }

    private static List<WizardStep> createSteps() {
        return List.of(
            new BasicInfoStep(),
            new WorkAreaStep(),
            new SpindleConfigStep(),
            new CoolantConfigStep(),
            new MachineReviewStep()
        );
    }

    @Override
    protected String getWizardTitle() {
        return "Machine Setup Wizard";
    }

    @Override
    protected void finish() {
        WizardContext ctx = getContext();

        // Gather data
        String name = ctx.getData("machine.name", String.class, "Unnamed Machine");
        // Each key falls back to a default when no step stored it, so finishing from a sparse
        // context still yields a 300 × 300 × 100 work area and 5000/3000 feed limits.
        double workX = ctx.getData("machine.workArea.x", Double.class, 300.0);
        double workY = ctx.getData("machine.workArea.y", Double.class, 300.0);
        double workZ = ctx.getData("machine.workArea.z", Double.class, 100.0);
        double maxFeed = ctx.getData("machine.maxFeedRate", Double.class, 5000.0);
        double maxCut = ctx.getData("machine.maxCuttingRate", Double.class, 3000.0);
        boolean spindleControl = ctx.getData("machine.spindleControl", Boolean.class, true);
        int minRpm = ctx.getData("machine.minRpm", Integer.class, 10000);
        int maxRpm = ctx.getData("machine.maxRpm", Integer.class, 30000);
        double spinUpTime = ctx.getData("machine.spinUpTime", Double.class, 2.0);
        boolean mistCoolant = ctx.getData("machine.mistCoolant", Boolean.class, false);
        boolean airCoolant = ctx.getData("machine.airCoolant", Boolean.class, false);
        boolean toolChange = ctx.getData("machine.toolChange", Boolean.class, false);

        // Create machine
        MachineFormData formData = new MachineFormData(
            name,
            spindleControl ? minRpm : 0,
            spindleControl ? maxRpm : 0,
            maxFeed, maxCut, workX, workY, workZ,
            spindleControl, spinUpTime,
            mistCoolant, airCoolant, toolChange,
            spindleControl, false,
            "grbl",
            0.0, 0.0, 0.0, 0.0
        );

        // When spindle control is off, both RPM limits are passed as 0 whatever was entered, e.g.
        // min 10000 and max 30000 become 0 and 0. If createMachine throws, the result is never set
        // and the base finish is not reached.
        MachineDto machine = machineService.createMachine(MachineForms.toWriteDto(formData));
        log.info("Created new machine: {}", name);

        // Stores the created machine as the dialog result before the base finish runs.
        setWizardResult(machine);
        super.finish();
    }

    /**
     * Check if there are any incomplete machine setup sessions.
     */
    public static boolean hasIncompleteSessions() {
        return WizardDialog.hasIncompleteSessions(WIZARD_TYPE);
    }

    /**
     * Get the most recent incomplete session info.
     */
    public static WizardContext getMostRecentSession() {
        return WizardDialog.getMostRecentSession(WIZARD_TYPE);
    }
}
