/*
 * Turns each tree row value into a cell's text, graphic and context menu, and wires row checkboxes
 * to the visibility and operation-enabled callbacks. newCell gives the TreeView a cell whose
 * updateItem calls render. render first clears the drag handlers left from the cell's previous
 * value, then picks the row's look by the value's DTO type. Every collaborator except the mode is
 * reached through a Supplier and read when a row is drawn or a checkbox is clicked, so the host
 * can swap the visibility manager, callbacks or operation list after construction. Each checkbox
 * handler updates state, then runs the host's visibility-changed callback.
 */
package ca.lanrazo.application.view.tree;

import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.PartDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathGroupDto;
import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.application.controller.VisibilityManager;

import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.HBox;

/**
 * Renders tree cells: row graphics (checkboxes for operation nodes / leaves / parts, plain labels
 * for path groups and sections) and the per-row context menus. Owned by {@link ProjectTreeView}.
 */
final class TreeCellFactory {

    /**
     * In OPERATIONS mode every section header row is treated as the Operations root and gets the
     * New Group menu.
     */
    private final ProjectTreeView.TreeMode mode;
    private final TreeContextMenus menus;
    private final OperationDragHandlers dragHandlers;
    private final Supplier<VisibilityManager> visibility;
    private final Supplier<Runnable> onVisibilityChanged;
    private final Supplier<BiConsumer<String, Boolean>> onOperationEnabled;
    /**
     * Current operation list, which OperationNodes uses to resolve a group's name, enabled state
     * and child ids.
     */
    private final Supplier<List<OperationDto>> operations;

    TreeCellFactory(ProjectTreeView.TreeMode mode, TreeContextMenus menus,
                    OperationDragHandlers dragHandlers, Supplier<VisibilityManager> visibility,
                    Supplier<Runnable> onVisibilityChanged,
                    Supplier<BiConsumer<String, Boolean>> onOperationEnabled,
                    Supplier<List<OperationDto>> operations) {
        this.mode = mode;
        this.menus = menus;
        this.dragHandlers = dragHandlers;
        this.visibility = visibility;
        this.onVisibilityChanged = onVisibilityChanged;
        this.onOperationEnabled = onOperationEnabled;
        this.operations = operations;
    }

