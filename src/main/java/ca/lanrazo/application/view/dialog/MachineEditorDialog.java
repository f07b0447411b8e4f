/*
 * A JavaFX dialog that shows the machines from MachineEditorController in a list on the left and
 * an edit form on the right. Choosing a row stores that machine in selectedMachine and fills the
 * form through MachineForms.fromDto. Save Changes reads the widgets back into a MachineFormData
 * and passes it to the controller. Add, duplicate, delete and save each disable the four action
 * buttons until the controller's callback or error handler enables them again. After each callback
 * the list is reloaded from controller.machines(), and the affected machine is selected again by
 * id.
 */
package ca.lanrazo.application.view.dialog;

import ca.lanrazo.api.dto.library.MachineDto;
import ca.lanrazo.application.controller.library.MachineEditorController;
import ca.lanrazo.application.controller.library.MachineFormData;
import ca.lanrazo.application.controller.library.MachineForms;
import ca.lanrazo.application.service.ui.DialogService;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * View for the machine library. Data assembly and persistence go through
 * {@link MachineEditorController}; messages are raised via DialogService.
 * This class owns widget construction, layout, and the event-to-controller
 * bridges.
 */
public class MachineEditorDialog extends Dialog<Void> {

    /** Supported G-code dialects. */
    private static final List<String> DIALECTS = dialectNames();

    /**
     * Source of the machine list and of the asynchronous create, duplicate, delete and save calls.
     * Each call reports back through a callback or the shared error handler. It is disposed when
     * the dialog is hidden.
     */
    private final MachineEditorController controller;
    private final DialogService dialogService;

    /**
     * Items of machineListView. Every operation replaces the whole content with setAll from
     * controller.machines(), so rows are new objects afterwards and are found again by id, not by
     * reference.
     */
    private final ObservableList<MachineDto> machinesList;
    private final ListView<MachineDto> machineListView;

    private Button addButton;
    private Button duplicateButton;
    private Button deleteButton;
    private Button saveButton;

    private TextField nameField;
    private Spinner<Integer> minRpmSpinner;
    private Spinner<Integer> maxRpmSpinner;
    private TextField maxFeedRateField;
    private TextField maxCuttingRateField;
    private TextField workAreaXField;
    private TextField workAreaYField;
    private TextField workAreaZField;
    private CheckBox spindleControlCheck;
    private TextField spinUpTimeField;
    private CheckBox mistCoolantCheck;
    private CheckBox airCoolantCheck;
    private CheckBox supportsSpindleCheck;
    private CheckBox supportsLaserCheck;
    private ComboBox<String> gcodeDialectCombo;
    private TextField xAccelField;
    private TextField yAccelField;
    private TextField zAccelField;
    private TextField laserScanOffsetField;

    /**
     * Mirrors the list selection and is written only by the selection listener and the delete
     * callback. When it is null, every handler returns early and the form is not refilled.
     */
    private MachineDto selectedMachine;

    public MachineEditorDialog(Window owner, MachineEditorController controller, DialogService dialogService) {
        this.controller = controller;
        this.dialogService = dialogService;
        this.machinesList = FXCollections.observableArrayList(controller.machines());

        // A failed operation never reaches its success callback, so the buttons are enabled again
        // here. The message falls back to toString() when the exception carries no message.
        controller.setOnError(e -> {
            busy(false);
            dialogService.showError("Error", null, e.getMessage() == null ? e.toString() : e.getMessage());
        });
        // Machine changes reported by the controller reload the list while keeping the current
        // selection, through refreshMachines.
        controller.setOnMachinesChanged(this::refreshMachines);
        // Release the controller when the dialog closes.
        setOnHidden(e -> controller.dispose());

        setTitle("Machines");
        initOwner(owner);
        setResizable(true);

        SplitPane splitPane = new SplitPane();
        splitPane.setPrefWidth(700);
        splitPane.setPrefHeight(500);

        VBox leftPane = createMachineListPane();
        leftPane.setMinWidth(250);
        machineListView = createMachineListView();
        VBox.setVgrow(machineListView, Priority.ALWAYS);
        leftPane.getChildren().add(machineListView);

        VBox rightPane = createDetailForm();
        rightPane.setMinWidth(400);

        splitPane.getItems().addAll(leftPane, rightPane);
        splitPane.setDividerPositions(0.35);

        getDialogPane().setContent(splitPane);
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        // Selecting the first row fires the selection listener, which fills the form. With an
        // empty list, selectedMachine stays null and the call below returns at once.
        if (!machinesList.isEmpty()) {
            machineListView.getSelectionModel().select(0);
        }
        updateFormFromSelection();
    }

