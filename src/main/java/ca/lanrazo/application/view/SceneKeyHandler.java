package ca.lanrazo.application.view;

import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.application.controller.MainController;
import ca.lanrazo.application.controller.tree.ProjectTreeController;
import ca.lanrazo.application.view.canvas.DrawingCanvas;
import ca.lanrazo.application.view.property.PropertySheet;
import ca.lanrazo.application.view.tree.ProjectTreeView;

import java.util.function.Consumer;

import javafx.scene.control.TreeItem;
import javafx.scene.input.KeyEvent;

/**
 * Routes JavaFX {@link KeyEvent}s through {@link KeyActions} classification
 * and into the appropriate {@link MainController} sub-action /
 * {@link ProjectTreeController} / selection-model / canvas method.
 */
public final class SceneKeyHandler {

    private final MainController controller;
    private final DrawingCanvas canvas;
    private final PropertySheet propertySheet;
    private final ProjectTreeView outlineTree;
    private final ProjectTreeView operationsTree;
    private final ProjectTreeController treeController;

    /**
     * @param controller      owns sub-action delegates (file / edit / op / view)
     * @param canvas          drawing canvas — needed for sub-mode cancel on Escape
     * @param propertySheet   property sheet — refreshed after sub-mode cancel
     * @param outlineTree     outline tree (selection cleared on Escape)
     * @param operationsTree  operations tree (select-all and operation shortcut target)
     * @param treeController  tree controller — deletes and moves operations
     */
    public SceneKeyHandler(MainController controller, DrawingCanvas canvas,
                           PropertySheet propertySheet, ProjectTreeView outlineTree,
                           ProjectTreeView operationsTree, ProjectTreeController treeController) {
        this.controller = controller;
        this.canvas = canvas;
        this.propertySheet = propertySheet;
        this.outlineTree = outlineTree;
        this.operationsTree = operationsTree;
        this.treeController = treeController;
    }

    /** Dispatch a single key event. Consumes the event when handled. */
    public void dispatch(KeyEvent e) {
        // classify returns null for keys with no binding. Those events are left unconsumed so
        // other handlers on the scene still receive them.
        KeyActions.KeyCommand command = KeyActions.classify(
                e.getCode(), e.isShortcutDown(), e.isShiftDown(), e.isAltDown());
        if (command == null) {
            return;
        }
        // Most branches consume the event. Operation shortcuts consume it only when an operation
        // is actually selected, so otherwise the key passes through.
        switch (command) {
            case REDO -> consume(e, controller.editActions()::onRedo);
            case EXPORT -> consume(e, controller.fileActions()::onExport);
            case ZOOM_TO_FIT -> consume(e, controller.viewActions()::onZoomToFit);
            case RESET_VIEW -> consume(e, controller.viewActions()::onResetView);
            case ESCAPE -> handleEscape(e);
            // Select-all acts on the operations tree only; the outline tree is not touched.
            case SELECT_ALL -> consume(e, () -> operationsTree.getSelectionModel().selectAll());
            case DELETE_OPERATION -> withSelectedOperation(e,
                    op -> treeController.deleteOperation(op.id()));
            case DUPLICATE_OPERATION -> withSelectedOperation(e,
                    op -> controller.operationActions().onDuplicateOperation(op.id()));
            case MOVE_OPERATION_UP -> withSelectedOperation(e,
                    op -> treeController.moveOperationUp(op.id()));
            case MOVE_OPERATION_DOWN -> withSelectedOperation(e,
                    op -> treeController.moveOperationDown(op.id()));
            // Commands classified but not routed here fall through unconsumed.
            default -> { }
        }
    }

    private void handleEscape(KeyEvent e) {
        // Only the first active sub-mode in this order is cancelled per key press. Selection is
        // cleared only when no sub-mode is active. Leaving entry-point mode does not refresh the
        // property sheet.
        if (canvas.isInEdgeSelectionMode()) {
            canvas.exitEdgeSelectionMode();
            propertySheet.refresh();
        } else if (canvas.isInIslandSelectionMode()) {
            canvas.exitIslandSelectionMode();
            propertySheet.refresh();
        } else if (canvas.isInEntryPointSelectionMode()) {
            canvas.exitEntryPointSelectionMode();
        } else if (canvas.isInCornerSelectionMode()) {
            canvas.exitCornerSelectionMode();
            propertySheet.refresh();
        } else if (canvas.isInTabSelectionMode()) {
            canvas.exitTabSelectionMode();
            propertySheet.refresh();
        } else {
            // Clears the model-level selection and both trees so they stay in agreement.
            controller.getSelectionManager().clearSelection();
            outlineTree.getSelectionModel().clearSelection();
            operationsTree.getSelectionModel().clearSelection();
        }
        // Escape is always consumed, even when there was nothing to cancel or clear.
        e.consume();
    }

    private void withSelectedOperation(KeyEvent e,
                                       Consumer<OperationDto> action) {
        // Items whose value is not an OperationDto are ignored.
        TreeItem<Object> selectedOp =
                operationsTree.getSelectionModel().getSelectedItem();
        if (selectedOp != null && selectedOp.getValue() instanceof OperationDto op) {
            action.accept(op);
            e.consume();
        }
    }

    /** Run {@code action} then consume the event; tiny utility so each
     *  branch stays a one-liner. */
    private static void consume(KeyEvent e, Runnable action) {
        action.run();
        e.consume();
    }
}
