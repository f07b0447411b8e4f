package ca.lanrazo.application.view.wizard.setup;

import ca.lanrazo.api.dto.library.MachineDto;
import ca.lanrazo.application.controller.library.MachineFormData;
import ca.lanrazo.application.controller.library.MachineForms;
import ca.lanrazo.application.service.MachineService;
import ca.lanrazo.application.view.wizard.WizardContext;
import ca.lanrazo.application.view.wizard.WizardDialog;
import ca.lanrazo.application.view.wizard.WizardStep;
import ca.lanrazo.application.view.wizard.machine.BasicInfoStep;
import ca.lanrazo.application.view.wizard.machine.CoolantConfigStep;
import ca.lanrazo.application.view.wizard.machine.SpindleConfigStep;
import ca.lanrazo.application.view.wizard.machine.WorkAreaStep;

import java.util.List;

import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initial setup wizard for first-run application configuration.
 * Guides users through creating their first machine profile:
 * <ol>
 *   <li>Basic machine info</li>
 *   <li>Work area and feed rates</li>
 *   <li>Spindle configuration</li>
 *   <li>Coolant configuration</li>
 *   <li>Final review</li>
 * </ol>
 */
public class InitialSetupWizard extends WizardDialog<SetupResult> {

    private static final Logger log = LoggerFactory.getLogger(InitialSetupWizard.class);

    public static final String WIZARD_TYPE = "initial-setup";

    private final MachineService machineService;
    private final Runnable onSetupComplete;

    /**
     * Create initial setup wizard for a new setup.
     *
     * @param owner           Parent window
     * @param machineService  Service for creating machines
     * @param onSetupComplete Callback when setup is complete
     */
    public InitialSetupWizard(Window owner,
                              MachineService machineService,
                              Runnable onSetupComplete) {
        this(owner, machineService, onSetupComplete, null);
    }

    /**
     * Create initial setup wizard, optionally resuming from a saved session.
     *
     * @param owner           Parent window
     * @param machineService  Service for creating machines
     * @param onSetupComplete Callback when setup is complete
     * @param existingContext Existing context to resume (null for new setup)
     */
    public InitialSetupWizard(Window owner,
                              MachineService machineService,
                              Runnable onSetupComplete,
                              WizardContext existingContext) {
        // createSteps is static because it runs inside the super(...) call, before any field of
        // this wizard is set. The list order is the page order.
        super(WIZARD_TYPE, createSteps(), existingContext);
        this.machineService = machineService;
        this.onSetupComplete = onSetupComplete;
        initOwner(owner);
    }

    /**
     * The review step comes last so its summary covers the values the earlier steps saved into the
     * context.
     */
    private static List<WizardStep> createSteps() {
        return List.of(
                new BasicInfoStep(), // Machine info
                new WorkAreaStep(), // Work area
                new SpindleConfigStep(), // Spindle
                new CoolantConfigStep(), // Coolant
                new SetupReviewStep() // Final review
        );
    }

    @Override
    protected String getWizardTitle() {
        return "LanraZo Initial Setup";
    }

    @Override
    protected void finish() {
        WizardContext ctx = getContext();

        SetupResult result = new SetupResult();

        // Create machine from context
        MachineDto machine = machineService.createMachine(MachineForms.toWriteDto(buildMachineFormData(ctx)));
        // The new machine becomes active before the callback runs, so the callback sees it. If
        // createMachine throws, no result is set and the callback does not run.
        machineService.setActiveMachine(machine);
        result.setMachine(machine);
        log.info("Created machine: {}", machine.name());

        // The callback is optional. It runs before the result is stored and before the dialog
        // finishes.
        if (onSetupComplete != null) {
            onSetupComplete.run();
        }

        setWizardResult(result);

        super.finish();
    }

    /**
     * Build the machine form data from the values collected by the machine steps.
     */
    private MachineFormData buildMachineFormData(WizardContext ctx) {
        // Each default applies only when no step stored that key.
        String name = ctx.getData("machine.name", String.class, "My CNC");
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

        // With spindle control off, both RPM limits are sent as 0, whatever was entered. The
        // spindleControl flag fills two fields, and the trailing values are fixed for every
        // machine created here.
        return new MachineFormData(
                name,
                spindleControl ? minRpm : 0,
                spindleControl ? maxRpm : 0,
                maxFeed,
                maxCut,
                workX,
                workY,
                workZ,
                spindleControl,
                spinUpTime,
                mistCoolant,
                airCoolant,
                toolChange,
                spindleControl,
                false,
                "grbl",
                0, 0, 0, 0);
    }

    /**
     * Check if there are any incomplete setup sessions that can be resumed.
     *
     * @return true if there are resumable sessions
     */
    public static boolean hasIncompleteSessions() {
        // Sessions are looked up by WIZARD_TYPE, so only initial-setup sessions are found.
        return WizardDialog.hasIncompleteSessions(WIZARD_TYPE);
    }

    /**
     * Get the most recent incomplete setup session.
     *
     * @return Context to resume, or null if none
     */
    public static WizardContext getMostRecentSession() {
        return WizardDialog.getMostRecentSession(WIZARD_TYPE);
    }
}
