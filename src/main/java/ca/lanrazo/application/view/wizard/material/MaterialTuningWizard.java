package ca.lanrazo.application.view.wizard.material;

import ca.lanrazo.application.ApplicationContext;
import ca.lanrazo.application.view.wizard.WizardContext;
import ca.lanrazo.application.view.wizard.WizardDialog;
import ca.lanrazo.application.view.wizard.WizardStep;
import ca.lanrazo.client.Library;

import java.util.ArrayList;
import java.util.List;

import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Material Tuning Wizard: walks a user through generating an engrave + cut grid
 * test piece, picking the winning cell visually, and persisting laser tool
 * presets at Finish.
 *
 * <p>Each phase has its own grid-config step + grid-run step + result step.
 * The two phases share a {@link MaterialSetupStep} preamble (laser tool,
 * material name, thickness) and a final {@link SummaryStep}.
 *
 * <p>On Finish, one preset is written to the library per phase the user
 * carried through to a winning cell.
 */
public class MaterialTuningWizard extends WizardDialog<List<Object>> {

    private static final Logger LOG = LoggerFactory.getLogger(MaterialTuningWizard.class);
    public static final String WIZARD_TYPE = "material-tuning";

    private final ApplicationContext applicationContext;
    private final GridRunState engraveState;
    private final GridRunState cutState;

    public MaterialTuningWizard(Window owner, ApplicationContext applicationContext) {
        this(owner, applicationContext, null);
    }

    public MaterialTuningWizard(Window owner,
                                ApplicationContext applicationContext,
                                WizardContext existingContext) {
        this(owner, applicationContext, existingContext, new GridRunState(), new GridRunState());
    }

    /**
     * The states are created by the public constructor and passed in here. That way the same
     * instances reach createSteps, which runs inside the super call before any field can be set,
     * and are also kept for closing in finish().
     */
    private MaterialTuningWizard(Window owner,
                                 ApplicationContext applicationContext,
                                 WizardContext existingContext,
                                 GridRunState engraveState,
                                 GridRunState cutState) {
        super(WIZARD_TYPE, createSteps(applicationContext, engraveState, cutState), existingContext);
        this.applicationContext = applicationContext;
        this.engraveState = engraveState;
        this.cutState = cutState;
        initOwner(owner);
        setOnHidden(e -> { engraveState.close(); cutState.close(); });
    }

    private static List<WizardStep> createSteps(
            ApplicationContext applicationContext,
            GridRunState engraveState,
            GridRunState cutState) {
        // The order matters because setup comes first and later steps read its keys. Each run step
        // and its result step share one GridRunState. Summary comes last so it sees every saved
        // key.
        return List.of(
                new MaterialSetupStep(applicationContext),
                new EngraveGridConfigStep(),
                new EngraveGridRunStep(applicationContext, engraveState),
                new EngraveResultStep(engraveState),
                new CutGridConfigStep(),
                new CutGridRunStep(applicationContext, cutState),
                new CutResultStep(cutState),
                new SummaryStep(applicationContext));
    }

    @Override
    protected String getWizardTitle() {
        return "Material Tuning Wizard";
    }

    @Override
    protected void finish() {
        // Persist the chosen presets at Finish; phases without a winning cell
        // produce no preset.
        List<Object> created = new ArrayList<>();
        Library library = applicationContext.getLibrary();
        if (library == null) {
            // Nothing to persist against; the dialog still completes with an empty result.
            LOG.warn("No library handle; material tuning wizard cannot save presets");
        } else {
            // Presets are created in the order engrave then cut. If one createToolPreset call
            // throws, the presets created before it stay saved and the closes below are not
            // reached.
            for (var preset : MaterialTuningPresets.from(getContext())) {
                created.add(library.createToolPreset(preset));
                LOG.info("Saved tuned laser preset '{}'", preset.name());
            }
        }
        // These close any open grid results from both phases before the dialog completes.
        engraveState.close();
        cutState.close();
        setWizardResult(created);
        super.finish();
    }

    /**
     * Both lookups are keyed by WIZARD_TYPE. Changing that string would stop them from finding
     * sessions stored under the old value.
     */
    public static boolean hasIncompleteSessions() {
        return WizardDialog.hasIncompleteSessions(WIZARD_TYPE);
    }

    public static WizardContext getMostRecentSession() {
        return WizardDialog.getMostRecentSession(WIZARD_TYPE);
    }
}
