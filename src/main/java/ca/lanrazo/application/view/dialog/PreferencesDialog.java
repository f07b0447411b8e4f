/*
 * Shows a modal editor for the user's view, toolpath, machine, stock and update settings, reading
 * from a UserPreferences object and a MachineService. The constructor builds every control section
 * first and then fills them from the current settings, because the controls do not exist until
 * their section methods run. Edits are written back only when the dialog closes with OK; Cancel
 * leaves them unapplied. Reset to Defaults is different: it changes the preferences object at once
 * and then reloads the fields. While the dialog is open, a service listener keeps the machine list
 * current, and that listener is removed when the dialog hides.
 */
package ca.lanrazo.application.view.dialog;

import ca.lanrazo.api.dto.library.MachineDto;
import ca.lanrazo.application.service.MachineService;
import ca.lanrazo.application.service.UserPreferences;

import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Dialog for editing user preferences.
 *
 * <ul>
 *   <li>View settings: grid visibility, grid spacing, rulers, snap to grid</li>
 *   <li>Toolpath display settings</li>
 *   <li>Default machine selection</li>
 *   <li>Default stock dimensions</li>
 *   <li>Update check setting</li>
 *   <li>Reset to defaults button</li>
 * </ul>
 */
public class PreferencesDialog extends Dialog<Void> {

    /** Common stock material suggestions. */
    private static final List<String> COMMON_MATERIALS = List.of(
        "MDF", "Plywood", "Pine", "Oak", "Maple", "Walnut", "Birch", "Cherry",
        "Acrylic", "HDPE", "PVC", "Delrin", "ABS", "Aluminum 6061", "Brass", "Copper",
        "XPS Foam", "EVA Foam", "Machining Wax");

    /**
     * Read by loadValues, written by saveValues and by the reset button; this dialog holds no
     * separate copy of the settings.
     */
    private final UserPreferences preferences;
    /**
     * Supplies the machine list and the active machine; on OK the chosen default machine is saved
     * as the active machine here, not in the preferences.
     */
    private final MachineService machineService;

    // View settings
    private CheckBox gridVisibleCheck;
    /**
     * Free text that is parsed only on save, so the user can enter any string here.
     */
    private TextField gridSpacingField;
    private CheckBox rulersVisibleCheck;
    private CheckBox snapToGridCheck;

    // Toolpath display settings
    private CheckBox showRapidsCheck;
    private CheckBox showToolpathsCheck;
    private CheckBox autoZoomOnImportCheck;

    // Updates
    private CheckBox updateCheckEnabledCheck;

    // Machine defaults
    private ComboBox<MachineDto> defaultMachineCombo;

    // Stock defaults
    private TextField stockXField;
    /**
     * An empty stock field means the value is not set; saveValues treats blank text and unparsable
     * text the same way.
     */
    private TextField stockYField;
    private TextField stockZField;
    /**
     * Editable, so the stored material can be any typed text, not only one of the suggested
     * materials.
     */
    private ComboBox<String> materialCombo;

    public PreferencesDialog(Window owner, UserPreferences preferences, MachineService machineService) {
        this.preferences = preferences;
        this.machineService = machineService;

        setTitle("Preferences");
        initOwner(owner);
        setResizable(true);

        // This must run before loadValues, because the section builders create the control fields
        // that loadValues writes to.
        VBox content = createContent();
        content.setPrefWidth(450);
        content.setPrefHeight(550);

        getDialogPane().setContent(content);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        loadValues();

        // Live-update the Default Machine combo when machines are added or removed
        // while this dialog is open. Updates are run on the FX thread; the listener
        // is unregistered when the dialog is hidden.
        Runnable machinesListener = () -> Platform.runLater(this::repopulateMachineCombo);
        machineService.addMachinesChangedListener(machinesListener);
        setOnHidden(e -> machineService.removeMachinesChangedListener(machinesListener));

        // The dialog is Dialog<Void>, so the converter always returns null and is used only for
        // its side effect. Any button other than OK, including closing the window, skips
        // saveValues.
        setResultConverter(buttonType -> {
            if (buttonType == ButtonType.OK) {
                saveValues();
            }
            return null;
        });
    }

