/*
 * Builds one JavaFX detail pane that switches between an empty hint, a tool editor and a preset
 * editor, and hands out the same pane from content(). show picks the form from the selection's
 * runtime type, and each form replaces all of the pane's children. Each form stores its controls
 * in instance fields and nulls the fields of any kind it does not show, so the save handlers can
 * tell which inputs exist. On save, the handler reads those fields null-tolerantly and passes the
 * raw values to ToolFormModel or PresetFormModel. If that fails, the error goes to Host.showError;
 * otherwise Host.busy(true) is called and the built data goes to the controller with a Host method
 * as the callback.
 */
package ca.lanrazo.application.view.dialog;

import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;
import ca.lanrazo.application.controller.library.LaserSpec;
import ca.lanrazo.application.controller.library.PresetFormData;
import ca.lanrazo.application.controller.library.ToolFormData;
import ca.lanrazo.application.controller.library.ToolForms;
import ca.lanrazo.application.controller.library.ToolKind;
import ca.lanrazo.application.controller.library.ToolLibraryController;

import java.util.Collection;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * Builds the detail panel of the tool library: the per-kind tool geometry form and the per-kind
 * cutting-data (preset) form. The form is rebuilt on every selection change.
 */
public final class ToolDetailForms {

    /** Callbacks into the owning dialog. */
    public interface Host {
        /**
         * The forms call this only with true, just before a save is handed to the controller.
         */
        void busy(boolean busy);

        /**
         * Passed as the callback argument of controller.saveTool.
         */
        void onToolSaved(ToolDto saved);

        void onPresetSaved(ToolPresetDto saved);

        /**
         * Invoked by the preset hyperlinks under a tool, with that preset's id.
         */
        void selectPreset(String presetId);

        /**
         * Receives the FormResult error text when building fails; in that case nothing is sent to
         * the controller.
         */
        void showError(String message);
    }

    /**
     * Fixed, non-editable combo choices. The preset forms fall back to "climb", "off" and "cut"
     * when the stored value is null.
     */
    private static final List<String> DIRECTIONS = List.of("climb", "conventional");
    private static final List<String> COOLANTS = List.of("off", "mist", "flood");
    /**
     * The literal "ramp" is what enables the ramp angle field in the endmill preset form.
     */
    private static final List<String> ENTRY_STRATEGIES = List.of("plunge", "ramp");
    private static final List<String> LASER_MODES = List.of("cut", "engrave");

    private final ToolLibraryController controller;
    private final Host host;
    /**
     * Created once and never replaced; only its children change, so whatever holds the Node from
     * content() sees every new form.
     */
    private final VBox detailPane;

    // Tool-form state (only the fields showToolForm populates).
    private TextField toolNameField;
    private TextField toolNumberField;
    private TextField partNumberField;
    private TextField overallHeightField;
    private CheckBox manualToolChangeCheck;
    // Tool geometry — field objects per kind, null unless that kind's form was shown.
    private TextField diameterField;
    private TextField heightField;
    private TextField shankWidthField;
    /**
     * Null while a laser tool is shown, so onSaveTool passes null flutes for that kind.
     */
    private Spinner<Integer> flutesSpinner;
    private TextField vAngleField;
    private TextField tipDiameterField;
    private TextField taperAngleField;
    private TextField powerWattsField;
    private TextField maxPowerField;
    private TextField wavelengthField;
    private TextField spotSizeXField;
    private TextField spotSizeYField;
    private TextField cuttingHeightField;

    // Preset-form state.
    private TextField presetNameField;
    private ComboBox<String> materialCombo;
    private TextField hFeedRateField;
    private TextField vFeedRateField;
    private Spinner<Integer> rpmSpinner;
    private TextField depthOfCutField;
    private TextField stepoverField;
    private TextField chiploadField;
    private CheckBox useChiploadFeedCheck;
    private ComboBox<String> directionCombo;
    private ComboBox<String> entryStrategyCombo;
    private TextField rampAngleField;
    private TextField finishPassField;
    private CheckBox springPassCheck;
    private CheckBox clearShouldersCheck;
    private ComboBox<String> coolantCombo;
    /**
     * Non-null only after a laser preset form was built; onSavePreset uses this to decide whether
     * the preset is a laser one.
     */
    private ComboBox<String> laserModeCombo;
    /**
     * Filled from the preset's hFeedRate, so laser speed and the endmill horizontal feed share one
     * DTO value.
     */
    private TextField laserFeedField;
    private TextField laserPowerField;
    private Spinner<Integer> numPassesSpinner;
    private TextField zStepField;

