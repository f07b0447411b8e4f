package ca.lanrazo.application.view.tree;

import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.application.controller.SelectionManager;
import ca.lanrazo.application.controller.VisibilityManager;

import java.util.List;
import java.util.function.Consumer;

import javafx.collections.ObservableList;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tree view for project structure: Parts > Paths, Operations > Groups
 */
public class ProjectTreeView extends TreeView<Object> {
    private static final Logger log = LoggerFactory.getLogger(ProjectTreeView.class);

    public enum TreeMode {
        OUTLINE,
        OPERATIONS
    }

    /**
     * Bridge through which the tree reaches group/operation membership mutations.
     */
    public interface GroupOperationHandler {
        void addOperationToGroup(String operationId, String groupId);

        void removeOperationFromGroup(String operationId, String groupId);

        /** Move the operation into {@code groupId} in a single mutation. */
        void moveOperationToGroup(String operationId, String groupId);
    }

    /**
     * Fixed at construction. Parts and tools bind only in OUTLINE mode, while operations and
     * groups bind in both modes.
     */
    private final TreeMode mode;
    /**
     * Written by the input handlers. While true, SelectionMirror skips its model-driven scroll.
     */
    private boolean mouseInteracting = false;

    /**
     * Package-visible counter that SelectionMirror increments once per model-driven scroll.
     */
    int scrollToSelectionCount = 0;

    private final TreeScaffold scaffold = new TreeScaffold(this::getRoot, this::setRoot);
    /**
     * Seams into this TreeView. scrollTo takes a row index, so the item is converted with getRow;
     * SelectionMirror expands the ancestors before scrolling.
     */
    private final SelectionMirror selectionMirror =
            new SelectionMirror(
                    () -> getSelectionModel().clearSelection(),
                    row -> getSelectionModel().select(row),
                    this::getRoot,
                    row -> scrollTo(getRow(row)),
                    () -> scrollToSelectionCount++,
                    () -> mouseInteracting);
    /**
     * All three sections rebuild through the same preserveSelection, so every rebuild ends by
     * re-applying the manager's selection.
     */
    private final PartsSection partsSection =
            new PartsSection(scaffold::partsNode, selectionMirror::preserveSelection);
    /**
     * Unlike the other sections, operations also get refresh for the in-place update path, and
     * their container depends on the mode.
     */
    private final OperationsSection operationsSection =
            new OperationsSection(this::operationsContainer, selectionMirror::preserveSelection, this::refresh);
    private final ToolsSection toolsSection =
            new ToolsSection(scaffold::toolsNode, selectionMirror::preserveSelection);

    private javafx.beans.InvalidationListener toolpathListener;
    private VisibilityManager visibilityManager;
    private javafx.beans.Observable toolpathObservable;
    private Runnable onVisibilityChanged;
    private Consumer<String> onCreateOperation;
    private Consumer<String> onDeleteOperation;
    private Consumer<String> onDeletePart;
    private Consumer<String> onCreateGroup;
    private Consumer<String> onDeleteGroup;
    private Consumer<String> onRenameGroup;
    private java.util.function.BiConsumer<String, String> onRenamePath;
    private Consumer<String> onMoveOperationUp;
    private Consumer<String> onMoveOperationDown;
    private Consumer<List<String>> onReorderOperations;
    private java.util.function.BiConsumer<String, List<String>> onReorderOperationsInGroup;
    private java.util.function.BiConsumer<String, Boolean> onOperationEnabled;
    private GroupOperationHandler groupOperationHandler;

    /**
     * Callbacks are passed as suppliers and read when an event fires, so setters called after
     * construction still take effect. The same holds for the drag handlers, context menus and cell
     * factory below.
     */
    private final TreeInputHandlers inputHandlers =
            new TreeInputHandlers(
                    selectionMirror::manager,
                    this::getRoot,
                    interacting -> mouseInteracting = interacting,
                    () -> onDeleteOperation,
                    () -> onDeletePart);

