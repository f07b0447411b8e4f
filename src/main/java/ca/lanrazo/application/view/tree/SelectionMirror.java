package ca.lanrazo.application.view.tree;

import ca.lanrazo.application.controller.SelectionManager;

import javafx.scene.control.TreeItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the tree ↔ selection-model link. The tree listens to the SelectionManager (part /
 * operation / group / paths) and mirrors it onto its rows, scrolling so a SelectionManager change
 * reveals the corresponding row.
 *
 * <p>The {@code syncing} guard stops selection↔tree feedback loops, and a mouse-interaction flag
 * keeps user-initiated selection from causing a scroll jump. The TreeView-specific operations
 * (clear/select/scroll/root/counter) are injected as narrow seams so this class carries no
 * dependency on ProjectTreeView or the live TreeView.
 */
final class SelectionMirror {

    private static final Logger log = LoggerFactory.getLogger(SelectionMirror.class);

    private final Runnable clearSelection;
    private final java.util.function.Consumer<TreeItem<Object>> selectRow;
    private final java.util.function.Supplier<TreeItem<Object>> root;
    private final java.util.function.Consumer<TreeItem<Object>> scrollToRow;
    private final Runnable countScroll;
    private final java.util.function.BooleanSupplier mouseInteracting;

    private SelectionManager selectionManager;
    private javafx.beans.value.ChangeListener<String> selectionIdListener;
    private javafx.collections.SetChangeListener<String> selectionPathSetListener;
    /**
     * True while a rebuild or a model-to-tree pass runs. handleSelectionChange returns immediately
     * while it is set.
     */
    private boolean syncing;

    /** Key of the last mirrored selection, so an unchanged selection never re-scrolls. */
    private String lastScrolledSelectionKey = "";

    /**
     * @param clearSelection      clears the tree selection ({@code getSelectionModel().clearSelection()})
     * @param selectRow           selects a tree row
     * @param root                current tree root
     * @param scrollToRow         performs a scroll to a (possibly nested) row
     * @param countScroll         records the programmatic-scroll-fired count
     * @param mouseInteracting    true while a mouse click is in progress
     */
    SelectionMirror(
            Runnable clearSelection,
            java.util.function.Consumer<TreeItem<Object>> selectRow,
            java.util.function.Supplier<TreeItem<Object>> root,
            java.util.function.Consumer<TreeItem<Object>> scrollToRow,
            Runnable countScroll,
            java.util.function.BooleanSupplier mouseInteracting) {
        this.clearSelection = clearSelection;
        this.selectRow = selectRow;
        this.root = root;
        this.scrollToRow = scrollToRow;
        this.countScroll = countScroll;
        this.mouseInteracting = mouseInteracting;
    }

    void setManager(SelectionManager manager) {
        // Detaches from the old manager before switching. One change listener serves all four id
        // properties, and a separate listener serves the path-id set; both are created and removed
        // together.
        if (selectionManager != null && selectionIdListener != null) {
            detach(selectionManager, selectionIdListener, selectionPathSetListener);
        }
        this.selectionManager = manager;
        if (manager != null) {
            // Any change of the part / operation / group / path selection triggers handleSelectionChange.
            selectionIdListener = (obs, oldId, newId) -> handleSelectionChange();
            selectionPathSetListener = (javafx.collections.SetChangeListener.Change<? extends String> change) -> handleSelectionChange();
            attach(manager, selectionIdListener, selectionPathSetListener);
        }
    }

    SelectionManager manager() {
        return selectionManager;
    }

    boolean isSyncing() {
        return syncing;
    }

    /**
     * Run {@code rebuild} with the syncing flag on, restore the flag, then re-apply the
     * model-driven tree selection.
     */
    void preserveSelection(Runnable rebuild) {
        // The previous flag is restored rather than cleared, so a nested call cannot end an outer
        // sync early. Selection events fired while rows are removed and re-added are ignored.
        boolean wasSyncing = syncing;
        syncing = true;
        try {
            rebuild.run();
        } finally {
            syncing = wasSyncing;
        }
        // Re-apply the selection from the manager so the rebuilt rows are re-synced; skipped when
        // an outer sync is already in progress.
        handleSelectionChange();
    }

    /** Select an item in the tree by reference, expanding ancestors and scrolling to it. */
    void selectItem(Object item) {
        // A null item only clears the tree selection.
        if (item == null) {
            clearSelection.run();
            return;
        }

        TreeItem<Object> found = TreeRows.find(root.get(), item);
        if (found != null) {
            // Ancestors are expanded so the row is visible. This scroll ignores the
            // mouse-interaction flag and is not counted.
            TreeRows.expandParents(found);
            selectRow.accept(found);
            scrollToRow.accept(found);
        } else {
            // A missing item leaves the current selection untouched.
            log.debug("Item not found in tree: {}", item);
        }
    }