    /**
     * Build a fresh row cell wired to this factory.
     */
    TreeCell<Object> newCell() {
        // The virtualized TreeView reuses cells, and each reuse funnels through render;
        // super.updateItem runs first so the cell's item and empty state are current.
        return new TreeCell<Object>() {
            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                TreeCellFactory.this.render(this, item, empty);
            }
        };
    }

    private void render(TreeCell<Object> cell, Object item, boolean empty) {
        // Clear any previous row's drag state (this cell is reused as the view scrolls).
        dragHandlers.clear(cell);
        // Empty rows clear text, graphic and menu; without this a reused cell would keep showing
        // the row it held before.
        if (empty || item == null) {
            set(cell, null, null, null);
            return;
        }
        // Dispatch is by DTO type in a fixed order, and each branch sets text or graphic but not
        // both.
        if (item instanceof GroupDto g) {
            set(cell, null, createGroupCell(g), menus.forGroup(g));
            dragHandlers.installGroup(cell, g);
        } else if (item instanceof OperationDto o) {
            set(cell, null, createOperationCell(o), menus.forOperation(o));
            dragHandlers.installOperation(cell, o);
        } else if (item instanceof PartDto p) {
            // The label counts the part's path ids, e.g. a part named Base with 3 ids shows "Base
            // (3 paths)"; visibility is keyed by the part id parsed as a UUID, and UUID.fromString
            // throws on an id that is not in UUID form.
            String label = p.name() + " (" + p.pathIds().size() + " paths)";
            set(cell, null, createCheckboxCell(label, UUID.fromString(p.id())), menus.forPart(p));
        } else if (item instanceof PathGroupDto pg) {
            // Path groups count all path ids beneath them through PartPathTree and get plain text
            // with no checkbox and no context menu.
            int count = PartPathTree.allPathIds(pg).size();
            set(cell, pg.name() + " (" + count + " paths)", null, null);
        } else if (item instanceof PathDto path) {
            set(cell, null, createPathCell(path, rowIndex(cell.getTreeItem())),
                    menus.forPath(cell, path));
        } else if (item instanceof ToolDto tool) {
            set(cell, ProjectTreeView.toolDisplayName(tool), null, null);
        } else {
            // Any value not matched above, such as a plain section label, is shown by its
            // toString.
            renderSectionHeader(cell, item);
        }
    }

    private void renderSectionHeader(TreeCell<Object> cell, Object item) {
        // True for every header in OPERATIONS mode, and in other modes only for a header whose
        // text is exactly "Operations".
        boolean isOperationsRoot =
                mode == ProjectTreeView.TreeMode.OPERATIONS || "Operations".equals(item.toString());
        set(cell, item.toString(), null, isOperationsRoot ? menus.forRoot() : null);
    }

    /**
     * Text, graphic and menu are all set on every call, so nothing from a reused cell's earlier
     * row survives.
     */
    private static void set(TreeCell<Object> cell, String text, Node graphic, ContextMenu menu) {
        cell.setText(text);
        cell.setGraphic(graphic);
        cell.setContextMenu(menu);
    }

    private HBox createCheckboxCell(String label, UUID itemId) {
        VisibilityManager vis = visibility.get();
        CheckBox cb = new CheckBox();
        // With no visibility manager the box starts checked; otherwise it shows the stored
        // visibility for the id.
        cb.setSelected(vis == null || vis.isVisible(itemId));
        cb.setOnAction(e -> {
            VisibilityManager v = visibility.get();
            if (v != null) {
                // With no manager the toggle changes nothing and fires no change callback; the
                // action event is consumed either way so it propagates no further.
                v.setVisible(itemId, cb.isSelected());
                fireVisibilityChanged();
            }
            e.consume();
        });
        // Kept out of focus traversal so keyboard focus stays on the tree rows.
        cb.setFocusTraversable(false);
        Label textLabel = new Label(label);
        textLabel.setStyle("-fx-padding: 0 0 0 4px;");
        return row(cb, textLabel);
    }

    private HBox createPathCell(PathDto path, int index) {
        String display = ProjectTreeView.pathDisplayName(path, index);
        // A path with a non-null modifier gets " (modified)" appended, e.g. "Path 2 (modified)".
        String label = path.modifier() != null ? display + " (modified)" : display;
        Label textLabel = new Label(label);
        textLabel.setStyle("-fx-padding: 0 0 0 18px;");
        return row(textLabel);
    }

    /**
     * The group checkbox shows the group's own enabled flag from nodeEnabled, while the label's
     * grey styling comes from nodeEffectiveEnabled.
     */
    HBox createGroupCell(GroupDto group) {
        List<OperationDto> ops = operations.get();
        CheckBox checkBox = new CheckBox();
        checkBox.setSelected(OperationNodes.nodeEnabled(ops, group.id()));
        checkBox.setOnAction(e -> {
            boolean checked = checkBox.isSelected();
            BiConsumer<String, Boolean> enabled = onOperationEnabled.get();
            if (enabled != null) {
                // The enabled callback receives the group id and the new state; if it is absent,
                // the visibility update below still runs.
                enabled.accept(group.id(), checked);
            }
            // Mirror the toggle onto the visibility of all of the group's child nodes.
            VisibilityManager v = visibility.get();
            if (v != null) {
                // Child ids are re-read from the current operation list at click time, not from
                // the list in use when the row was drawn.
                for (String childId : OperationNodes.childIds(operations.get(), group.id())) {
                    v.setVisible(UUID.fromString(childId), checked);
                }
            }
            // Unlike the part checkbox, this fires the change callback even when no visibility
            // manager exists.
            fireVisibilityChanged();
            e.consume();
        });
        checkBox.setFocusTraversable(false);
        // Name plus child count, e.g. a group with 4 child ids shows "Roughing (4)".
        Label textLabel = new Label(OperationNodes.nodeName(ops, group.id()) + " ("
                + OperationNodes.childIds(ops, group.id()).size() + ")");
        textLabel.setStyle(OperationNodes.nodeEffectiveEnabled(ops, group.id())
                ? "-fx-padding: 0 0 0 4px;"
                : "-fx-padding: 0 0 0 4px; -fx-text-fill: #999999;");
        return row(checkBox, textLabel);
    }

    HBox createOperationCell(OperationDto operation) {
        UUID operationId = UUID.fromString(operation.id());
        VisibilityManager vis = visibility.get();
        CheckBox checkBox = new CheckBox();
        // Checked only when the operation is enabled and, if a manager exists, also visible; an
        // enabled but hidden operation shows unchecked.
        checkBox.setSelected(operation.enabled() && (vis == null || vis.isVisible(operationId)));
        checkBox.setOnAction(e -> {
            boolean selected = checkBox.isSelected();
            BiConsumer<String, Boolean> enabled = onOperationEnabled.get();
            if (enabled != null) {
                enabled.accept(operation.id(), selected);
            }
            VisibilityManager v = visibility.get();
            if (v != null) {
                // The one toggle drives both the operation's enabled state and the visibility of
                // its id.
                v.setVisible(operationId, selected);
            }
            fireVisibilityChanged();
            e.consume();
        });
        checkBox.setFocusTraversable(false);
        // A null matchedPaths list drops the count, while an empty list still shows "(0 paths)".
        String label = operation.matchedPaths() == null
                ? operation.name()
                : operation.name() + " (" + operation.matchedPaths().size() + " paths)";
        Label textLabel = new Label(label);
        textLabel.setStyle(operation.effectiveEnabled()
                ? "-fx-padding: 0 0 0 4px;"
                : "-fx-padding: 0 0 0 4px; -fx-text-fill: #999999;");
        return row(checkBox, textLabel, new Label());
    }

    private void fireVisibilityChanged() {
        // The callback is read at fire time, and a null callback makes this a no-op.
        Runnable callback = onVisibilityChanged.get();
        if (callback != null) {
            callback.run();
        }
    }

    private static HBox row(Node... children) {
        // Children are spaced 2px apart and vertically centred at the left.
        HBox box = new HBox(2, children);
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    /**
     * The row's index among its siblings, passed to pathDisplayName; a null row, a parentless row
     * or one missing from its parent's children gives 0.
     */
    private static int rowIndex(TreeItem<Object> row) {
        if (row == null || row.getParent() == null) {
            return 0;
        }
        int i = row.getParent().getChildren().indexOf(row);
        return i < 0 ? 0 : i;
    }
}
