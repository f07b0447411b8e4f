/*
 * Builds a fresh ContextMenu for each row kind: operations, parts, groups, paths and the
 * Operations header. Each item holds a Supplier and resolves the callback only when the item is
 * chosen. A callback that is missing at that moment turns the item into a no-op instead of an
 * error. Group moves and removals go through the GroupOperationHandler. The other actions pass the
 * row's id to a Consumer callback, except path rename, which also needs the owning part's id,
 * found by walking up the tree rows.
 */
package ca.lanrazo.application.view.tree;

import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.PartDto;
import ca.lanrazo.api.dto.geometry.PathDto;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;

/**
 * Builds the per-row context menus for the project tree. Owned by {@link ProjectTreeView}.
 *
 * <p>Menu actions route through {@link ProjectTreeView.GroupOperationHandler} for group/move
 * operations and the host's action suppliers for the rest.
 */
final class TreeContextMenus {

    /**
     * Candidate groups for "Move to Group", filtered against the operation's current parent group.
     */
    private final Supplier<List<GroupDto>> groups;
    private final Supplier<List<OperationDto>> operations;
    private final Supplier<Consumer<String>> onCreateGroup;
    private final Supplier<Consumer<String>> onDeleteOperation;
    private final Supplier<Consumer<String>> onDeletePart;
    private final Supplier<Consumer<String>> onDeleteGroup;
    private final Supplier<Consumer<String>> onRenameGroup;
    private final Supplier<Consumer<String>> onMoveOperationUp;
    private final Supplier<Consumer<String>> onMoveOperationDown;
    private final Supplier<BiConsumer<String, String>> onRenamePath;
    /**
     * Handler for moving operations into and out of groups; a null handler leaves those items in
     * place but inert.
     */
    private final Supplier<ProjectTreeView.GroupOperationHandler> groupHandler;

    TreeContextMenus(Supplier<List<GroupDto>> groups, Supplier<List<OperationDto>> operations,
                     Supplier<Consumer<String>> onCreateGroup,
                     Supplier<Consumer<String>> onDeleteOperation,
                     Supplier<Consumer<String>> onDeletePart,
                     Supplier<Consumer<String>> onDeleteGroup,
                     Supplier<Consumer<String>> onRenameGroup,
                     Supplier<Consumer<String>> onMoveOperationUp,
                     Supplier<Consumer<String>> onMoveOperationDown,
                     Supplier<BiConsumer<String, String>> onRenamePath,
                     Supplier<ProjectTreeView.GroupOperationHandler> groupHandler) {
        this.groups = groups;
        this.operations = operations;
        this.onCreateGroup = onCreateGroup;
        this.onDeleteOperation = onDeleteOperation;
        this.onDeletePart = onDeletePart;
        this.onDeleteGroup = onDeleteGroup;
        this.onRenameGroup = onRenameGroup;
        this.onMoveOperationUp = onMoveOperationUp;
        this.onMoveOperationDown = onMoveOperationDown;
        this.onRenamePath = onRenamePath;
        this.groupHandler = groupHandler;
    }

    /**
     * Context menu for an operation leaf: move to / remove from group, move up / down, delete.
     */
    ContextMenu forOperation(OperationDto operation) {
        ContextMenu menu = new ContextMenu();
        // The group section appears when either a group handler or a create-group callback exists;
        // with neither, the menu starts at Move Up / Move Down, or at Delete.
        if (groupHandler.get() != null || onCreateGroup.get() != null) {
            menu.getItems().add(moveToGroupMenu(operation));
            addRemoveFromGroup(menu, operation);
            menu.getItems().add(new SeparatorMenuItem());
        }
        addMoveUpDown(menu, operation);
        // The Delete item is added in every case, even when no delete callback is set.
        menu.getItems().add(actionItem("Delete Operation", onDeleteOperation, operation.id()));
        return menu;
    }

    private Menu moveToGroupMenu(OperationDto operation) {
        Menu moveToGroupMenu = new Menu("Move to Group");
        // Targets come from the current groups and the operation's parent group id; when none
        // remain, only "New Group..." is offered, with no separator above it.
        List<GroupDto> targets =
                OperationNodes.moveTargets(groups.get(), operation.parentGroupId());
        if (!targets.isEmpty()) {
            for (GroupDto group : targets) {
                // The item text is the group's name resolved through OperationNodes from the
                // operation list, not read from the GroupDto.
                MenuItem groupItem =
                        new MenuItem(OperationNodes.nodeName(operations.get(), group.id()));
                // Captures this operation and target group; the handler itself is fetched when the
                // item is chosen.
                groupItem.setOnAction(e -> {
                    ProjectTreeView.GroupOperationHandler handler = groupHandler.get();
                    if (handler != null) {
                        handler.moveOperationToGroup(operation.id(), group.id());
                    }
                });
                moveToGroupMenu.getItems().add(groupItem);
            }
            moveToGroupMenu.getItems().add(new SeparatorMenuItem());
        }
        MenuItem newGroupItem = new MenuItem("New Group...");
        // Passes null as the id, so the create-group callback is not told which operation the menu
        // was opened on.
        newGroupItem.setOnAction(e -> fire(onCreateGroup, null));
        moveToGroupMenu.getItems().add(newGroupItem);
        return moveToGroupMenu;
    }

