package ca.lanrazo.application.view.tree;

import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.OperationDto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

/**
 * Owns the operation rows (including nested group hierarchy): binding, granular in-place update
 * vs full rebuild, and the operation/group listeners.
 */
final class OperationsSection {

    private final Supplier<TreeItem<Object>> container;
    private final Consumer<Runnable> preserve;
    private final Runnable refresh;

    private ObservableList<OperationDto> operations;
    private ListChangeListener<OperationDto> operationsListener;
    private ObservableList<GroupDto> groups;
    private ListChangeListener<GroupDto> groupsListener;

    /** {@code container} supplies the live operations container row; {@code preserve} rebuilds tree
     *  rows while keeping the selection; {@code refresh} refreshes the tree cells. */
    OperationsSection(Supplier<TreeItem<Object>> container, Consumer<Runnable> preserve, Runnable refresh) {
        this.container = container;
        this.preserve = preserve;
        this.refresh = refresh;
    }

    /**
     * Detaches from the previous list before swapping, so a replaced list can no longer trigger
     * renders. Renders once right away, even for null, and the listener re-renders on any kind of
     * change.
     */
    void bindOperations(ObservableList<OperationDto> ops) {
        if (operations != null && operationsListener != null) {
            operations.removeListener(operationsListener);
        }
        operations = ops;
        render();
        if (ops != null) {
            operationsListener = change -> render();
            ops.addListener(operationsListener);
        }
    }

    /**
     * Follows the same binding rule as bindOperations. A groups change re-renders the operation
     * rows because row values are resolved against the groups.
     */
    void bindGroups(ObservableList<GroupDto> groupList) {
        if (groups != null && groupsListener != null) {
            groups.removeListener(groupsListener);
        }
        groups = groupList;
        render();
        if (groupList != null) {
            groupsListener = change -> render();
            groupList.addListener(groupsListener);
        }
    }

    /** The currently-bound operations projection. */
    ObservableList<OperationDto> operations() {
        return operations;
    }

    /** The currently-bound groups projection. */
    List<GroupDto> groups() {
        return groups;
    }

    /**
     * The cheap path runs first. Only when it declines does a full rebuild run inside preserve,
     * which re-applies the model selection onto the new rows.
     */
    private void render() {
        if (updateInPlace()) {
            return;
        }
        preserve.accept(this::rebuildRows);
    }

    /**
     * Try in-place update of the existing operation rows. Returns false to trigger a full rebuild.
     * Updates values and refreshes cells without replacing TreeItem nodes, so stable ids keep
     * selection and expansion without flicker.
     */
    private boolean updateInPlace() {
        TreeItem<Object> node = container.get();
        if (node == null || operations == null) {
            return false;
        }
        // Maps each parent key to its ordered child ids. For example, a top-level op a and an op b
        // in group g1 give {TOP_LEVEL=[a], g1=[b]}. Map equality ignores parent order, but each id
        // list must match in order, so any move or reorder forces a rebuild.
        Map<String, List<String>> desired = OperationsTreeStructure.signature(operations);
        if (!desired.equals(TreeRows.signature(node))) {
            return false; // membership or order changed — rebuild
        }
        Map<String, GroupDto> groupsById = OperationNodes.groupsById(groups);
        Map<String, TreeItem<Object>> rowsById = TreeRows.rowsById(node);
        for (OperationDto entry : operations) {
            TreeItem<Object> row = rowsById.get(entry.id());
            if (row == null) {
                return false; // row not found — fall back to full rebuild
            }
            boolean isGroup = "group".equals(entry.type());
            Object value = OperationNodes.resolveValue(entry, isGroup, groupsById);
            // Set only on change, so unchanged rows fire no value events.
            if (!Objects.equals(row.getValue(), value)) {
                row.setValue(value);
            }
        }
        // Runs on every in-place pass, even when no value changed.
        refresh.run();
        return true;
    }

    private void rebuildRows() {
        TreeItem<Object> node = container.get();
        if (node == null) {
            return;
        }
        // Read before the children are cleared. A group with no recorded state starts expanded.
        Map<String, Boolean> groupExpanded = TreeRows.groupExpansion(node);
        node.getChildren().clear();
        Map<String, TreeItem<Object>> groupRows = new HashMap<>();
        for (OperationNodes.Row modelRow : OperationNodes.rows(operations, groups)) {
            TreeItem<Object> row = new TreeItem<>(modelRow.value());
            if (modelRow.group()) {
                row.setExpanded(groupExpanded.getOrDefault(modelRow.id(), true));
                groupRows.put(modelRow.id(), row);
            }
            // A parent is found only if its group row was emitted earlier; otherwise the row lands
            // directly under the container.
            TreeItem<Object> parent = modelRow.parentGroupId() != null ? groupRows.get(modelRow.parentGroupId()) : null;
            (parent != null ? parent : node).getChildren().add(row);
        }
    }
}