    /**
     * Sections appear top to bottom in the order they are added, with a separator after each one,
     * and the reset button comes last.
     */
    private VBox createContent() {
        VBox pane = new VBox(15);
        pane.setPadding(new Insets(15));

        addViewSection(pane);
        pane.getChildren().add(new Separator());

        addToolpathSection(pane);
        pane.getChildren().add(new Separator());

        addMachineSection(pane);
        pane.getChildren().add(new Separator());

        addStockSection(pane);
        pane.getChildren().add(new Separator());

        addUpdatesSection(pane);
        pane.getChildren().add(new Separator());

        Button resetButton = new Button("Reset to Defaults");
        resetButton.setOnAction(e -> resetToDefaults());
        pane.getChildren().add(resetButton);

        return pane;
    }

    /** Bold section heading. */
    private static Label sectionHeader(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        return label;
    }

    /** A two-column label | control grid with the shared section spacing. */
    private static GridPane sectionGrid() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        return grid;
    }

    private void addViewSection(VBox pane) {
        GridPane viewGrid = sectionGrid();
        int row = 0;

        gridVisibleCheck = new CheckBox("Show Grid");
        // The checkbox spans both grid columns, so it lines up under the label column with no
        // control beside it.
        viewGrid.add(gridVisibleCheck, 0, row++, 2, 1);

        viewGrid.add(new Label("Grid Spacing (mm):"), 0, row);
        gridSpacingField = new TextField();
        gridSpacingField.setPrefWidth(80);
        viewGrid.add(gridSpacingField, 1, row++);

        rulersVisibleCheck = new CheckBox("Show Rulers");
        viewGrid.add(rulersVisibleCheck, 0, row++, 2, 1);

        snapToGridCheck = new CheckBox("Snap to Grid");
        viewGrid.add(snapToGridCheck, 0, row++, 2, 1);

        pane.getChildren().addAll(sectionHeader("View Settings"), viewGrid);
    }

    private void addToolpathSection(VBox pane) {
        GridPane toolpathGrid = sectionGrid();
        int row = 0;

        showToolpathsCheck = new CheckBox("Show Toolpaths");
        toolpathGrid.add(showToolpathsCheck, 0, row++, 2, 1);

        showRapidsCheck = new CheckBox("Show Rapid Moves");
        toolpathGrid.add(showRapidsCheck, 0, row++, 2, 1);

        autoZoomOnImportCheck = new CheckBox("Auto-zoom on Import");
        toolpathGrid.add(autoZoomOnImportCheck, 0, row++, 2, 1);

        pane.getChildren().addAll(sectionHeader("Toolpath Display"), toolpathGrid);
    }

    private void addMachineSection(VBox pane) {
        GridPane machineGrid = sectionGrid();

        machineGrid.add(new Label("Machine:"), 0, 0);
        defaultMachineCombo = new ComboBox<>();
        // The null first entry is the "None" choice. If the user selects it, saveValues passes
        // null to setActiveMachine.
        defaultMachineCombo.getItems().add(null); // "None" option
        defaultMachineCombo.getItems().addAll(machineService.listMachines());
        defaultMachineCombo.setPrefWidth(200);
        // The cell factory draws the dropdown rows and the button cell draws the closed combo.
        // Both need machineNameCell so that names or "(None)" appear instead of the DTO's default
        // text.
        defaultMachineCombo.setCellFactory(lv -> machineNameCell());
        defaultMachineCombo.setButtonCell(machineNameCell());
        machineGrid.add(defaultMachineCombo, 1, 0);

        pane.getChildren().addAll(sectionHeader("Default Machine"), machineGrid);
    }

    /** Cell showing the machine name, or "(None)" for the null first entry. */
    private static ListCell<MachineDto> machineNameCell() {
        return new ListCell<>() {
            @Override
            protected void updateItem(MachineDto item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells and the null entry both show "(None)", so a combo with no value
                // reads the same as one with None selected.
                setText(empty || item == null ? "(None)" : item.name());
            }
        };
    }

    private void addStockSection(VBox pane) {
        Label stockNote = new Label("Applied when creating new projects");
        stockNote.setStyle("-fx-text-fill: #888888; -fx-font-size: 11px;");

        GridPane stockGrid = sectionGrid();
        int row = 0;

        // The three stock rows take rows 0 to 2, and the row counter leaves the material row at 3.
        stockXField = addStockField(stockGrid, "Width X (mm):", row++);
        stockYField = addStockField(stockGrid, "Depth Y (mm):", row++);
        stockZField = addStockField(stockGrid, "Height Z (mm):", row++);

        stockGrid.add(new Label("Material:"), 0, row);
        materialCombo = new ComboBox<>();
        materialCombo.setEditable(true);
        materialCombo.getItems().addAll(COMMON_MATERIALS);
        materialCombo.setPrefWidth(200);
        stockGrid.add(materialCombo, 1, row);

        pane.getChildren().addAll(sectionHeader("Default Stock"), stockNote, stockGrid);
    }

    /** Adds a narrow, prompted numeric-input row (a grid {@code label | field} pair). */
    private static TextField addStockField(GridPane grid, String label, int row) {
        grid.add(new Label(label), 0, row);
        TextField field = new TextField();
        field.setPrefWidth(80);
        // The prompt shows whenever the field is empty, which is how loadValues shows that no
        // default stock is stored.
        field.setPromptText("Not set");
        grid.add(field, 1, row);
        return field;
    }

    private void addUpdatesSection(VBox pane) {
        GridPane updatesGrid = sectionGrid();

        updateCheckEnabledCheck = new CheckBox("Check for updates on startup");
        updatesGrid.add(updateCheckEnabledCheck, 0, 0, 2, 1);

        pane.getChildren().addAll(sectionHeader("Updates"), updatesGrid);
    }

    private void loadValues() {
        // View settings
        gridVisibleCheck.setSelected(preferences.isGridVisible());
        // String.valueOf on a double always includes a decimal part, so a spacing of 10 shows as
        // "10.0".
        gridSpacingField.setText(String.valueOf(preferences.getGridSpacing()));
        rulersVisibleCheck.setSelected(preferences.isRulersVisible());
        snapToGridCheck.setSelected(preferences.isSnapToGrid());

        // Toolpath display settings
        showRapidsCheck.setSelected(preferences.isShowRapids());
        showToolpathsCheck.setSelected(preferences.isShowToolpaths());
        autoZoomOnImportCheck.setSelected(preferences.isAutoZoomOnImport());

        // Updates
        updateCheckEnabledCheck.setSelected(preferences.isUpdateCheckEnabled());

        // Machine selection
        MachineDto activeMachine = machineService.getActiveMachine();
        // The machine is matched by id rather than by reference, because listMachines can return
        // different instances. If there is no active machine, or its id is not in the list, the
        // combo keeps its current value.
        if (activeMachine != null) {
            defaultMachineCombo.getItems().stream()
                .filter(m -> m != null && m.id().equals(activeMachine.id()))
                .findFirst()
                .ifPresent(defaultMachineCombo::setValue);
        }

        // Stock settings
        if (preferences.hasDefaultStock()) {
            stockXField.setText(String.valueOf(preferences.getDefaultStockX()));
            stockYField.setText(String.valueOf(preferences.getDefaultStockY()));
            stockZField.setText(String.valueOf(preferences.getDefaultStockZ()));
        } else {
            stockXField.setText("");
            stockYField.setText("");
            stockZField.setText("");
        }

        // Material
        String defaultMaterial = preferences.getDefaultMaterial();
        // A null or empty default clears the combo, so OK after a reset does not write the old
        // material back.
        materialCombo.setValue(defaultMaterial);
    }

    /**
     * Re-populates the Default Machine combo from the machine service, preserving
     * the current selection by id. Invoked on the FX thread when the machine list
     * changes while this dialog is open.
     */
    private void repopulateMachineCombo() {
        MachineDto current = defaultMachineCombo.getValue();
        // The id is saved before the items are cleared, because the old instance may no longer be
        // in the new list.
        String keepId = current == null ? null : current.id();
        defaultMachineCombo.getItems().clear();
        defaultMachineCombo.getItems().add(null); // the "None" option
        defaultMachineCombo.getItems().addAll(machineService.listMachines());
        // A selection of None, or one whose machine was removed, finds no match, so no value is
        // restored.
        if (keepId != null) {
            defaultMachineCombo.getItems().stream()
                .filter(m -> m != null && m.id().equals(keepId))
                .findFirst()
                .ifPresent(defaultMachineCombo::setValue);
        }
    }

    private void saveValues() {
        // View settings
        preferences.setGridVisible(gridVisibleCheck.isSelected());
        try {
            // Non-numeric or non-positive input leaves the stored spacing unchanged. For example,
            // "abc" and "-5" are both ignored. "NaN" parses but fails the check because NaN > 0 is
            // false.
            double spacing = Double.parseDouble(gridSpacingField.getText().trim());
            if (spacing > 0) {
                preferences.setGridSpacing(spacing);
            }
        } catch (NumberFormatException _) {
            // Keep existing value
        }
        preferences.setRulersVisible(rulersVisibleCheck.isSelected());
        preferences.setSnapToGrid(snapToGridCheck.isSelected());

        // Toolpath display settings
        preferences.setShowRapids(showRapidsCheck.isSelected());
        preferences.setShowToolpaths(showToolpathsCheck.isSelected());
        preferences.setAutoZoomOnImport(autoZoomOnImportCheck.isSelected());

        // Updates
        preferences.setUpdateCheckEnabled(updateCheckEnabledCheck.isSelected());

        // Machine selection
        MachineDto defaultMachine = defaultMachineCombo.getValue();
        // Saving the machine happens on every OK, even if the user never touched the combo.
        machineService.setActiveMachine(defaultMachine);

        // Stock settings
        double stockX = parseOptionalDouble(stockXField.getText());
        double stockY = parseOptionalDouble(stockYField.getText());
        double stockZ = parseOptionalDouble(stockZField.getText());
        // All three sizes must be positive, or no default stock is saved at all. For example,
        // X=600, Y=400 with Z blank gives Z=-1, so clearDefaultStock runs and the 600 and 400 are
        // thrown away too.
        if (stockX > 0 && stockY > 0 && stockZ > 0) {
            preferences.setDefaultStockX(stockX);
            preferences.setDefaultStockY(stockY);
            preferences.setDefaultStockZ(stockZ);
        } else {
            preferences.clearDefaultStock();
        }

        // Material
        String material = materialCombo.getValue();
        // A null combo value is stored as an empty string. Surrounding spaces are trimmed, so "
        // Oak " is saved as "Oak".
        preferences.setDefaultMaterial(material != null ? material.trim() : "");
    }

    /**
     * Returns -1 as a marker for "not set". Callers accept only values greater than 0, so zero and
     * negative input are rejected the same way as blank text.
     */
    private double parseOptionalDouble(String text) {
        if (text == null || text.trim().isEmpty()) {
            return -1;
        }
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void resetToDefaults() {
        // The reset changes the preferences object right away, before OK or Cancel, and loadValues
        // then shows the restored values. The machine combo changes only if the service's active
        // machine matches an item in the list.
        preferences.resetToDefaults();
        loadValues();
    }
}
