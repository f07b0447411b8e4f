/*
 * Edits a tool library through a tree whose top rows are category strings, with tools under each
 * category and each tool's presets under it, beside a detail form pane supplied by
 * ToolDetailForms. Each toolbar action starts an asynchronous controller call with a completion
 * callback. That callback re-enables the buttons, rebuilds the tree from the controller's data and
 * reselects the affected item by id through the toolItems and presetItems maps. The controller's
 * change notifications and the DetailHost save callbacks reuse the same rebuild-and-reselect
 * steps. The selection listener keeps selectedItem and the detail form in step with the tree.
 */
package ca.lanrazo.application.view.dialog;

import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;
import ca.lanrazo.application.controller.library.ToolKind;
import ca.lanrazo.application.controller.library.ToolLibraryController;
import ca.lanrazo.application.service.ui.DialogService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Tool Library editor dialog: a tree of categories -> tools -> presets on the
 * left and a detail form on the right.
 * <p>
 * Synchronous tree building plus async persistence keeps the UI responsive:
 * {@code busy(true)} disables the toolbar during save/create/delete, and any
 * error re-enables it via the controller's error callback.
 */
public class ToolLibraryDialog extends Dialog<Void> {

    private final ToolLibraryController controller;
    private final DialogService dialogService;

    private final TreeView<Object> treeView;
    private final TreeItem<Object> rootItem;
    private final ToolDetailForms detailForms;

    private Button addToolButton;
    private Button addPresetButton;
    private Button duplicateButton;
    private Button deleteButton;

    /**
     * Value of the last non-null selection. It is not cleared when the selection goes null, so
     * buildTree can still restore it after clearing the tree; buildTree clears it when it cannot.
     */
    private Object selectedItem;

    /**
     * Id-to-row indexes filled by buildTree and buildToolItem; every rebuild replaces all TreeItem
     * objects, so selectTool and selectPreset look rows up here rather than holding old
     * references.
     */
    private final Map<String, TreeItem<Object>> toolItems = new HashMap<>();
    private final Map<String, TreeItem<Object>> presetItems = new HashMap<>();

    public ToolLibraryDialog(Window owner, ToolLibraryController controller, DialogService dialogService) {
        this.controller = controller;
        this.dialogService = dialogService;
        // DetailHost is an inner class, so the forms reach this dialog's busy, rebuild and select
        // steps only through the Host interface.
        this.detailForms = new ToolDetailForms(controller, new DetailHost());

        // Async errors reset the busy state and are shown to the user.
        controller.setOnError(e -> {
            busy(false);
            dialogService.showError("Error", null,
                    e.getMessage() == null ? e.toString() : e.getMessage());
        });
        // Either notification rebuilds the whole tree rather than patching single rows; buildTree
        // then restores the previous selection by id.
        controller.setOnToolsChanged(this::buildTree);
        controller.setOnPresetsChanged(this::buildTree);

        setTitle("Tool Library");
        initOwner(owner);
        setResizable(true);

        SplitPane splitPane = new SplitPane();
        splitPane.setPrefWidth(900);
        splitPane.setPrefHeight(600);

        // The root's "Tools" label is never seen because setShowRoot(false) is applied in
        // createTreePane, so categories appear as the top rows.
        rootItem = new TreeItem<>("Tools");
        rootItem.setExpanded(true);
        treeView = new TreeView<>(rootItem);
        // Must run after treeView is assigned, since it configures the tree, and it also creates
        // the four buttons that busy toggles.
        VBox leftPane = createTreePane();
        leftPane.setMinWidth(300);

        ScrollPane detailScrollPane = new ScrollPane(detailForms.content());
        detailScrollPane.setFitToWidth(true);
        detailScrollPane.setMinWidth(400);

        splitPane.getItems().addAll(leftPane, detailScrollPane);
        // With the 900 pixel preferred width, 0.35 gives the tree about 315 pixels, just above its
        // 300 pixel minimum.
        splitPane.setDividerPositions(0.35);

        getDialogPane().setContent(splitPane);
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        // selectedItem is still null here, so nothing is reselected and the form starts in its
        // empty state.
        buildTree();
        detailForms.showEmpty();
    }

