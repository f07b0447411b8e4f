/*
 * Builds the outline and operations tree views for the main window and routes their context-menu
 * actions to one shared ProjectTreeController, whose mutator edits the currently open project
 * handle. A selection in either tree clears the other tree, updates the property pane and is
 * pushed to the selection manager; a shared flag stops the two handlers from re-entering each
 * other. Observable projections of parts, operations and groups are forwarded to the trees. The
 * operations projection also drives a listener that recomputes the tools in use, the generated
 * canvas content and the operation shown in the property pane. refreshTrees rebuilds both trees
 * while keeping the selection and any focus inside the property sheet.
 */
package ca.lanrazo.application.window;

import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.application.controller.MainController;
import ca.lanrazo.application.controller.ProjectLookups;
import ca.lanrazo.application.controller.SelectionManager;
import ca.lanrazo.application.controller.library.ProjectTools;
import ca.lanrazo.application.controller.tree.HandleTreeMutator;
import ca.lanrazo.application.controller.tree.ProjectTreeController;
import ca.lanrazo.application.session.ProjectHandle;
import ca.lanrazo.application.util.DialogHelper;
import ca.lanrazo.application.view.tree.ProjectTreeView;

import java.util.List;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TreeItem;
import javafx.stage.Stage;

/**
 * The two project trees -- the Parts/Contours/Paths outline and the Operations
 * list -- plus their wiring: selection bindings, projections, and the handle
 * mutators, their tree controller, and the tool-reference listener.
 */
public final class ProjectTreesPane {

    private final MainController controller;
    private final Stage stage;
    private final DrawingCanvasPane canvasPane;
    private final PropertyEditorPane propertyPane;

    private ProjectTreeView outlineTree;
    private ProjectTreeView operationsTree;
    /**
     * Created in createOutlineTree and shared by the actions of both trees; it is null until then.
     */
    private ProjectTreeController treeController;

    /**
     * True while one tree's handler runs, so the clearSelection it calls on the other tree cannot
     * re-enter and overwrite the property pane or the selection manager.
     */
    private boolean isUpdatingSelection;

    /** The operations projection observed for tool-reference changes, if any. */
    private ObservableList<OperationDto> boundOperationsForTools;
    /**
     * Created once and reused, so the same instance can be removed from the old list when the
     * operations projection is replaced.
     */
    private ListChangeListener<OperationDto> operationsToolsListener;

    public ProjectTreesPane(MainController controller, Stage stage,
                            DrawingCanvasPane canvasPane, PropertyEditorPane propertyPane) {
        this.controller = controller;
        this.stage = stage;
        this.canvasPane = canvasPane;
        this.propertyPane = propertyPane;
        // Order matters: createOutlineTree creates treeController, and createOperationsTree's
        // wireTreeActions dereferences it.
        createOutlineTree();
        createOperationsTree();
        // Runs after both trees exist, because each listener touches the other tree.
        setupTreeSelectionBindings();
    }

    // Accessors  ----------------------------------------------------------

    public ProjectTreeView outlineTree() { return outlineTree; }
    public ProjectTreeView operationsTree() { return operationsTree; }
    public ProjectTreeController treeController() { return treeController; }

    // Outline tree  -------------------------------------------------------

    private void createOutlineTree() {
        outlineTree = new ProjectTreeView(ProjectTreeView.TreeMode.OUTLINE);
        outlineTree.setSelectionManager(controller.getSelectionManager());
        outlineTree.setVisibilityManager(controller.getVisibilityManager());
        // Toggling visibility in the outline redraws the canvas.
        outlineTree.setOnVisibilityChanged(canvasPane::refreshCanvas);
        outlineTree.setOnCreateOperation(controller.operationActions()::onCreateOperation);

        // The mutator gets a supplier instead of a handle, so it can read whichever project handle
        // is current when it calls it.
        treeController = new ProjectTreeController(
                new HandleTreeMutator(() -> controller.getProjectService().currentHandle()),
                controller.getSelectionManager());

        // Must follow the controller's creation, because the method references bind to
        // treeController now.
        wireTreeActions(outlineTree);

        // Part structure is outline-only, so its actions live here.
        outlineTree.setOnDeletePart(treeController::deletePart);
        outlineTree.setOnRenamePath((contourId, pathId) -> {
            // Starts with empty text. A cancelled dialog (null) or a blank entry is ignored.
            // Otherwise the name is trimmed, so "  Edge  " becomes "Edge".
            String name = DialogHelper.showTextInputDialog(
                    stage, "Rename Path", "Enter a new name for the path:", "");
            if (name != null && !name.isBlank()) {
                treeController.renamePath(contourId, pathId, name.trim());
            }
        });
    }