    /* ------------------------------------------------------------------ */
    /*  Left-hand list                                                      */
    /* ------------------------------------------------------------------ */

    private VBox createMachineListPane() {
        VBox pane = new VBox(10);
        pane.setPadding(new Insets(10));

        HBox toolbar = new HBox(5);
        addButton = new Button("Add");
        duplicateButton = new Button("Duplicate");
        deleteButton = new Button("Delete");
        addButton.setOnAction(e -> onAddMachine());
        duplicateButton.setOnAction(e -> onDuplicateMachine());
        deleteButton.setOnAction(e -> onDeleteMachine());
        toolbar.getChildren().addAll(addButton, duplicateButton, deleteButton);

        pane.getChildren().add(toolbar);
        return pane;
    }

    private ListView<MachineDto> createMachineListView() {
        ListView<MachineDto> listView = new ListView<>(machinesList);
        listView.setPlaceholder(new Label("No machines defined"));
        // Cells are reused as the list scrolls, so an empty or null item must clear the text.
        // Otherwise a recycled cell would keep an old machine's name.
        listView.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(MachineDto machine, boolean empty) {
                super.updateItem(machine, empty);
                setText(empty || machine == null ? null : machine.name());
            }
        });
        // Only path by which a user's choice reaches selectedMachine and the form. A change to no
        // selection passes null, and the form is then left unchanged.
        listView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            selectedMachine = newVal;
            updateFormFromSelection();
        });
        return listView;
    }

    /* ------------------------------------------------------------------ */
    /*  Right-hand form                                                     */
    /* ------------------------------------------------------------------ */

    private VBox createDetailForm() {
        VBox pane = new VBox(15);
        pane.setPadding(new Insets(10));

        saveButton = new Button("Save Changes");
        saveButton.setOnAction(e -> onSaveMachine());

        pane.getChildren().addAll(
                buildNameGrid(), section("Work Area"), buildWorkAreaGrid(),
                section("Spindle"), buildSpindleGrid(),
                section("Coolant"), buildCoolantGrid(),
                section("G-code"), buildGcodeGrid(),
                section("Acceleration"), buildAccelGrid(),
                section("Laser"), buildLaserGrid(),
                saveButton);
        return pane;
    }

    private GridPane buildNameGrid() {
        GridPane nameGrid = grid();
        nameGrid.add(new Label("Name:"), 0, 0);
        nameField = new TextField();
        nameField.setPrefWidth(200);
        nameGrid.add(nameField, 1, 0);
        return nameGrid;
    }

    private GridPane buildWorkAreaGrid() {
        GridPane workAreaGrid = grid();
        int r = 0;
        workAreaXField = addField(workAreaGrid, r++, "X (mm):");
        workAreaYField = addField(workAreaGrid, r++, "Y (mm):");
        workAreaZField = addField(workAreaGrid, r++, "Z (mm):");
        maxFeedRateField = addField(workAreaGrid, r++, "Max Feed Rate (mm/min):");
        maxCuttingRateField = addField(workAreaGrid, r++, "Max Cutting Rate (mm/min):");
        return workAreaGrid;
    }

    private GridPane buildSpindleGrid() {
        GridPane spindleGrid = grid();
        int r = 0;
        spindleControlCheck = new CheckBox("Variable speed spindle");
        spindleControlCheck.setTooltip(new Tooltip(
                "Enable if the spindle speed can be controlled via G-code (S command)"));
        spindleGrid.add(spindleControlCheck, 0, r++, 2, 1);

        spindleGrid.add(new Label("Min RPM:"), 0, r);
        // Arguments are min, max, initial and step: 0 to 100000 RPM, starting at 10000, with the
        // arrows moving by 1000. Editable, so typed values are accepted too.
        minRpmSpinner = new Spinner<>(0, 100000, 10000, 1000);
        minRpmSpinner.setEditable(true);
        minRpmSpinner.setPrefWidth(120);
        spindleGrid.add(minRpmSpinner, 1, r++);

        spindleGrid.add(new Label("Max RPM:"), 0, r);
        maxRpmSpinner = new Spinner<>(0, 100000, 30000, 1000);
        maxRpmSpinner.setEditable(true);
        maxRpmSpinner.setPrefWidth(120);
        spindleGrid.add(maxRpmSpinner, 1, r++);

        spinUpTimeField = addField(spindleGrid, r++, "Spin-up Time (s):");

        // Fires only when the checkbox value actually changes. For that reason
        // updateFormFromSelection also sets the disabled state directly when it loads a machine.
        spindleControlCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
            minRpmSpinner.setDisable(!newVal);
            maxRpmSpinner.setDisable(!newVal);
            spinUpTimeField.setDisable(!newVal);
        });

        supportsSpindleCheck = new CheckBox("Supports spindle");
        spindleGrid.add(supportsSpindleCheck, 0, r++, 2, 1);
        supportsLaserCheck = new CheckBox("Supports laser");
        spindleGrid.add(supportsLaserCheck, 0, r++, 2, 1);
        return spindleGrid;
    }

    private GridPane buildCoolantGrid() {
        GridPane coolantGrid = grid();
        mistCoolantCheck = new CheckBox("Mist coolant (M7)");
        coolantGrid.add(mistCoolantCheck, 0, 0);
        airCoolantCheck = new CheckBox("Air blast (M8)");
        coolantGrid.add(airCoolantCheck, 0, 1);
        return coolantGrid;
    }

    private GridPane buildGcodeGrid() {
        GridPane gcodeGrid = grid();
        gcodeGrid.add(new Label("Dialect:"), 0, 0);
        gcodeDialectCombo = new ComboBox<>();
        gcodeDialectCombo.getItems().addAll(DIALECTS);
        // Shown until a machine is selected. After that the value comes from the selected
        // machine's form data.
        gcodeDialectCombo.setValue("grbl");
        gcodeDialectCombo.setPrefWidth(200);
        gcodeGrid.add(gcodeDialectCombo, 1, 0);
        return gcodeGrid;
    }

    private GridPane buildAccelGrid() {
        GridPane accelGrid = grid();
        int r = 0;
        xAccelField = addField(accelGrid, r++, "X accel (mm/s²):");
        yAccelField = addField(accelGrid, r++, "Y accel (mm/s²):");
        zAccelField = addField(accelGrid, r++, "Z accel (mm/s²):");
        return accelGrid;
    }

    private GridPane buildLaserGrid() {
        GridPane laserGrid = grid();
        laserScanOffsetField = addField(laserGrid, 0, "Scan offset (mm):");
        return laserGrid;
    }

    /* ------------------------------------------------------------------ */
    /*  Event → controller bridges                                          */
    /* ------------------------------------------------------------------ */

    private void updateFormFromSelection() {
        if (selectedMachine == null) {
            return;
        }
        // Converts the selected DTO into the flat form values that the widgets show. Save builds
        // the same record type back from the widgets.
        MachineFormData f = MachineForms.fromDto(selectedMachine);
        nameField.setText(f.name());
        minRpmSpinner.getValueFactory().setValue(f.minRpm());
        maxRpmSpinner.getValueFactory().setValue(f.maxRpm());
        maxFeedRateField.setText(String.valueOf(f.maxFeedRate()));
        maxCuttingRateField.setText(String.valueOf(f.maxCuttingRate()));
        workAreaXField.setText(String.valueOf(f.workAreaX()));
        workAreaYField.setText(String.valueOf(f.workAreaY()));
        workAreaZField.setText(String.valueOf(f.workAreaZ()));
        spindleControlCheck.setSelected(f.spindleControl());
        spinUpTimeField.setText(String.valueOf(f.spinUpTime()));
        // Set directly because setSelected with an unchanged value does not fire the listener
        // above. Without these lines, the disabled state could be left over from the previous
        // machine.
        minRpmSpinner.setDisable(!f.spindleControl());
        maxRpmSpinner.setDisable(!f.spindleControl());
        spinUpTimeField.setDisable(!f.spindleControl());
        mistCoolantCheck.setSelected(f.mistCoolant());
        airCoolantCheck.setSelected(f.airCoolant());
        supportsSpindleCheck.setSelected(f.supportsSpindle());
        supportsLaserCheck.setSelected(f.supportsLaser());
        gcodeDialectCombo.setValue(f.gcodeDialect());
        // A value of zero or less is shown as a blank field. parseDouble turns a blank back into
        // 0, so the "not set" sentinel survives a round trip. A negative acceleration, however,
        // would be saved as 0; only a zero scan offset is blank, as it may be negative.
        xAccelField.setText(f.xAcceleration() > 0 ? String.valueOf(f.xAcceleration()) : "");
        yAccelField.setText(f.yAcceleration() > 0 ? String.valueOf(f.yAcceleration()) : "");
        zAccelField.setText(f.zAcceleration() > 0 ? String.valueOf(f.zAcceleration()) : "");
        laserScanOffsetField.setText(f.laserScanOffsetMm() != 0 ? String.valueOf(f.laserScanOffsetMm()) : "");
    }

    /** Reload the list from the controller, keeping the selection. */
    private void refreshMachines() {
        // The id is read before the list content is replaced. The machine can then be found among
        // the new row objects.
        String keep = selectedMachine == null ? null : selectedMachine.id();
        machinesList.setAll(controller.machines());
        if (keep != null) {
            select(keep);
        }
    }

    /**
     * Disables or enables all four action buttons together, so a second operation cannot start
     * while one is in flight.
     */
    private void busy(boolean inFlight) {
        addButton.setDisable(inFlight);
        duplicateButton.setDisable(inFlight);
        deleteButton.setDisable(inFlight);
        saveButton.setDisable(inFlight);
    }

    private void onAddMachine() {
        busy(true);
        // The callback gets the created machine. The list is reloaded before selecting by its id,
        // so the new row exists and the selection listener fills the form with it.
        controller.createMachine(created -> {
            busy(false);
            machinesList.setAll(controller.machines());
            select(created.id());
        });
    }

    private void onDuplicateMachine() {
        if (selectedMachine == null) {
            return;
        }
        busy(true);
        // Same pattern as add. The copy's id is selected, which moves the form from the original
        // to the duplicate.
        controller.duplicateMachine(selectedMachine, copy -> {
            busy(false);
            machinesList.setAll(controller.machines());
            select(copy.id());
        });
    }

    private void onDeleteMachine() {
        if (selectedMachine == null) {
            return;
        }
        // Nothing is deleted unless the user confirms. Declining leaves the buttons and selection
        // untouched.
        if (dialogService.showConfirmation("Delete Machine",
                "Delete \"" + selectedMachine.name() + "\"?", "This cannot be undone.")) {
            busy(true);
            controller.deleteMachine(selectedMachine.id(), () -> {
                busy(false);
                // The deleted id no longer exists, so nothing is reselected after the reload and
                // selectedMachine is cleared by hand.
                selectedMachine = null;
                machinesList.setAll(controller.machines());
            });
        }
    }

    private void onSaveMachine() {
        if (selectedMachine == null) {
            return;
        }
        try {
            // Surrounding spaces are trimmed before the empty check, so a name of only spaces is
            // rejected with an error and nothing is sent.
            String name = nameField.getText().trim();
            if (name.isEmpty()) {
                dialogService.showError("Error", null, "Name cannot be empty");
                return;
            }
            // Arguments are positional and must follow the MachineFormData component order.
            // Tool-change support has no widget, so it is copied unchanged from the selected
            // machine. For example, a blank X accel field becomes 0.0.
            MachineFormData form = new MachineFormData(
                    name,
                    minRpmSpinner.getValue(),
                    maxRpmSpinner.getValue(),
                    parseDouble(maxFeedRateField.getText()),
                    parseDouble(maxCuttingRateField.getText()),
                    parseDouble(workAreaXField.getText()),
                    parseDouble(workAreaYField.getText()),
                    parseDouble(workAreaZField.getText()),
                    spindleControlCheck.isSelected(),
                    parseDouble(spinUpTimeField.getText()),
                    mistCoolantCheck.isSelected(),
                    airCoolantCheck.isSelected(),
                    selectedMachine.supportsToolChange(),
                    supportsSpindleCheck.isSelected(),
                    supportsLaserCheck.isSelected(),
                    gcodeDialectCombo.getValue(),
                    parseDouble(xAccelField.getText()),
                    parseDouble(yAccelField.getText()),
                    parseDouble(zAccelField.getText()),
                    parseDouble(laserScanOffsetField.getText()));

            // Reached only after every field has parsed. A bad number jumps to the catch block
            // before the buttons are disabled.
            busy(true);
            // The saved machine is selected by its returned id after the reload, so the form shows
            // the values as stored by the controller.
            controller.saveMachine(selectedMachine.id(), form, saved -> {
                busy(false);
                machinesList.setAll(controller.machines());
                select(saved.id());
            });
        } catch (NumberFormatException e) {
            dialogService.showError("Error", null, "Invalid number format: " + e.getMessage());
        }
    }

    /** Select the list row with the given id, if present. */
    private void select(String id) {
        // Linear scan by id. If no row matches, the current selection is left as it is.
        for (MachineDto m : machinesList) {
            if (m.id().equals(id)) {
                machineListView.getSelectionModel().select(m);
                return;
            }
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Layout helpers                                                      */
    /* ------------------------------------------------------------------ */

    private static GridPane grid() {
        GridPane g = new GridPane();
        g.setHgap(10);
        g.setVgap(8);
        return g;
    }

    /**
     * Puts the label in column 0 and the field in column 1 of the given row, and returns the field
     * so the caller can keep it.
     */
    private static TextField addField(GridPane grid, int row, String label) {
        grid.add(new Label(label), 0, row);
        TextField field = new TextField();
        field.setPrefWidth(120);
        grid.add(field, 1, row);
        return field;
    }

    private static Label section(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-font-weight: bold; -fx-font-size: 13px;");
        return label;
    }

    /** Blank or whitespace field → 0 (the "not set" sentinel). */
    private static double parseDouble(String text) {
        // Trims before parsing. For example, " 12.5 " gives 12.5, "   " gives 0, and "abc" throws
        // NumberFormatException, which onSaveMachine catches.
        return (text != null && !text.trim().isEmpty()) ? Double.parseDouble(text.trim()) : 0;
    }

    /** Dialect names offered in the G-code combo box. */
    static List<String> dialectNames() {
        // Returns an immutable list. The combo box adds these names to its own item list.
        return List.of("grbl", "grblhal", "linuxcnc");
    }

}
