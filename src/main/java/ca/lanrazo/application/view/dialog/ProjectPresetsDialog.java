/*
 * Lists the project's tool presets in a JavaFX dialog and edits the selected one in a form beside
 * the list. Selecting a list entry rebuilds the whole form, with either laser or endmill controls
 * depending on whether the preset has a laser mode. The form's control fields are shared state:
 * each rebuild replaces them and nulls the other set, and onSave picks its branch from which set
 * is non-null. Saving builds a PresetFormData and passes it to the controller, whose success
 * callback reloads the list and reselects the preset so the form is redrawn from the saved values.
 */
package ca.lanrazo.application.view.dialog;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;
import ca.lanrazo.application.controller.library.PresetFormData;
import ca.lanrazo.application.controller.library.ProjectPresetController;
import ca.lanrazo.application.controller.library.ToolForms;
import ca.lanrazo.application.util.DialogHelper;

import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Dialog to view and edit the preset values this project's operations resolve against.
 * Presets are listed on the left; the right detail panel shows the selected preset's
 * editable fields and saves them back onto the preset.
 */
public class ProjectPresetsDialog extends Dialog<Void> {

    /**
     * Choices for the direction combo; "climb" is shown when the preset has no direction.
     */
    private static final List<String> DIRECTIONS = List.of("climb", "conventional");

    private static final List<String> COOLANTS = List.of("off", "mist", "flood");

    private static final List<String> ENTRY_STRATEGIES = List.of("plunge", "ramp");

    private static final List<String> LASER_MODES = List.of("cut", "engrave");

    /**
     * Supplies the preset list through presets() and persists edits through save(..) with success
     * and error callbacks.
     */
    private final ProjectPresetController controller;

    /**
     * Parent window for the error dialogs raised while saving.
     */
    private final Window owner;

    private final ListView<ToolPresetDto> list = new ListView<>();

    /**
     * Right-hand panel whose children are replaced wholesale by showEmpty or showDetail.
     */
    private final VBox detail = new VBox(10);

    // Shared fields (always present)
    private TextField nameField;

    private TextField materialField;

    // Endmill-specific fields (null for laser)
    private TextField hFeedField;

    private TextField vFeedField;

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

    // Laser-specific fields (null for endmill)
    private ComboBox<String> laserModeCombo;

    /**
     * Laser speed reuses the preset's horizontal feed value, both when loading and when saving.
     */
    private TextField laserFeedField;

    private TextField laserPowerField;

    private Spinner<Integer> numPassesSpinner;

    private TextField zStepField;