    private void createOperationsTree() {
        operationsTree = new ProjectTreeView(ProjectTreeView.TreeMode.OPERATIONS);
        operationsTree.setSelectionManager(controller.getSelectionManager());
        wireTreeActions(operationsTree);
    }

    /**
     * Wires the actions shared by both trees to the tree controller. The part
     * actions belong to the outline tree alone and are wired there.
     */
    private void wireTreeActions(ProjectTreeView tree) {
        tree.setOnDeleteOperation(treeController::deleteOperation);
        tree.setOnOperationEnabled(treeController::setOperationEnabled);
        tree.setOnMoveOperationUp(treeController::moveOperationUp);
        tree.setOnMoveOperationDown(treeController::moveOperationDown);
        tree.setOnReorderOperations(treeController::reorderOperations);
        tree.setOnReorderOperationsInGroup(treeController::reorderOperationsInGroup);
        tree.setOnDeleteGroup(treeController::deleteGroup);
        tree.setOnCreateGroup(this::promptCreateGroup);
        tree.setOnRenameGroup(groupId -> {
            // The dialog is prefilled with the group's current name, looked up from the open
            // project's operations.
            String name = DialogHelper.showTextInputDialog(
                    stage, "Rename Group", "Enter a new name for the group:",
                    currentGroupName(groupId));
            if (name != null && !name.isBlank()) {
                treeController.renameGroup(groupId, name.trim());
            }
        });
        tree.setGroupOperationHandler(new ProjectTreeView.GroupOperationHandler() {
            public void addOperationToGroup(String operationId, String groupId) {
                treeController.addOperationToGroup(operationId, groupId);
            }

            public void removeOperationFromGroup(String operationId, String groupId) {
                // The groupId argument is not used; the controller removes the operation by its id
                // alone.
                treeController.removeOperationFromGroup(operationId);
            }

            public void moveOperationToGroup(String operationId, String targetGroupId) {
                treeController.moveOperationToGroup(operationId, targetGroupId);
            }
        });
    }

    /**
     * Public so that other code can open the dialog with a suggested name; null falls back to "New
     * Group". Blank results are dropped, as in the rename dialogs.
     */
    public void promptCreateGroup(String initialName) {
        String name = DialogHelper.showTextInputDialog(
                stage, "Create Group", "Enter a name for the new group:",
                initialName != null ? initialName : "New Group");
        if (name != null && !name.isBlank()) {
            treeController.createGroup(name.trim());
        }
    }

    private String currentGroupName(String groupId) {
        ProjectHandle handle = controller.getProjectService().currentHandle();
        // With no open project, the lookup receives null operations.
        return ProjectLookups.groupName(handle == null ? null : handle.operations(), groupId);
    }

    // Selection synchronization -------------------------------------------