    private VBox createTreePane() {
        VBox pane = new VBox(10);
        pane.setPadding(new Insets(10));

        HBox toolbar = new HBox(5);
        addToolButton = new Button("Add Tool");
        addPresetButton = new Button("Add Preset");
        duplicateButton = new Button("Duplicate");
        deleteButton = new Button("Delete");

        addToolButton.setOnAction(e -> onAddTool());
        addPresetButton.setOnAction(e -> onAddPreset());
        duplicateButton.setOnAction(e -> onDuplicate());
        deleteButton.setOnAction(e -> onDelete());

        toolbar.getChildren().addAll(addToolButton, addPresetButton, duplicateButton, deleteButton);

        treeView.setShowRoot(false);
        // Cells are reused for different rows, so every branch sets both text and style; otherwise
        // a cell that last showed an italic preset would keep italics for a tool or category.
        treeView.setCellFactory(tv -> new TreeCell<>() {
            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                    return;
                }

                if (item instanceof ToolDto tool) {
                    // For example, a tool named "T1" shows as "T1 (" plus the kind's display name
                    // plus ")", with the kind found from its stored discriminator.
                    setText(tool.name() + " (" + ToolKind.fromDiscriminator(tool.kind()).displayName() + ")");
                    setStyle("");
                } else if (item instanceof ToolPresetDto preset) {
                    setText(preset.name());
                    setStyle("-fx-font-style: italic;");
                } else {
                    // The only other values in the tree are the category key strings, which are
                    // shown bold.
                    setText(item.toString());
                    setStyle("-fx-font-weight: bold;");
                }
            }
        });

        // Null selections are ignored, so clearing the tree keeps both the form and selectedItem
        // on the last item. When a row is chosen by a click or by selectTool or selectPreset, the
        // form switches to that row's DTO.
        treeView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) {
                selectedItem = newVal.getValue();
                detailForms.show(selectedItem);
            }
        });

        VBox.setVgrow(treeView, Priority.ALWAYS);

        pane.getChildren().addAll(toolbar, treeView);
        return pane;
    }

    /**
     * Only the four toolbar buttons are disabled; the tree and detail form stay usable while a
     * call is in flight.
     */
    private void busy(boolean inFlight) {
        addToolButton.setDisable(inFlight);
        addPresetButton.setDisable(inFlight);
        duplicateButton.setDisable(inFlight);
        deleteButton.setDisable(inFlight);
    }

    private void buildTree() {
        // Captured before the rebuild; restoring it works by id, so the rebuilt row is found even
        // though its DTO is a new object.
        Object keepSelected = selectedItem;

        rootItem.getChildren().clear();
        toolItems.clear();
        presetItems.clear();

        // Category order follows the iteration order of the map the controller returns.
        Map<String, List<ToolDto>> byCategory = controller.toolsByCategory();
        for (Map.Entry<String, List<ToolDto>> entry : byCategory.entrySet()) {
            TreeItem<Object> categoryItem = new TreeItem<>(entry.getKey());
            categoryItem.setExpanded(true);

            for (ToolDto tool : entry.getValue()) {
                categoryItem.getChildren().add(buildToolItem(tool));
            }

            rootItem.getChildren().add(categoryItem);
        }

        // Preserve selection across a rebuild.
        if (keepSelected instanceof ToolDto tool) {
            // Selecting the new row fires the selection listener, which replaces selectedItem with
            // the fresh DTO and shows it in the form.
            selectTool(tool.id());
        } else if (keepSelected instanceof ToolPresetDto preset) {
            selectPreset(preset.id());
        }
        // A row that is gone (for example, deleted) leaves nothing for Delete or Duplicate to act on.
        if (treeView.getSelectionModel().getSelectedItem() == null) {
            selectedItem = null;
        }
    }

    /**
     * Presets come from presetsForTool, not from the category map. The tool row is left collapsed,
     * and both the tool and its presets are registered for lookup by id.
     */
    private TreeItem<Object> buildToolItem(ToolDto tool) {
        TreeItem<Object> toolItem = new TreeItem<>(tool);
        toolItems.put(tool.id(), toolItem);
        for (ToolPresetDto preset : controller.presetsForTool(tool.id())) {
            TreeItem<Object> presetItem = new TreeItem<>(preset);
            presetItems.put(preset.id(), presetItem);
            toolItem.getChildren().add(presetItem);
        }
        return toolItem;
    }

    /**
     * Offers every ToolKind by display name, with FLAT_ENDMILL preselected, and maps the choice
     * back through fromDisplayName. Cancelling yields an empty Optional, so nothing is created and
     * busy is never set.
     */
    private void onAddTool() {
        List<String> displayNames = new ArrayList<>();
        for (ToolKind kind : ToolKind.values()) {
            displayNames.add(kind.displayName());
        }

        dialogService.showChoiceDialog("Add Tool", "Select tool type:", null,
                        displayNames, ToolKind.FLAT_ENDMILL.displayName())
                .ifPresent(name -> {
                    busy(true);
                    controller.createTool(ToolKind.fromDisplayName(name), created -> {
                        busy(false);
                        buildTree();
                        // Selecting by the returned id shows the new tool's form at once.
                        selectTool(created.id());
                    });
                });
    }

    private void onAddPreset() {
        // Works with a tool row or with a preset row, which resolves to its parent tool; a
        // category row or no selection gets the error below.
        ToolDto tool = selectedTool();
        if (tool == null) {
            dialogService.showError("Error", null, "Please select a tool first to create a preset for it.");
            return;
        }

        busy(true);
        // The new preset takes its kind from the tool it belongs to.
        controller.createPreset(ToolKind.fromDiscriminator(tool.kind()), tool.id(), created -> {
            busy(false);
            buildTree();
            selectPreset(created.id());
        });
    }

    private void onDuplicate() {
        // With a category row or nothing selected, neither branch matches and the button does
        // nothing.
        if (selectedItem instanceof ToolDto tool) {
            busy(true);
            controller.duplicateTool(tool, copy -> {
                busy(false);
                buildTree();
                selectTool(copy.id());
            });
        } else if (selectedItem instanceof ToolPresetDto preset) {
            busy(true);
            controller.duplicatePreset(preset, copy -> {
                busy(false);
                buildTree();
                selectPreset(copy.id());
            });
        }
    }

    private void onDelete() {
        // Acts on the last selected DTO; a category string matches neither branch, so nothing
        // happens.
        if (selectedItem instanceof ToolDto tool) {
            onDeleteTool(tool);
        } else if (selectedItem instanceof ToolPresetDto preset) {
            onDeletePreset(preset);
        }
    }

    // ==================== DELETE HANDLERS ====================

    private void onDeleteTool(ToolDto tool) {
        // Only used to warn about the count. For example, with 3 presets the text becomes "This
        // tool has 3 preset(s) that will also be deleted." then a blank line, then "This cannot be
        // undone.", because insert(0, ...) puts the warning in front.
        List<ToolPresetDto> presets = controller.presetsForTool(tool.id());

        StringBuilder content = new StringBuilder("This cannot be undone.");
        if (!presets.isEmpty()) {
            content.insert(0, "This tool has " + presets.size() + " preset(s) that will also be deleted.\n\n");
        }

        if (dialogService.showConfirmation("Delete Tool", "Delete \"" + tool.name() + "\"?", content.toString())) {
            busy(true);
            // After deletion the rebuild finds no row for the tool, so buildTree clears
            // selectedItem, and the form is reset to empty.
            controller.deleteTool(tool.id(), () -> {
                busy(false);
                buildTree();
                detailForms.showEmpty();
            });
        }
    }

    private void onDeletePreset(ToolPresetDto preset) {
        if (dialogService.showConfirmation("Delete Preset", "Delete \"" + preset.name() + "\"?", "This cannot be undone.")) {
            // Read before the asynchronous call so the callback can move the selection to the
            // parent tool. A null tool id leaves the form empty instead.
            String toolId = preset.toolId();
            busy(true);
            controller.deletePreset(preset.id(), () -> {
                busy(false);
                buildTree();
                if (toolId != null) {
                    selectTool(toolId);
                } else {
                    detailForms.showEmpty();
                }
            });
        }
    }

    /**
     * Resolves the tool from the live tree selection. A preset row returns its parent's ToolDto,
     * while a category row's parent is the root whose value is the "Tools" string, so that case
     * returns null.
     */
    private ToolDto selectedTool() {
        TreeItem<Object> selected = treeView.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return null;
        }
        if (selected.getValue() instanceof ToolDto tool) {
            return tool;
        }
        if (selected.getParent() != null && selected.getParent().getValue() instanceof ToolDto parentTool) {
            return parentTool;
        }
        return null;
    }

    private void selectTool(String toolId) {
        // An id missing after a rebuild, for example a deleted tool, leaves the selection
        // unchanged.
        TreeItem<Object> item = toolItems.get(toolId);
        if (item != null) {
            treeView.getSelectionModel().select(item);
        }
    }

    private void selectPreset(String presetId) {
        TreeItem<Object> item = presetItems.get(presetId);
        if (item != null) {
            treeView.getSelectionModel().select(item);
        }
    }

    // ==================== DETAIL FORM HOST ====================

    private final class DetailHost implements ToolDetailForms.Host {

        /**
         * Delegates through the outer-class reference, because an unqualified busy call here would
         * call this method again.
         */
        @Override
        public void busy(boolean inFlight) {
            ToolLibraryDialog.this.busy(inFlight);
        }

        /**
         * Same steps as the create and duplicate callbacks: unlock, rebuild from the controller,
         * then reselect the saved tool so the form shows its stored values.
         */
        @Override
        public void onToolSaved(ToolDto tool) {
            busy(false);
            buildTree();
            selectTool(tool.id());
        }

        @Override
        public void onPresetSaved(ToolPresetDto preset) {
            busy(false);
            buildTree();
            selectPreset(preset.id());
        }

        /**
         * The outer-class reference is needed here too; DetailHost's own selectPreset has the same
         * signature and would recurse.
         */
        @Override
        public void selectPreset(String presetId) {
            ToolLibraryDialog.this.selectPreset(presetId);
        }

        @Override
        public void showError(String message) {
            dialogService.showError("Error", null, message);
        }
    }
}