    /**
     * The pane stays empty until show or showEmpty is called.
     */
    public ToolDetailForms(ToolLibraryController controller, Host host) {
        this.controller = controller;
        this.host = host;
        this.detailPane = new VBox(10);
        this.detailPane.setPadding(new Insets(15));
    }

    public Node content() {
        return detailPane;
    }

    /** Show the form for a selection — a ToolDto, a ToolPresetDto, or nothing. */
    public void show(Object selected) {
        // A null selection, or any other type, falls through to the empty hint.
        if (selected instanceof ToolDto tool) {
            showToolForm(tool);
        } else if (selected instanceof ToolPresetDto preset) {
            showPresetForm(preset);
        } else {
            showEmpty();
        }
    }

    public void showEmpty() {
        var label = new Label(
                "Select a tool or preset to view details.\n\n"
                        + "Use 'Add Tool' to create a new tool.\n"
                        + "Select a tool and use 'Add Preset' to create a preset for it.");
        label.setStyle("-fx-text-fill: #666666;");
        label.setWrapText(true);
        // setAll drops the previous form. The control fields keep their old values, but no save
        // button is shown, so nothing reads them.
        detailPane.getChildren().setAll(label);
    }

    // ── tool form ──────────────────────────────────────────────────────────

    private void showToolForm(ToolDto tool) {
        // ToolForms.fromDto turns the DTO into form data, and its kind decides which geometry rows
        // follow.
        ToolFormData form = ToolForms.fromDto(tool);
        ToolKind kind = form.kind();

        var title = new Label("Tool Details");
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

        var grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        int row = 0;

        // addLabel uses the current row, and row++ then advances it, so the field goes into row -
        // 1, the same row. For example, the label goes into row 0, row becomes 1, and the name
        // field lands in row 0.
        addLabel(grid, row++, "Name:");
        toolNameField = new TextField(form.name());
        toolNameField.setPrefWidth(200);
        grid.add(toolNameField, 1, row - 1);

        addLabel(grid, row++, "Type:");
        grid.add(new Label(kind.displayName()), 1, row - 1);

        addLabel(grid, row++, "Tool Number:");
        toolNumberField = new TextField(LibraryFields.intText(form.toolNumber()));
        grid.add(toolNumberField, 1, row - 1);

        addLabel(grid, row++, "Part Number:");
        partNumberField = new TextField(LibraryFields.orStr(form.partNumber(), ""));
        grid.add(partNumberField, 1, row - 1);

        manualToolChangeCheck = new CheckBox("Manual tool change");
        manualToolChangeCheck.setSelected(form.manualToolChange());
        // The checkbox takes column 1 with no label in column 0 and uses up a row of its own.
        grid.add(manualToolChangeCheck, 1, row++);

        // Must run before the geometry rows are built. Otherwise, after a V-bit was shown, an
        // endmill save would still read vAngleField from the detached V-bit form and send its old
        // text.
        resetToolFields();
        row = showToolGeometry(grid, row, kind, form);
        row = showFlutes(grid, row, kind, form);

        // Shown for every kind, after the flutes row, or after the geometry rows for lasers.
        overallHeightField = addField(grid, row++, "Overall Height (mm):", form.overallHeight());

        var saveBtn = new Button("Save Tool");
        // The captured DTO supplies the id for the save and is also the baseline that
        // ToolFormModel.build merges the inputs into.
        saveBtn.setOnAction(e -> onSaveTool(tool));

        var presetsLabel = new Label("Presets for this tool:");
        presetsLabel.setStyle("-fx-font-weight: bold; -fx-padding: 15 0 5 0;");

        detailPane.getChildren().setAll(title, grid, saveBtn, presetsLabel, buildPresetLinks(tool));
    }