    private void setupTreeSelectionBindings() {
        outlineTree.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) ->
                onOutlineTreeSelectionChanged(newVal));
        operationsTree.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) ->
                onOperationsTreeSelectionChanged(newVal));
    }

    private void onOutlineTreeSelectionChanged(TreeItem<Object> newVal) {
        // Ignores changes the tree makes while it reports that it is syncing its selection, and
        // changes caused by the other tree's handler while the flag is set.
        if (isUpdatingSelection || outlineTree.isSyncingSelection()) {
            return;
        }
        isUpdatingSelection = true;
        try {
            if (newVal != null) {
                // Clearing the operations tree fires its listener, which returns at once because
                // isUpdatingSelection is already true.
                operationsTree.getSelectionModel().clearSelection();
                propertyPane.setSelectedItem(newVal.getValue());
                // During mouse interaction the property pane still updates, but the selection
                // manager is not told from here.
                if (!outlineTree.isMouseInteracting()) {
                    controller.getSelectionManager().select(newVal.getValue());
                }
            } else {
                propertyPane.setSelectedItem(null);
                if (!outlineTree.isMouseInteracting()) {
                    controller.getSelectionManager().clearSelection();
                }
            }
        } finally {
            // Reset in finally, so an exception in a pane or manager cannot leave both trees'
            // handlers permanently disabled.
            isUpdatingSelection = false;
        }
    }

    private void onOperationsTreeSelectionChanged(TreeItem<Object> newVal) {
        if (isUpdatingSelection || operationsTree.isSyncingSelection()) {
            return;
        }
        isUpdatingSelection = true;
        try {
            if (newVal != null) {
                outlineTree.getSelectionModel().clearSelection();
                propertyPane.setSelectedItem(newVal.getValue());
                // Unlike the outline handler, this one updates the selection manager even during
                // mouse interaction.
                controller.getSelectionManager().select(newVal.getValue());
            } else {
                propertyPane.setSelectedItem(null);
                controller.getSelectionManager().clearSelection();
            }
        } finally {
            isUpdatingSelection = false;
        }
    }

    // Projections ----------------------------------------------------------

    public void setSelectionManager(SelectionManager selectionManager) {
        // Replaces the manager in the controller and in both trees, so later selections and
        // mutations all use the new one.
        treeController.setSelectionManager(selectionManager);
        outlineTree.setSelectionManager(selectionManager);
        operationsTree.setSelectionManager(selectionManager);
    }

    public void setPartsProjection(ObservableList<ProjectStateDto.PartStateDto> parts) {
        outlineTree.setPartsProjection(parts);
    }

    public void setOperationsProjection(ObservableList<OperationDto> operations) {
        outlineTree.setOperationsProjection(operations);
        operationsTree.setOperationsProjection(operations);
        // Detaches from the previous list, so a replaced projection no longer triggers tool and
        // canvas refreshes.
        if (boundOperationsForTools != null && operationsToolsListener != null) {
            boundOperationsForTools.removeListener(operationsToolsListener);
        }
        boundOperationsForTools = operations;
        if (operations != null) {
            if (operationsToolsListener == null) {
                // Any kind of list change, not only a tool change, runs onOperationsChanged.
                operationsToolsListener = change -> onOperationsChanged();
            }
            operations.addListener(operationsToolsListener);
        }
        // Refreshes at once so the outline's tool list matches the new projection before its first
        // change; a null projection still refreshes.
        refreshProjectTools();
    }

    public void setGroupsProjection(ObservableList<GroupDto> groups) {
        outlineTree.setGroupsProjection(groups);
        operationsTree.setGroupsProjection(groups);
    }

    private void onOperationsChanged() {
        refreshProjectTools();
        canvasPane.refreshGenerated();
        // Passes the current list so the pane can update the operation it is showing.
        propertyPane.refreshShownOperation(boundOperationsForTools);
    }

    private void refreshProjectTools() {
        ProjectHandle handle = controller.getProjectService().currentHandle();
        // With no open project, the outline shows an empty tool list.
        if (handle == null) {
            outlineTree.setProjectTools(List.of());
            return;
        }
        // The tools are computed from the bound operations together with the handle's pool presets
        // and pool tools.
        outlineTree.setProjectTools(ProjectTools.usedBy(
                boundOperationsForTools, handle.poolPresets(), handle.poolTools()));
    }

    // Tree refresh / selection ---------------------------------------------

    public void refreshTrees() {
        // A missing stage or scene just means no focus is restored.
        Scene scene = stage != null ? stage.getScene() : null;
        Node focusedNode = scene != null ? scene.getFocusOwner() : null;
        // Focus is captured before the rebuild, because rebuilding the trees can move it.
        boolean focusInPropertySheet = propertyPane.isFocusOwnedBySheet(focusedNode);

        // The outline selection is preferred, and the operations selection is the fallback.
        Object savedSelection = selectionValue(
                outlineTree.getSelectionModel().getSelectedItem(),
                operationsTree.getSelectionModel().getSelectedItem());

        outlineTree.refreshTree();
        operationsTree.refreshTree();

        if (savedSelection != null) {
            // The saved value is reselected only through the outline tree.
            outlineTree.selectItem(savedSelection);
        }
        // The property pane shows whatever is selected after the rebuild, or null if nothing is.
        propertyPane.setSelectedItem(selectionValue(
                outlineTree.getSelectionModel().getSelectedItem(),
                operationsTree.getSelectionModel().getSelectedItem()));

        if (focusInPropertySheet && focusedNode != null) {
            // Deferred with runLater so focus returns after the current event and the rebuild have
            // finished.
            Platform.runLater(focusedNode::requestFocus);
        }
    }

    /**
     * Returns primary's value when primary is non-null, else fallback's value, else null. For
     * example, with outline null and operations holding op, it yields op.
     */
    private static Object selectionValue(TreeItem<Object> primary, TreeItem<Object> fallback) {
        if (primary != null) {
            return primary.getValue();
        }
        return fallback != null ? fallback.getValue() : null;
    }

    /**
     * Repaints the tree cells without rebuilding any items.
     */
    public void refreshTreeCells() {
        outlineTree.refresh();
        operationsTree.refresh();
    }

    public void selectPart(Object part) {
        // Parts only ever live in the outline tree.
        outlineTree.selectItem(part);
    }

    /** Selects the given tree item, routing it to the operations tree if it is an operation. */
    public void selectInTree(Object item) {
        if (item instanceof OperationDto) {
            operationsTree.selectItem(item);
        } else {
            outlineTree.selectItem(item);
        }
    }

    public void dispose() {
        // Disposes both trees; the instance should not be used afterwards.
        outlineTree.dispose();
        operationsTree.dispose();
    }
}