    private final OperationDragHandlers dragHandlers =
            new OperationDragHandlers(
                    operationsSection::operations,
                    () -> onReorderOperations,
                    () -> onReorderOperationsInGroup,
                    () -> groupOperationHandler);

    private final TreeContextMenus menus =
            new TreeContextMenus(
                    operationsSection::groups,
                    operationsSection::operations,
                    () -> onCreateGroup,
                    () -> onDeleteOperation,
                    () -> onDeletePart,
                    () -> onDeleteGroup,
                    () -> onRenameGroup,
                    () -> onMoveOperationUp,
                    () -> onMoveOperationDown,
                    () -> onRenamePath,
                    () -> groupOperationHandler);

    private final TreeCellFactory cells;

    public ProjectTreeView(TreeMode mode) {
        this.mode = mode;
        // Built here rather than at the field because it needs the constructor's mode.
        this.cells =
                new TreeCellFactory(
                        mode,
                        menus,
                        dragHandlers,
                        () -> visibilityManager,
                        () -> onVisibilityChanged,
                        () -> onOperationEnabled,
                        operationsSection::operations);
        // Show the root so all top-level sections share one indent level.
        setShowRoot(true);
        // Allow multi-selection across all modes (Ctrl+click toggle, Shift+click anchor).
        getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Initialize with empty root
        setRoot(new TreeItem<>("No Project"));

        setupCellFactory();
        inputHandlers.install(this);
    }

    /** Package-private accessors for the context menus and cell factory. */
    TreeContextMenus contextMenus() { return menus; }
    TreeCellFactory cells() { return cells; }

    // ===== Projection sections =====
    // The parts/operations/tools rendering, binding, and update-vs-rebuild policy lives in
    // PartsSection / OperationsSection / ToolsSection. ProjectTreeView keeps here only the thin
    // public projection setters (mode routing).

    /**
     * Bind the live parts projection whose elements are rendered beneath the Parts node as paths
     * and (nested) groups. No-op outside OUTLINE mode. Null clears.
     */
    public void setPartsProjection(ObservableList<ProjectStateDto.PartStateDto> parts) {
        if (mode != TreeMode.OUTLINE) return;
        // ensureOutline runs before bind because a rebuild that finds no parts container returns
        // without adding rows.
        scaffold.ensureOutline();
        partsSection.bind(parts);
    }

    public void setOperationsProjection(ObservableList<OperationDto> operations) {
        // The container must exist before binding. With no container, the in-place update declines
        // and the rebuild returns early.
        scaffold.ensureOperations(mode == TreeMode.OUTLINE);
        operationsSection.bindOperations(operations);
    }

    /** Attach the live group projection backing the operations tree and render it immediately. */
    public void setGroupsProjection(ObservableList<GroupDto> groups) {
        scaffold.ensureOperations(mode == TreeMode.OUTLINE);
        operationsSection.bindGroups(groups);
    }

    /** The operations container row, used by {@link OperationsSection} for in-place sync and
     * rebuild. */
    private TreeItem<Object> operationsContainer() {
        // Looked up on every render rather than cached. A null result makes OperationsSection skip
        // both the update and the rebuild.
        return scaffold.operationsContainer(mode == TreeMode.OUTLINE);
    }

    /**
     * Render the project's tools under the Outline {@code Tools} node. No-op outside OUTLINE.
     */
    public void setProjectTools(List<ToolDto> tools) {
        if (mode != TreeMode.OUTLINE) return;
        scaffold.ensureOutline();
        toolsSection.set(tools);
    }

    /** Text shown for a project tool row. */
    static String toolDisplayName(ToolDto tool) {
        return TreeRowValues.toolLabel(tool);
    }

    // ===== End projection sections =====

    /** Refresh the tree cells. */
    public void refreshTree() {
        // TreeView.refresh recreates the visible cells, so they re-read state that is not part of
        // the row value.
        refresh();
    }

    /**
     * True while the mouse is interacting with this tree. Programmatic "show selection" scrolls are
     * suppressed while this is true.
     */
    public boolean isMouseInteracting() {
        return mouseInteracting;
    }