    /** Null every kind-specific geometry field before the per-kind branch rebuilds the relevant ones. */
    private void resetToolFields() {
        taperAngleField = null;
        tipDiameterField = null;
        vAngleField = null;
        shankWidthField = null;
        heightField = null;
        diameterField = null;
        wavelengthField = null;
        maxPowerField = null;
        powerWattsField = null;
        cuttingHeightField = null;
        spotSizeYField = null;
        spotSizeXField = null;
    }

    /**
     * Returns the next free row. For example, a VBIT starting at row 5 adds four rows and returns
     * 9. Kinds other than VBIT, TAPERED_BALL and LASER all get the diameter, height and shank
     * rows.
     */
    private int showToolGeometry(GridPane grid, int row, ToolKind kind, ToolFormData form) {
        switch (kind) {
            case VBIT -> {
                vAngleField = addField(grid, row++, "V-Angle (deg):", form.vAngle());
                tipDiameterField = addField(grid, row++, "Tip Diameter (mm):", form.tipDiameter());
                heightField = addField(grid, row++, "Height (mm):", form.height());
                shankWidthField = addField(grid, row++, "Shank Width (mm):", form.shankWidth());
            }
            case TAPERED_BALL -> {
                tipDiameterField = addField(grid, row++, "Tip Diameter (mm):", form.tipDiameter());
                taperAngleField = addField(grid, row++, "Taper Angle (deg):", form.taperAngle());
                heightField = addField(grid, row++, "Height (mm):", form.height());
                shankWidthField = addField(grid, row++, "Shank Width (mm):", form.shankWidth());
            }
            case LASER -> row = showLaserToolFields(grid, row, form.laser());
            default -> {
                diameterField = addField(grid, row++, "Diameter (mm):", form.diameter());
                heightField = addField(grid, row++, "Height (mm):", form.height());
                shankWidthField = addField(grid, row++, "Shank Width (mm):", form.shankWidth());
            }
        }
        return row;
    }

    private int showFlutes(GridPane grid, int row, ToolKind kind, ToolFormData form) {
        // Lasers have no flutes row. The spinner is nulled so that a spinner from an earlier
        // milling tool is not read on save.
        if (kind == ToolKind.LASER) {
            flutesSpinner = null;
            return row;
        }
        // Range 1 to 12, editable, with 2 passed to orInt as the fallback for a missing flute
        // count.
        flutesSpinner = new Spinner<>(1, 12, LibraryFields.orInt(form.flutes(), 2));
        flutesSpinner.setEditable(true);
        addLabel(grid, row, "Flutes:");
        grid.add(flutesSpinner, 1, row++);
        return row;
    }

    /**
     * Puts the label and field in columns 0 and 1 of the given row without advancing the row; the
     * caller's row++ does that.
     */
    private TextField addField(GridPane grid, int row, String label, Double value) {
        addLabel(grid, row, label);
        TextField field = new TextField(LibraryFields.doubleText(value));
        grid.add(field, 1, row);
        return field;
    }

    /**
     * Same layout as addField, but the text comes from an Integer, for S-values and similar whole
     * numbers.
     */
    private TextField addIntField(GridPane grid, int row, String label, Integer value) {
        addLabel(grid, row, label);
        TextField field = new TextField(LibraryFields.intText(value));
        grid.add(field, 1, row);
        return field;
    }

    private int showLaserToolFields(GridPane grid, int row, LaserSpec laser) {
        // A missing laser spec is replaced by one with all ten components null, so each row
        // renders from null instead of calling accessors on null.
        var l = laser == null ? new LaserSpec(null, null, null, null, null, null, null, null, null, null) : laser;
        powerWattsField = addField(grid, row++, "Power (W):", l.powerWatts());
        // Max power is an integer S-value, so it uses the integer field, unlike the other laser
        // rows.
        maxPowerField = addIntField(grid, row++, "Max Power (S-value):", l.maxPower());
        wavelengthField = addField(grid, row++, "Wavelength (nm):", l.wavelength());
        spotSizeXField = addField(grid, row++, "Spot Size X (mm):", l.spotSizeX());
        spotSizeYField = addField(grid, row++, "Spot Size Y (mm):", l.spotSizeY());
        cuttingHeightField = addField(grid, row++, "Cutting Height (mm):", l.cuttingHeight());
        return row;
    }