    private void addRemoveFromGroup(ContextMenu menu, OperationDto operation) {
        // Operations with no parent group get no "Remove from Group" item.
        if (operation.parentGroupId() == null) {
            return;
        }
        MenuItem removeFromGroupItem = new MenuItem("Remove from Group");
        removeFromGroupItem.setOnAction(e -> {
            ProjectTreeView.GroupOperationHandler handler = groupHandler.get();
            if (handler != null) {
                // The handler receives the parent group id as it was when the menu was built.
                handler.removeOperationFromGroup(operation.id(), operation.parentGroupId());
            }
        });
        menu.getItems().add(removeFromGroupItem);
    }

    private void addMoveUpDown(ContextMenu menu, OperationDto operation) {
        // Both items are added if either callback exists; the item whose callback is missing stays
        // in the menu and does nothing.
        if (onMoveOperationUp.get() == null && onMoveOperationDown.get() == null) {
            return;
        }
        menu.getItems().addAll(
                actionItem("Move Up", onMoveOperationUp, operation.id()),
                actionItem("Move Down", onMoveOperationDown, operation.id()),
                new SeparatorMenuItem());
    }

    /**
     * Context menu for a part: delete.
     */
    ContextMenu forPart(PartDto part) {
        ContextMenu menu = new ContextMenu();
        menu.getItems().add(actionItem("Delete Part", onDeletePart, part.id()));
        return menu;
    }

    /**
     * Context menu for an operation group: rename / delete.
     */
    ContextMenu forGroup(GroupDto group) {
        ContextMenu menu = new ContextMenu();
        menu.getItems().add(actionItem("Rename Group...", onRenameGroup, group.id()));
        menu.getItems().add(new SeparatorMenuItem());
        menu.getItems().add(actionItem("Delete Group", onDeleteGroup, group.id()));
        return menu;
    }

    /**
     * Context menu for a path leaf: rename.
     */
    ContextMenu forPath(TreeCell<Object> cell, PathDto path) {
        ContextMenu menu = new ContextMenu();
        MenuItem renameItem = new MenuItem("Rename Path...");
        // The cell's tree item is read when the item is chosen, not when the menu is built.
        renameItem.setOnAction(e -> firePathRename(path, cell.getTreeItem()));
        menu.getItems().add(renameItem);
        return menu;
    }

    /**
     * Context menu for the Operations section header.
     */
    ContextMenu forRoot() {
        ContextMenu menu = new ContextMenu();
        MenuItem newGroupItem = new MenuItem("New Group...");
        newGroupItem.setOnAction(e -> fire(onCreateGroup, null));
        menu.getItems().add(newGroupItem);
        return menu;
    }

    /**
     * Sends (part id, path id) to the rename callback; it does nothing when no callback is set or
     * no PartDto ancestor is found.
     */
    void firePathRename(PathDto path, TreeItem<Object> pathRow) {
        BiConsumer<String, String> callback = onRenamePath.get();
        if (callback == null) {
            return;
        }

        String partId = partIdOfPathRow(pathRow);
        if (partId != null) {
            callback.accept(partId, path.id());
        }
    }

    /**
     * A MenuItem that passes {@code id} to the host-supplied callback, if one is set.
     */
    private static MenuItem actionItem(String label, Supplier<Consumer<String>> action, String id) {
        MenuItem item = new MenuItem(label);
        item.setOnAction(e -> fire(action, id));
        return item;
    }

    /**
     * Resolves the callback at the time of the action; with a null callback the action is silently
     * skipped.
     */
    private static void fire(Supplier<Consumer<String>> action, String id) {
        Consumer<String> callback = action.get();
        if (callback != null) {
            callback.accept(id);
        }
    }

    /**
     * Walk a path row's ancestors to the owning part row and return its id, or null if not found.
     */
    private static String partIdOfPathRow(TreeItem<Object> pathRow) {
        // The walk starts at the parent and climbs past path groups to the first PartDto, e.g.
        // Part > PathGroup > Path yields the part's id; a null row yields null.
        TreeItem<Object> n = pathRow == null ? null : pathRow.getParent();
        while (n != null) {
            if (n.getValue() instanceof PartDto p) {
                return p.id();
            }
            n = n.getParent();
        }
        return null;
    }
}