    /**
     * True while the selection manager's state is being mirrored onto the tree.
     */
    public boolean isSyncingSelection() {
        return selectionMirror.isSyncing();
    }

    /**
     * Apply a click on a row, honoring Ctrl/Shift multi-select.
     */
    void applySelectionClick(Object item, boolean ctrl, boolean shift) {
        inputHandlers.applyClick(item, ctrl, shift);
    }

    private void setupCellFactory() {
        setCellFactory(tv -> cells.newCell());
    }

    /** Build display name for geometry (path) */
    public static String pathDisplayName(PathDto path, int index) {
        return TreeRowValues.pathLabel(path, index);
    }

    /**
     * Select the row showing {@code item}, expanding its ancestors and scrolling to it.
     */
    public void selectItem(Object item) {
        selectionMirror.selectItem(item);
    }

    public void setSelectionManager(SelectionManager manager) {
        selectionMirror.setManager(manager);
    }

    public void setToolpathObservable(javafx.beans.Observable observable) {
        // Remove old listener if exists
        if (toolpathObservable != null && toolpathListener != null) {
            toolpathObservable.removeListener(toolpathListener);
        }

        // Add new listener to refresh tree when toolpaths change
        this.toolpathObservable = observable;
        if (observable != null) {
            // This listener only refreshes cells; rows are not rebuilt.
            this.toolpathListener = obs -> {
                log.debug("Toolpath state changed, refreshing tree cells");
                // Trigger refresh of tree cells when toolpaths are updated
                refresh();
            };
            observable.addListener(toolpathListener);
        }
    }

    /**
     * Detach the selection and toolpath listeners. Idempotent.
     */
    public void dispose() {
        selectionMirror.dispose();
        // Fields are nulled after removal, so a second call finds nothing to detach.
        if (toolpathObservable != null && toolpathListener != null) {
            toolpathObservable.removeListener(toolpathListener);
            toolpathListener = null;
        }
        toolpathObservable = null;
    }

    public void setVisibilityManager(VisibilityManager visibilityManager) {
        this.visibilityManager = visibilityManager;
    }

    public void setOnVisibilityChanged(Runnable callback) {
        this.onVisibilityChanged = callback;
    }

    public void setOnCreateOperation(Consumer<String> callback) {
        this.onCreateOperation = callback;
    }

    public void setOnDeleteOperation(Consumer<String> callback) {
        this.onDeleteOperation = callback;
    }

    public void setOnDeletePart(Consumer<String> callback) {
        this.onDeletePart = callback;
    }

    public void setOnCreateGroup(Consumer<String> callback) {
        this.onCreateGroup = callback;
    }

    public void setOnDeleteGroup(Consumer<String> callback) {
        this.onDeleteGroup = callback;
    }

    public void setOnRenameGroup(Consumer<String> callback) {
        this.onRenameGroup = callback;
    }

    public void setOnRenamePath(java.util.function.BiConsumer<String, String> callback) {
        this.onRenamePath = callback;
    }

    /** Per-operation enable/disable callback. */
    public void setOnOperationEnabled(java.util.function.BiConsumer<String, Boolean> callback) {
        this.onOperationEnabled = callback;
    }

    public void setOnMoveOperationUp(Consumer<String> callback) {
        this.onMoveOperationUp = callback;
    }

    public void setOnMoveOperationDown(Consumer<String> callback) {
        this.onMoveOperationDown = callback;
    }

    /** Drag-and-drop reorder of top-level operations after a drop. */
    public void setOnReorderOperations(Consumer<List<String>> callback) {
        this.onReorderOperations = callback;
    }

    /** Drag-and-drop reorder of operations within one group after a drop. */
    public void setOnReorderOperationsInGroup(java.util.function.BiConsumer<String, List<String>> callback) {
        this.onReorderOperationsInGroup = callback;
    }

    /** Handler used to drag operations into/out of groups. */
    public void setGroupOperationHandler(GroupOperationHandler handler) {
        // Read at event time by the drag handlers and context menus, so it can be set or swapped
        // after construction.
        this.groupOperationHandler = handler;
    }
}