    private static void addLabel(GridPane grid, int row, String text) {
        grid.add(new Label(text), 0, row);
    }

    private VBox buildPresetLinks(ToolDto tool) {
        var presetsList = new VBox(5);
        // Queries the controller by tool id each time the form is built; an empty list gets the
        // italic placeholder instead of links.
        List<ToolPresetDto> presets = controller.presetsForTool(tool.id());
        if (presets.isEmpty()) {
            var noPresets = new Label("No presets defined. Use 'Add Preset' to create one.");
            noPresets.setStyle("-fx-text-fill: #666666; -fx-font-style: italic;");
            presetsList.getChildren().add(noPresets);
        } else {
            for (ToolPresetDto preset : presets) {
                var link = new Hyperlink(preset.name());
                // Each link captures its own preset id and leaves the actual selection to the
                // host.
                link.setOnAction(e -> host.selectPreset(preset.id()));
                presetsList.getChildren().add(link);
            }
        }
        return presetsList;
    }

    private void onSaveTool(ToolDto tool) {
        Integer flutes = flutesSpinner == null ? null : flutesSpinner.getValue();
        // text() yields null for any field this kind did not show, for example diameterField for a
        // V-bit. LaserInputs is always built, but for non-laser kinds all six of its values are
        // null.
        ToolFormModel.Inputs inputs = new ToolFormModel.Inputs(
                text(toolNameField),
                text(diameterField),
                text(heightField),
                text(shankWidthField),
                flutes,
                text(vAngleField),
                text(tipDiameterField),
                text(taperAngleField),
                text(toolNumberField),
                manualToolChangeCheck.isSelected(),
                new ToolFormModel.LaserInputs(
                        text(powerWattsField),
                        text(maxPowerField),
                        text(wavelengthField),
                        text(spotSizeXField),
                        text(spotSizeYField),
                        text(cuttingHeightField)),
                text(overallHeightField),
                text(partNumberField));
        // Parsing and validation happen in the model. On error, busy is never set and the
        // controller is not called.
        FormResult<ToolFormData> built = ToolFormModel.build(tool, inputs);
        if (!built.isOk()) {
            host.showError(built.error());
            return;
        }
        // Busy is raised before the save call; host::onToolSaved is passed to the controller as
        // the callback.
        host.busy(true);
        controller.saveTool(tool.id(), built.value(), host::onToolSaved);
    }

    // ── preset form ────────────────────────────────────────────────────────

    private void showPresetForm(ToolPresetDto preset) {
        var title = new Label("Preset Details");
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

        // Find the parent tool
        ToolDto tool = controller.toolsByCategory().values().stream()
                .flatMap(Collection::stream)
                .filter(t -> t.id().equals(preset.toolId()))
                .findFirst()
                .orElse(null);

        var toolLabel = new Label("Tool: " + (tool != null ? tool.name() : "(None)"));
        toolLabel.setStyle("-fx-text-fill: #666666;");

        var grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        int row = 0;

        grid.add(new Label("Name:"), 0, row);
        presetNameField = new TextField(preset.name());
        presetNameField.setPrefWidth(200);
        grid.add(presetNameField, 1, row++);

        grid.add(new Label("Material:"), 0, row);
        materialCombo = new ComboBox<>();
        materialCombo.setEditable(true);
        // The combo is editable, so a material typed outside controller.materialNames() is kept as
        // its value.
        materialCombo.getItems().addAll(controller.materialNames());
        materialCombo.setValue(LibraryFields.orStr(preset.material(), ""));
        materialCombo.setPrefWidth(200);
        grid.add(materialCombo, 1, row++);

        // Without a parent tool the preset is treated as a flat endmill and gets the milling form.
        var kind = tool == null ? ToolKind.FLAT_ENDMILL : ToolKind.fromDiscriminator(tool.kind());
        if (kind == ToolKind.LASER) {
            // Clearing the other kind's fields keeps onSavePreset consistent: after a laser
            // preset, laserModeCombo would otherwise stay non-null and an endmill save would be
            // flagged as laser.
            clearEndmillPresetFields();
            showLaserPresetFields(grid, row, preset);
        } else {
            clearLaserPresetFields();
            showEndmillPresetFields(grid, row, preset);
        }

        var saveBtn = new Button("Save Preset");
        saveBtn.setOnAction(e -> onSavePreset(preset));

        detailPane.getChildren().setAll(title, toolLabel, grid, saveBtn);
    }

