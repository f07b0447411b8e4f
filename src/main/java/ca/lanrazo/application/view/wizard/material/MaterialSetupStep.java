/*
 * Lets the user pick a laser tool from the library, name the material and set its thickness, and
 * stores these under three keys that later steps read. MaterialTuningRequests puts the tool id and
 * name into both grid requests and the thickness into the cut request only. SummaryStep displays
 * them. The tool list is filtered to kind "laser" once, at construction. loadData restores the
 * selection by tool id, and saveData stores the trimmed name.
 */
package ca.lanrazo.application.view.wizard.material;

import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.application.ApplicationContext;
import ca.lanrazo.application.view.wizard.BaseWizardStep;
import ca.lanrazo.application.view.wizard.ValidationResult;
import ca.lanrazo.application.view.wizard.WizardContext;

import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.util.StringConverter;

/**
 * Material + tool selection step. Records everything the rest of the wizard
 * relies on at Finish time: tool ID (for the laser the preset targets),
 * material name (becomes the preset name prefix), and material thickness
 * (drives the cut-phase's Z-step calculation).
 */
public class MaterialSetupStep extends BaseWizardStep {

    /**
     * Read by MaterialTuningRequests and SummaryStep; KEY_THICKNESS also drives the cut zStep
     * shown in SummaryStep.
     */
    public static final String KEY_TOOL_ID = "material.toolId";
    public static final String KEY_MATERIAL_NAME = "material.name";
    public static final String KEY_THICKNESS = "material.thickness";

    /**
     * Used only to reach the library when building the tool list.
     */
    private final ApplicationContext applicationContext;

    private ComboBox<ToolDto> toolCombo;
    private TextField nameField;
    private Spinner<Double> thicknessSpinner;

    public MaterialSetupStep(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        buildContent();
    }

    private void buildContent() {
        addSectionHeader("Material Setup");
        addDescription("Pick the laser tool you'll be tuning for, name the material you're cutting, " +
                "and tell the wizard how thick it is. The wizard generates a small test grid you'll " +
                "run on a scrap of the material — the cells that cut/engrave cleanly become the " +
                "presets for this material.");

        addSpacing(10);

        // The tools are read once here, so the combo does not reflect library changes made after
        // the step is constructed.
        List<ToolDto> lasers = laserTools();
        toolCombo = addComboBox("Laser tool:", lasers, new StringConverter<ToolDto>() {
            // A null item, such as an empty selection, renders as an empty string instead of
            // throwing.
            @Override public String toString(ToolDto t) { return t != null ? t.name() : ""; }
            @Override public ToolDto fromString(String s) { return null; }
        });
        // Preselecting the first laser lets validate pass without a click; with no lasers the
        // value stays null and validate reports the tool error.
        if (!lasers.isEmpty()) toolCombo.getSelectionModel().selectFirst();

        nameField = addTextField("Material name:", "", "e.g. 3mm Craft Plywood, 1/8\" Cherry, Cardstock");

        // The range is 0.1 to 25.0 mm with a 0.5 mm step; the start value 3.0 matches the loadData
        // fallback.
        thicknessSpinner = addDoubleSpinner("Material thickness (mm):", 0.1, 25.0, 3.0, 0.5);
    }

    private List<ToolDto> laserTools() {
        // With no library the list is empty, so the combo is empty and validate blocks the step.
        if (applicationContext.getLibrary() == null) return List.of();
        // The match is exact and case-sensitive; calling equals on the literal also keeps tools
        // with a null kind out without an exception.
        return applicationContext.getLibrary().state().tools().stream()
                .filter(t -> "laser".equals(t.kind()))
                .toList();
    }

    @Override public String getStepId() { return "material-setup"; }
    @Override public String getTitle() { return "Setup"; }

    @Override
    public ValidationResult validate() {
        // The checks run tool, then name, then thickness, and the first failure is returned.
        if (toolCombo.getValue() == null) {
            return ValidationResult.fieldError("Laser tool",
                    "Pick a laser tool. If your library has no laser tools, add one in the tool editor first.");
        }
        ValidationResult nameV = validateRequired(nameField, "Material name");
        if (!nameV.valid()) return nameV;
        // The null check comes before the comparison because unboxing a null value would throw.
        if (thicknessSpinner.getValue() == null || thicknessSpinner.getValue() <= 0) {
            return ValidationResult.fieldError("Thickness", "Thickness must be positive");
        }
        return ValidationResult.success();
    }

    @Override
    public void loadData(WizardContext ctx) {
        // There is no default, so a context that was never saved yields null and keeps the current
        // selection.
        String savedToolId = ctx.getData(KEY_TOOL_ID, String.class);
        if (savedToolId != null) {
            // If the saved id is not among the listed lasers, the loop finds nothing and the
            // preselected first tool stays.
            for (ToolDto t : toolCombo.getItems()) {
                if (t.id().equals(savedToolId)) { toolCombo.getSelectionModel().select(t); break; }
            }
        }
        nameField.setText(ctx.getData(KEY_MATERIAL_NAME, String.class, ""));
        thicknessSpinner.getValueFactory().setValue(ctx.getData(KEY_THICKNESS, Double.class, 3.0));
    }

    @Override
    public void saveData(WizardContext ctx) {
        ToolDto tool = toolCombo.getValue();
        // A null id is stored explicitly when nothing is selected.
        ctx.setData(KEY_TOOL_ID, tool == null ? null : tool.id());
        // Trimming keeps stray whitespace out of the material name that other steps read back.
        ctx.setData(KEY_MATERIAL_NAME, nameField.getText().trim());
        ctx.setData(KEY_THICKNESS, thicknessSpinner.getValue());
    }
}