    void dispose() {
        // Idempotent: the listeners are nulled after removal.
        if (selectionManager != null && selectionIdListener != null) {
            detach(selectionManager, selectionIdListener, selectionPathSetListener);
            selectionIdListener = null;
            selectionPathSetListener = null;
        }
        selectionManager = null;
    }

    // Selection changed in the model: clear the current selection and select every item from the
    // manager (part + paths, else operation/group), scrolling to the last one selected.
    private void handleSelectionChange() {
        // Re-entrance guard: the selection events raised by the clear+select settle without feeding back.
        if (selectionManager == null || syncing) {
            return;
        }
        syncing = true;
        try {
            // Clears first so rows the manager no longer selects end up deselected.
            clearSelection.run();
            TreeItem<Object> last = null;

            // The part is selected first, then the paths; the scroll target becomes the last row
            // found.
            String partId = selectionManager.getSelectedPartId();
            if (partId != null) {
                last = selectRowById(partId, last);
            }

            // Follows the manager's path-id iteration order. An id with no row is skipped and
            // keeps the previous target.
            for (String pathId : selectionManager.getSelectedPathIds()) {
                last = selectRowById(pathId, last);
            }
            // The part row is selected again last, so it is the tree's selected item (read by the
            // Delete key and by a tree refresh) rather than its last path.
            if (partId != null) {
                last = selectRowById(partId, last);
            }

            // The operation or group is tried only when no part or path row was found, including
            // when their ids are set but have no row.
            if (last == null) {
                // No parts/paths to anchor on — prefer the operation, fall back to a selected group.
                String id = TreeSelectionKeys.firstNonNull(
                        selectionManager.getSelectedOperationId(), selectionManager.getSelectedGroupId());
                if (id != null) {
                    last = selectRowById(id, null);
                }
            }
            // Scroll only when the selection actually changed and the user isn't clicking the tree.
            String key = currentSelectionKey();
            boolean selectionChanged = !key.equals(lastScrolledSelectionKey);
            // Recorded even when nothing was found or the mouse is down. A later pass with the
            // same selection therefore does not scroll, even if its row has appeared by then.
            lastScrolledSelectionKey = key;
            if (last != null && selectionChanged && !mouseInteracting.getAsBoolean()) {
                scrollToRow.accept(last);
                countScroll.run();
            }
        } finally {
            // Entry requires syncing to be false, so false is the value it had.
            syncing = false;
        }
    }

    /** Select the tree row carrying {@code id}, returning the row (or {@code fallback} when not found). */
    private TreeItem<Object> selectRowById(String id, TreeItem<Object> fallback) {
        TreeItem<Object> found = TreeRows.findById(root.get(), id);
        if (found == null) {
            return fallback;
        }
        // Ancestors expand before selecting so the row is shown and can be scrolled to.
        TreeRows.expandParents(found);
        selectRow.accept(found);
        return found;
    }

    /** Stable key for the current selection, so a re-fired-but-unchanged selection can be detected
     *  and skip the "show selection" scroll. */
    private String currentSelectionKey() {
        return TreeSelectionKeys.selectionKey(
                selectionManager.getSelectedPartId(),
                selectionManager.getSelectedOperationId(),
                selectionManager.getSelectedGroupId(),
                selectionManager.getSelectedPathIds());
    }

    private static void attach(
            SelectionManager manager,
            javafx.beans.value.ChangeListener<String> listener,
            javafx.collections.SetChangeListener<String> pathSetListener) {
        // The same listener is added to four properties. If one update changes both a path
        // property and the path-id set, two passes run, and the unchanged key stops the second
        // pass from scrolling.
        manager.selectedPartIdProperty().addListener(listener);
        manager.selectedOperationIdProperty().addListener(listener);
        manager.selectedGroupIdProperty().addListener(listener);
        manager.selectedPathIdProperty().addListener(listener);
        manager.selectedPathIds().addListener(pathSetListener);
    }

    private static void detach(
            SelectionManager manager,
            javafx.beans.value.ChangeListener<String> listener,
            javafx.collections.SetChangeListener<String> pathSetListener) {
        // Must remove exactly what attach added, from the same manager instance.
        manager.selectedPartIdProperty().removeListener(listener);
        manager.selectedOperationIdProperty().removeListener(listener);
        manager.selectedGroupIdProperty().removeListener(listener);
        manager.selectedPathIdProperty().removeListener(listener);
        manager.selectedPathIds().removeListener(pathSetListener);
    }
}