    private void showEndmillPresetFields(GridPane grid, int row, ToolPresetDto preset) {
        // Section headings span both columns and take a row of their own.
        grid.add(sectionLabel("Feed Rates"), 0, row++, 2, 1);

        hFeedRateField = addField(grid, row++, "Horizontal (mm/min):", preset.hFeedRate());
        vFeedRateField = addField(grid, row++, "Vertical (mm/min):", preset.vFeedRate());

        grid.add(sectionLabel("Cutting Parameters"), 0, row++, 2, 1);

        grid.add(new Label("Spindle RPM:"), 0, row);
        // Range 0 to 100000 in steps of 1000, with 18000 as the orInt fallback.
        rpmSpinner = new Spinner<>(0, 100000, LibraryFields.orInt(preset.rpm(), 18000), 1000);
        rpmSpinner.setEditable(true);
        rpmSpinner.setPrefWidth(120);
        grid.add(rpmSpinner, 1, row++);

        depthOfCutField = addField(grid, row++, "Depth of Cut (mm):", preset.depthOfCut());
        stepoverField = addField(grid, row++, "Stepover (fraction):", preset.stepover());
        chiploadField = addField(grid, row++, "Chipload (mm/tooth):", preset.chipload());

        useChiploadFeedCheck = new CheckBox("Derive feed from chipload");
        // Boolean.TRUE.equals leaves the box unchecked when the stored flag is null.
        useChiploadFeedCheck.setSelected(Boolean.TRUE.equals(preset.useChiploadFeed()));
        grid.add(useChiploadFeedCheck, 1, row++);

        grid.add(new Label("Cut Direction:"), 0, row);
        directionCombo = new ComboBox<>();
        directionCombo.getItems().addAll(DIRECTIONS);
        directionCombo.setValue(LibraryFields.orStr(preset.direction(), "climb"));
        grid.add(directionCombo, 1, row++);

        grid.add(new Label("Entry Strategy:"), 0, row);
        entryStrategyCombo = new ComboBox<>();
        entryStrategyCombo.getItems().addAll(ENTRY_STRATEGIES);
        entryStrategyCombo.setValue(LibraryFields.entryType(preset.entryStrategy()));
        grid.add(entryStrategyCombo, 1, row++);

        grid.add(new Label("Ramp Angle (°):"), 0, row);
        // Blank when the preset has no entry strategy; otherwise the strategy's ramp angle.
        rampAngleField = new TextField(
                preset.entryStrategy() == null ? "" : LibraryFields.doubleText(preset.entryStrategy().rampAngle()));
        // The listener below fires only on later changes, so the initial enabled state is set
        // here. A disabled field's text is still read on save.
        rampAngleField.setDisable(!"ramp".equals(entryStrategyCombo.getValue()));
        entryStrategyCombo
                .valueProperty()
                .addListener((obs, old, val) -> rampAngleField.setDisable(!"ramp".equals(val)));
        grid.add(rampAngleField, 1, row++);

        grid.add(sectionLabel("Finishing"), 0, row++, 2, 1);

        finishPassField = addField(grid, row++, "Finish Pass (mm):", preset.finishPass());

        springPassCheck = new CheckBox("Spring Pass");
        springPassCheck.setSelected(Boolean.TRUE.equals(preset.springPass()));
        grid.add(springPassCheck, 1, row++);

        clearShouldersCheck = new CheckBox("Clear Shoulders");
        clearShouldersCheck.setSelected(Boolean.TRUE.equals(preset.clearShoulders()));
        grid.add(clearShouldersCheck, 1, row++);

        grid.add(sectionLabel("Coolant"), 0, row++, 2, 1);

        grid.add(new Label("Coolant Mode:"), 0, row);
        coolantCombo = new ComboBox<>();
        coolantCombo.getItems().addAll(COOLANTS);
        coolantCombo.setValue(LibraryFields.orStr(preset.coolant(), "off"));
        grid.add(coolantCombo, 1, row++);
    }

