/*
 * Lets the user pick one tool preset and returns its id as the dialog result, or null when
 * cancelled. The tree is rebuilt from the controller's PresetTree, limited to the compatible
 * machines and the current material filter. When any used presets are found, an "In This Project"
 * section comes first and ignores the material filter. Changing the material in the combo box
 * rebuilds the tree and reselects a preset. The Select button is enabled only while a preset row
 * is selected, and a double-click on a preset finishes the dialog directly.
 */
package ca.lanrazo.application.view.dialog;

import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;
import ca.lanrazo.application.controller.library.ToolPresetSelectionController;
import ca.lanrazo.application.service.ToolService;

import java.util.List;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Dialog for selecting a tool preset from the tool library.
 * <p>
 * Shows presets in a hierarchical tree (Category -> Tool -> Preset), filtered
 * by compatible machines and material via
 * {@link ToolPresetSelectionController}.
 *
 * <p>Usage:
 * <pre>
 * ToolPresetSelectionDialog dialog = new ToolPresetSelectionDialog(
 *     primaryStage, toolService,
 *     "Pocket",
 *     List.of("generic-3axis", "generic-4axis"),
 *     "Aluminum 6061",
 *     usedPresetIds, // preset ids already used in the project
 *     currentPresetId // preselect current preset, or null
 * );
 *
 * Optional&lt;String&gt; selectedId = dialog.showAndWait();
 * </pre>
 */
public class ToolPresetSelectionDialog extends Dialog<String> {

    /**
     * Value of the section row that groups presets already used in the project; like category
     * names, it is shown bold.
     */
    private static final String IN_PROJECT_LABEL = "In This Project";

    private final ToolPresetSelectionController controller;
    private final String operationType;
    private final List<String> compatibleMachines;
    private final Set<String> usedPresetIds;
    private final String preselectPresetId;

    private final TreeView<Object> treeView;
    private final TreeItem<Object> rootItem;
    private final ButtonType selectButton;
    /**
     * Not final because materialFilterBox creates it after the constructor has started.
     */
    private ComboBox<String> materialFilterCombo;

    /**
     * Null means no material filter; it is updated whenever the combo box fires an action.
     */
    private String filterMaterial;

    /**
     * @param owner             owner window
     * @param toolService       tool service for backend access
     * @param operationType     the CAM operation type, shown in the title and messages
     * @param compatibleMachines machine presets the operation is compatible with
     * @param defaultMaterial   optional default material (null for all materials)
     * @param usedPresetIds     preset ids already used in the project (shown in an "In This Project" section)
     * @param preselectPresetId preset id to preselect (typically the current one)
     */
    public ToolPresetSelectionDialog(Window owner, ToolService toolService,
                                      String operationType, List<String> compatibleMachines,
                                      String defaultMaterial, Set<String> usedPresetIds,
                                      String preselectPresetId) {
        // Each dialog builds its own controller over the shared service.
        this.controller = new ToolPresetSelectionController(toolService);
        this.operationType = operationType;
        this.compatibleMachines = compatibleMachines;
        this.filterMaterial = defaultMaterial;     // null means "all materials"
        this.usedPresetIds = usedPresetIds;
        this.preselectPresetId = preselectPresetId;

        setTitle("Select Tool Preset - " + operationType);
        initOwner(owner);
        setResizable(true);

        VBox content = new VBox(10);
        content.setPadding(new Insets(15));
        content.setPrefSize(500, 500);
        content.setMinSize(400, 400);

        Label headerLabel = new Label("Select a tool preset for the " + operationType + " operation:");
        headerLabel.setStyle("-fx-font-weight: bold;");
        content.getChildren().add(headerLabel);

        // Relies on controller and filterMaterial, which are both assigned above.
        content.getChildren().add(materialFilterBox());

        rootItem = new TreeItem<>("Tools");
        rootItem.setExpanded(true);
        treeView = new TreeView<>(rootItem);
        treeView.setShowRoot(false);
        treeView.setCellFactory(tv -> presetTreeCell());
        // Keeps the Select button enabled only while a preset row is selected.
        treeView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> updateSelectButton());
        treeView.setOnMouseClicked(this::onTreeClicked);
        VBox.setVgrow(treeView, Priority.ALWAYS);
        content.getChildren().add(treeView);