    public ProjectPresetsDialog(Window owner, ProjectPresetController controller) {
        this.controller = controller;
        this.owner = owner;

        setTitle("Project Presets");
        initOwner(owner);
        setResizable(true);

        list.setPrefWidth(260);
        // Cells show the preset name, and append the material in brackets only when it is
        // non-null; for example a name "Pine 3mm" with material "pine" renders as "Pine 3mm
        // [pine]".
        list.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(ToolPresetDto preset, boolean empty) {
                super.updateItem(preset, empty);
                if (empty || preset == null) {
                    setText(null);
                } else {
                    setText(preset.material() == null
                            ? preset.name()
                            : preset.name() + "  [" + preset.material() + "]");
                }
            }
        });
        // Every selection change rebuilds the detail form; a null selection falls back to the
        // placeholder text.
        list.getSelectionModel().selectedItemProperty().addListener((obs, old, sel) -> showDetail(sel));

        detail.setPadding(new Insets(15));
        ScrollPane detailScroll = new ScrollPane(detail);
        detailScroll.setFitToWidth(true);

        SplitPane split = new SplitPane(list, detailScroll);
        split.setDividerPositions(0.35);
        split.setPrefSize(720, 520);
        getDialogPane().setContent(split);
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        // The first load passes no id, so nothing is selected and the placeholder is shown.
        reloadList(null);
        showEmpty();
    }

    /**
     * Replaces all list items with the controller's current presets, then selects selectId only if
     * a preset with that id still exists. The selection fires the listener, which rebuilds the
     * form from the freshly loaded DTO.
     */
    private void reloadList(String selectId) {
        list.getItems().setAll(controller.presets());
        if (selectId != null) {
            controller.presets().stream()
                    .filter(p -> p.id().equals(selectId))
                    .findFirst()
                    .ifPresent(p -> list.getSelectionModel().select(indexOf(selectId)));
        }
    }

    /**
     * Linear search over the list items by id; returns -1 when absent, though reloadList calls it
     * only after confirming the id exists.
     */
    private int indexOf(String presetId) {
        for (int i = 0; i < list.getItems().size(); i++) {
            if (list.getItems().get(i).id().equals(presetId)) {
                return i;
            }
        }
        return -1;
    }

    private void showEmpty() {
        detail.getChildren().setAll(new Label(
                "Select a preset to view or edit the values this project's operations resolve against."));
    }

    /**
     * Builds a new grid for the given preset. Name and material always take the first two rows,
     * and the tool-specific rows continue from the returned row counter.
     */
    private void showDetail(ToolPresetDto preset) {
        if (preset == null) {
            showEmpty();
            return;
        }

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(6);
        int row = 0;

        nameField = new TextField(preset.name());
        grid.add(new Label("Name:"), 0, row);
        grid.add(nameField, 1, row++);

        materialField = new TextField(preset.material() == null ? "" : preset.material());
        grid.add(new Label("Material:"), 0, row);
        grid.add(materialField, 1, row++);

        // A non-null laser mode alone decides the tool kind; the same choice later decides which
        // form onSave builds.
        boolean laser = preset.laserMode() != null;
        if (laser) {
            // Nulling the unused set is required because onSave tests laserModeCombo != null.
            // Without it, viewing a laser preset and then an endmill preset would leave a stale
            // combo, and the endmill preset would be saved as a laser form.
            clearEndmillFields();
            row = showLaserFields(grid, row, preset);
        } else {
            clearLaserFields();
            row = showEndmillFields(grid, row, preset);
        }

        Button save = new Button("Save Preset");
        // The handler captures this DTO, so the save uses its id and tool id even if the list is
        // reloaded later.
        save.setOnAction(e -> onSave(preset));
        detail.getChildren().setAll(new Label("Preset Details"), grid, save);
    }

    private int showEndmillFields(GridPane grid, int startRow, ToolPresetDto preset) {
        int row = startRow;

        hFeedField = addField(grid, row++, "Horizontal feed (mm/min):", preset.hFeedRate());
        vFeedField = addField(grid, row++, "Vertical feed (mm/min):", preset.vFeedRate());

        grid.add(new Label("Spindle RPM:"), 0, row);
        // Range 0 to 100000 in steps of 1000, starting at 18000 when the preset has no RPM.
        rpmSpinner = new Spinner<>(0, 100000, preset.rpm() == null ? 18000 : preset.rpm(), 1000);
        rpmSpinner.setEditable(true);
        grid.add(rpmSpinner, 1, row++);

        depthOfCutField = addField(grid, row++, "Depth of cut (mm):", preset.depthOfCut());
        stepoverField = addField(grid, row++, "Stepover (fraction):", preset.stepover());

        chiploadField = addField(grid, row++, "Chipload (mm/tooth):", preset.chipload());

        useChiploadFeedCheck = new CheckBox("Derive feed from chipload");
        // Boolean.TRUE.equals treats a null flag as unchecked.
        useChiploadFeedCheck.setSelected(Boolean.TRUE.equals(preset.useChiploadFeed()));
        grid.add(useChiploadFeedCheck, 1, row++);

        grid.add(new Label("Direction:"), 0, row);
        directionCombo = new ComboBox<>();
        directionCombo.getItems().addAll(DIRECTIONS);
        directionCombo.setValue(preset.direction() == null ? "climb" : preset.direction());
        grid.add(directionCombo, 1, row++);

        grid.add(new Label("Entry strategy:"), 0, row);
        entryStrategyCombo = new ComboBox<>();
        entryStrategyCombo.getItems().addAll(ENTRY_STRATEGIES);
        // Shows the entry strategy's type, or "plunge" when the preset has no strategy.
        entryStrategyCombo.setValue(
                preset.entryStrategy() == null ? "plunge" : preset.entryStrategy().type());
        grid.add(entryStrategyCombo, 1, row++);

        grid.add(new Label("Ramp angle (°):"), 0, row);
        rampAngleField = new TextField(preset.entryStrategy() != null
                && preset.entryStrategy().rampAngle() != null
                        ? String.valueOf(preset.entryStrategy().rampAngle())
                        : "");
        // The ramp angle is editable only while "ramp" is chosen, and the listener keeps that in
        // step. The text is still parsed and saved when the field is disabled.
        rampAngleField.setDisable(!"ramp".equals(entryStrategyCombo.getValue()));
        entryStrategyCombo.valueProperty()
                .addListener((obs, old, val) -> rampAngleField.setDisable(!"ramp".equals(val)));
        grid.add(rampAngleField, 1, row++);

        finishPassField = addField(grid, row++, "Finish pass (mm):", preset.finishPass());

        springPassCheck = new CheckBox("Spring pass");
        springPassCheck.setSelected(Boolean.TRUE.equals(preset.springPass()));
        grid.add(springPassCheck, 1, row++);

        clearShouldersCheck = new CheckBox("Clear shoulders");
        clearShouldersCheck.setSelected(Boolean.TRUE.equals(preset.clearShoulders()));
        grid.add(clearShouldersCheck, 1, row++);

        grid.add(new Label("Coolant:"), 0, row);
        coolantCombo = new ComboBox<>();
        coolantCombo.getItems().addAll(COOLANTS);
        coolantCombo.setValue(preset.coolant() == null ? "off" : preset.coolant());
        grid.add(coolantCombo, 1, row++);

        return row;
    }

    private int showLaserFields(GridPane grid, int startRow, ToolPresetDto preset) {
        int row = startRow;

        grid.add(new Label("Mode:"), 0, row);
        laserModeCombo = new ComboBox<>();
        laserModeCombo.getItems().addAll(LASER_MODES);
        laserModeCombo.setValue(preset.laserMode() == null ? "cut" : preset.laserMode());
        grid.add(laserModeCombo, 1, row++);

        laserFeedField = addField(grid, row++, "Speed (mm/min):", preset.hFeedRate());
        // Power is whole-number text, parsed later by parseIntOrNull rather than as a double.
        laserPowerField = addIntField(grid, row++, "Power (S-value):", preset.power());

        grid.add(new Label("Passes:"), 0, row);
        // Passes range from 1 to 100, defaulting to 1.
        numPassesSpinner = new Spinner<>(1, 100, preset.numPasses() == null ? 1 : preset.numPasses());
        numPassesSpinner.setEditable(true);
        grid.add(numPassesSpinner, 1, row++);

        zStepField = addField(grid, row++, "Z step per pass (mm):", preset.zStep());

        return row;
    }

    /**
     * Reads the current form controls and saves them onto the given preset. A blank name stops
     * with an error; a blank material becomes null. Any unparsable number, such as "12,5", throws
     * NumberFormatException from the parse helpers and is reported instead of saving.
     */
    private void onSave(ToolPresetDto preset) {
        try {
            String name = nameField.getText().trim();
            if (name.isEmpty()) {
                DialogHelper.showError(owner, "Name cannot be empty");
                return;
            }
            String material = materialField.getText().trim();
            if (material.isEmpty()) {
                material = null;
            }

            PresetFormData form;
            // Branches on which control set showDetail last built for this dialog.
            if (laserModeCombo != null) {
                form = ToolForms.laserPresetForm(
                        preset.toolId(), name, material,
                        parseOrNull(laserFeedField),
                        laserModeCombo.getValue(),
                        parseIntOrNull(laserPowerField),
                        numPassesSpinner.getValue(),
                        parseOrNull(zStepField));
            } else {
                // Arguments are positional and several neighbours are Doubles, so their order must
                // match PresetFormData's constructor exactly. The four nulls sit between coolant
                // and chipload.
                form = new PresetFormData(
                        preset.toolId(), name, material,
                        parseOrNull(hFeedField),
                        parseOrNull(vFeedField),
                        rpmSpinner.getValue(),
                        parseOrNull(depthOfCutField),
                        parseOrNull(stepoverField),
                        directionCombo.getValue(),
                        new EntryStrategyDto(entryStrategyCombo.getValue(), parseOrNull(rampAngleField)),
                        parseOrNull(finishPassField),
                        springPassCheck.isSelected(),
                        clearShouldersCheck.isSelected(),
                        coolantCombo.getValue(),
                        null, null, null, null,
                        parseOrNull(chiploadField),
                        useChiploadFeedCheck.isSelected());
            }

            // On success the list is reloaded with this preset reselected. On failure the
            // exception message is shown, or its toString when the message is null.
            controller.save(
                    preset.id(),
                    form,
                    () -> reloadList(preset.id()),
                    e -> DialogHelper.showError(owner, e.getMessage() == null ? e.toString() : e.getMessage()));
        } catch (NumberFormatException e) {
            DialogHelper.showError(owner, "Invalid number: " + e.getMessage());
        }
    }

    private void clearEndmillFields() {
        // Chained assignments null every endmill control so onSave cannot read controls from an
        // earlier preset.
        finishPassField = stepoverField = depthOfCutField = vFeedField = hFeedField = null;
        rampAngleField = chiploadField = null;
        rpmSpinner = null;
        coolantCombo = entryStrategyCombo = directionCombo = null;
        useChiploadFeedCheck = clearShouldersCheck = springPassCheck = null;
    }

    private void clearLaserFields() {
        laserModeCombo = null;
        zStepField = laserPowerField = laserFeedField = null;
        numPassesSpinner = null;
    }

    /**
     * A null value yields an empty field. A non-null Double prints in Java's default form, so 1500
     * appears as "1500.0". The field stretches to fill the column.
     */
    private TextField addField(GridPane grid, int row, String label, Double value) {
        grid.add(new Label(label), 0, row);
        TextField field = new TextField(value == null ? "" : String.valueOf(value));
        GridPane.setHgrow(field, Priority.ALWAYS);
        grid.add(field, 1, row);
        return field;
    }

    /**
     * Same as addField for Integer values, but without horizontal growth.
     */
    private TextField addIntField(GridPane grid, int row, String label, Integer value) {
        grid.add(new Label(label), 0, row);
        TextField field = new TextField(value == null ? "" : String.valueOf(value));
        grid.add(field, 1, row);
        return field;
    }

    /**
     * Returns null for a missing field or blank text, otherwise the trimmed text as a Double.
     * Non-numeric text throws NumberFormatException, which onSave catches.
     */
    private static Double parseOrNull(TextField field) {
        return field == null || field.getText().trim().isEmpty()
                ? null
                : Double.valueOf(field.getText().trim());
    }

    /**
     * Integer counterpart: "250" gives 250, while "250.5" throws NumberFormatException and is
     * reported by onSave.
     */
    private static Integer parseIntOrNull(TextField field) {
        return field == null || field.getText().trim().isEmpty()
                ? null
                : Integer.valueOf(field.getText().trim());
    }
}