    private void showLaserPresetFields(GridPane grid, int row, ToolPresetDto preset) {
        grid.add(sectionLabel("Laser"), 0, row++, 2, 1);

        grid.add(new Label("Mode:"), 0, row);
        laserModeCombo = new ComboBox<>();
        laserModeCombo.getItems().addAll(LASER_MODES);
        laserModeCombo.setValue(LibraryFields.orStr(preset.laserMode(), "cut"));
        grid.add(laserModeCombo, 1, row++);

        // Laser speed is read from hFeedRate, the same DTO value the milling form shows as the
        // horizontal feed.
        laserFeedField = addField(grid, row++, "Speed (mm/min):", preset.hFeedRate());
        laserPowerField = addIntField(grid, row++, "Power (S-value):", preset.power());

        grid.add(new Label("Passes:"), 0, row);
        // Range 1 to 100, with 1 as the orInt fallback.
        numPassesSpinner = new Spinner<>(1, 100, LibraryFields.orInt(preset.numPasses(), 1));
        numPassesSpinner.setEditable(true);
        numPassesSpinner.setPrefWidth(120);
        grid.add(numPassesSpinner, 1, row++);

        zStepField = addField(grid, row++, "Z Step per pass (mm):", preset.zStep());
    }

    private void clearEndmillPresetFields() {
        finishPassField = null;
        stepoverField = null;
        depthOfCutField = null;
        vFeedRateField = null;
        hFeedRateField = null;
        rampAngleField = null;
        chiploadField = null;
        rpmSpinner = null;
        coolantCombo = null;
        entryStrategyCombo = null;
        directionCombo = null;
        useChiploadFeedCheck = null;
        clearShouldersCheck = null;
        springPassCheck = null;
    }

    private void clearLaserPresetFields() {
        laserModeCombo = null;
        zStepField = null;
        laserPowerField = null;
        laserFeedField = null;
        numPassesSpinner = null;
    }

    private void onSavePreset(ToolPresetDto preset) {
        // Relies on showPresetForm nulling the laser fields for milling presets.
        boolean laser = laserModeCombo != null;
        // Fields of the kind not shown are null here, and null checkboxes count as false. For a
        // laser preset, for example, rpm, direction and coolant all pass as null and spring pass
        // as false.
        PresetFormModel.Inputs inputs = new PresetFormModel.Inputs(
                preset.toolId(),
                text(presetNameField),
                comboValue(materialCombo),
                laser,
                text(laserFeedField),
                comboValue(laserModeCombo),
                text(laserPowerField),
                spinnerValue(numPassesSpinner),
                text(zStepField),
                text(hFeedRateField),
                text(vFeedRateField),
                spinnerValue(rpmSpinner),
                text(depthOfCutField),
                text(stepoverField),
                comboValue(directionCombo),
                comboValue(entryStrategyCombo),
                text(finishPassField),
                springPassCheck != null && springPassCheck.isSelected(),
                clearShouldersCheck != null && clearShouldersCheck.isSelected(),
                comboValue(coolantCombo),
                text(rampAngleField),
                text(chiploadField),
                useChiploadFeedCheck != null && useChiploadFeedCheck.isSelected());
        // On a build error, busy is not raised and nothing is saved.
        FormResult<PresetFormData> built = PresetFormModel.build(inputs);
        if (!built.isOk()) {
            host.showError(built.error());
            return;
        }
        host.busy(true);
        controller.savePreset(preset.id(), built.value(), host::onPresetSaved);
    }

    // ── control readers ────────────────────────────────────────────────────

    private static String text(TextField field) {
        // These readers let the save handlers pass null for controls the current kind never built.
        return field == null ? null : field.getText();
    }

    private static Integer spinnerValue(Spinner<Integer> spinner) {
        return spinner == null ? null : spinner.getValue();
    }

    private static String comboValue(ComboBox<String> combo) {
        return combo == null ? null : combo.getValue();
    }

    private static Node sectionLabel(String text) {
        var label = new Label(text);
        label.setStyle("-fx-font-weight: bold; -fx-padding: 10 0 0 0;");
        return label;
    }
}