        getDialogPane().setContent(content);
        getDialogPane().setMinSize(400, 400);

        selectButton = new ButtonType("Select", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(selectButton, ButtonType.CANCEL);
        // Starts disabled; selectPreset below enables it through the selection listener when any
        // preset exists.
        getDialogPane().lookupButton(selectButton).setDisable(true);

        // Select returns the selected preset id, while Cancel or closing returns null, which
        // showAndWait reports as an empty Optional.
        setResultConverter(bt -> bt == selectButton ? selectedPresetId() : null);

        // The tree must exist before selectPreset can search it.
        buildTree();
        selectPreset();
    }

    /**
     * Static because it uses only the row value; every branch sets both text and style because
     * cells are reused.
     */
    private static TreeCell<Object> presetTreeCell() {
        return new TreeCell<>() {
            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else if (item instanceof ToolPresetDto preset) {
                    // Show material requirement
                    String suffix = preset.material() != null ?
                            " [" + preset.material() + "]" : " [Any]";
                    setText(preset.name() + suffix);
                    setStyle("-fx-font-style: italic;");
                } else if (item instanceof ToolDto tool) {
                    setText(tool.name());
                    setStyle("");
                } else {
                    // Category names, the "In This Project" label and the no-results message are
                    // all plain strings, shown bold.
                    setText(item.toString());
                    setStyle("-fx-font-weight: bold;");
                }
            }
        };
    }

    /** Double-clicking a preset row selects it and closes the dialog. */
    private void onTreeClicked(MouseEvent e) {
        // Single clicks only change the selection through the tree's own handling.
        if (e.getClickCount() != 2) {
            return;
        }
        // A double-click on a tool, category or message row gives null, so the dialog stays open.
        String id = selectedPresetId();
        if (id != null) {
            // The result is set before closing so showAndWait returns this id without going
            // through the Select button.
            setResult(id);
            close();
        }
    }

    /**
     * Material filter combo box, populated from the controller's materials
     * (plus an "All Materials" entry). Changing the selection rebuilds the tree.
     */
    private HBox materialFilterBox() {
        HBox box = new HBox(10);
        box.setAlignment(Pos.CENTER_LEFT);

        materialFilterCombo = new ComboBox<>();
        // Being editable, the combo accepts typed text, and that text is used as the filter
        // material even if it is not in the list.
        materialFilterCombo.setEditable(true);

        // null entry represents "ALL materials"
        materialFilterCombo.getItems().add(null);
        materialFilterCombo.getItems().addAll(controller.materials());
        // Shows the default material, or the all-materials entry when it is null.
        materialFilterCombo.setValue(filterMaterial);
        materialFilterCombo.setPrefWidth(200);

        // Custom cell factory to display "(All Materials)" for null
        materialFilterCombo.setButtonCell(allMaterialsCell());
        materialFilterCombo.setCellFactory(lv -> allMaterialsCell());

        // A rebuild discards every row and the selection with them, so a preset is selected again
        // afterwards.
        materialFilterCombo.setOnAction(e -> {
            filterMaterial = materialFilterCombo.getValue();
            buildTree();
            selectPreset();
        });

        box.getChildren().addAll(new Label("Material:"), materialFilterCombo);
        return box;
    }

    private static ListCell<String> allMaterialsCell() {
        return new ListCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells show no text; a null item in a non-empty cell is the all-materials
                // entry.
                setText(empty ? null : (item == null ? "(All Materials)" : item));
            }
        };
    }

    /**
     * The project section is added before the categories so it sits at the top.
     */
    private void buildTree() {
        rootItem.getChildren().clear();
        addInProjectSection();

        ToolPresetSelectionController.PresetTree tree =
                controller.buildTree(compatibleMachines, filterMaterial);

        for (ToolPresetSelectionController.Category category : tree.categories()) {
            TreeItem<Object> categoryItem = new TreeItem<>(category.name());
            categoryItem.setExpanded(true);

            for (ToolPresetSelectionController.ToolNode toolNode : category.tools()) {
                TreeItem<Object> toolItem = new TreeItem<>(toolNode.tool());
                toolItem.setExpanded(true);

                for (ToolPresetDto preset : toolNode.presets()) {
                    toolItem.getChildren().add(new TreeItem<Object>(preset));
                }

                categoryItem.getChildren().add(toolItem);
            }

            rootItem.getChildren().add(categoryItem);
        }

        // The project section counts as content, so the message appears only when both the section
        // and the filtered tree are empty. For example, with the filter "Aluminum 6061" and
        // operation "Pocket", it reads "No compatible presets found for Aluminum 6061 and Pocket."
        if (rootItem.getChildren().isEmpty()) {
            String message = filterMaterial != null
                    ? "No compatible presets found for " + filterMaterial + " and " + operationType + "."
                    : "No compatible tool presets found for " + operationType + ".";
            // The message row holds a String, so selecting it leaves the Select button disabled.
            rootItem.getChildren().add(new TreeItem<Object>(message));
        }
    }

    private void addInProjectSection() {
        // A null or empty set of used ids means no section at all.
        if (usedPresetIds == null || usedPresetIds.isEmpty()) {
            return;
        }

        // Built with a null material, so presets used in the project appear whatever the filter
        // is, though still limited to compatible machines. Those presets can also appear again
        // under their category.
        List<ToolPresetSelectionController.ToolNode> inProject = ToolPresetSelectionController.inProjectTools(
                controller.buildTree(compatibleMachines, null),
                usedPresetIds);
        if (inProject.isEmpty()) {
            return;
        }

        TreeItem<Object> section = new TreeItem<>(IN_PROJECT_LABEL);
        section.setExpanded(true);
        for (ToolPresetSelectionController.ToolNode node : inProject) {
            TreeItem<Object> toolItem = new TreeItem<>(node.tool());
            toolItem.setExpanded(true);
            for (ToolPresetDto preset : node.presets()) {
                toolItem.getChildren().add(new TreeItem<Object>(preset));
            }
            section.getChildren().add(toolItem);
        }
        rootItem.getChildren().add(section);
    }

    /**
     * Returns an id only for preset rows; category, tool and message rows give null.
     */
    private String selectedPresetId() {
        TreeItem<Object> selected = treeView.getSelectionModel().getSelectedItem();
        if (selected != null && selected.getValue() instanceof ToolPresetDto preset) {
            return preset.id();
        }
        return null;
    }

    private void updateSelectButton() {
        getDialogPane().lookupButton(selectButton).setDisable(selectedPresetId() == null);
    }

    /** Selects the preset given to the dialog, else the first preset found. */
    private void selectPreset() {
        // The search is depth-first from the root, so when the preset also appears in the project
        // section, that earlier row is the one selected. If the id is absent, for example because
        // the material filter hides it, the first preset is used.
        TreeItem<Object> target = preselectPresetId == null ? null : findPresetById(rootItem, preselectPresetId);
        if (target == null) {
            target = findFirstPreset(rootItem);
        }
        if (target != null) {
            treeView.getSelectionModel().select(target);
            // Every row is expanded when built, so the target has a row index to scroll to.
            treeView.scrollTo(treeView.getRow(target));
        }
    }

    /** Recursively finds a preset by id. */
    private TreeItem<Object> findPresetById(TreeItem<Object> parent, String presetId) {
        // Checks each child before descending into it, so the first match in display order wins.
        for (TreeItem<Object> child : parent.getChildren()) {
            if (child.getValue() instanceof ToolPresetDto preset
                    && presetId.equals(preset.id())) {
                return child;
            }
            TreeItem<Object> found = findPresetById(child, presetId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns the first preset in display order, which is in the project section when that section
     * exists.
     */
    private TreeItem<Object> findFirstPreset(TreeItem<Object> parent) {
        for (TreeItem<Object> child : parent.getChildren()) {
            if (child.getValue() instanceof ToolPresetDto) {
                return child;
            }
            TreeItem<Object> found = findFirstPreset(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
