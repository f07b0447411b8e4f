package ca.lanrazo.application.view;

import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.UndoStateDto;
import ca.lanrazo.application.controller.BackgroundTaskManager;
import ca.lanrazo.application.controller.SelectionManager;
import ca.lanrazo.application.service.UserPreferences;

import javafx.collections.ObservableList;

/**
 * Contract of the main application view as seen by the app shell and controllers, so they
 * neither import the pane type nor touch its FX nodes.
 */
public interface MainView {

    // === Lifecycle (called by the app shell) ===

    /** Binds the view to the current project. */
    void bindToProject();

    /**
     * Injects the reconciled parts projection the trees and canvas overlays iterate. Default
     * no-ops let lightweight test fakes skip the stub.
     */
    default void setPartsProjection(ObservableList<ProjectStateDto.PartStateDto> parts) { }

    /** Injects the operations projection the trees/canvas overlays iterate. */
    default void setOperationsProjection(ObservableList<OperationDto> operations) { }

    /** Injects the groups projection the parts-tree iterates. */
    default void setGroupsProjection(ObservableList<GroupDto> groups) { }

    /** Hook for wiring the canvas session; a no-op by default. */
    default void setCanvasSession() { }

    /** Hook for wiring the generation session; a no-op by default. */
    default void setGenerationSession() { }

    /** Applies the given undo state to the view's undo/redo controls. */
    default void applyUndoState(UndoStateDto state) { }

    /** Wires the task manager used by async dispatches from the UI. */
    void bindToTaskManager(BackgroundTaskManager taskManager);

    /** Wires the selection manager; a no-op by default. */
    default void bindToSelectionManager(SelectionManager selectionManager) { }

    // === Tree / canvas / status mutations ===

    /** Rebuilds both trees. */
    void refreshTrees();

    /** Refreshes only the cell rendering without rebuilding the trees. */
    void refreshTreeCells();

    /** Asks the canvas to repaint itself from the current part set. */
    void refreshCanvas();

    /** Refreshes both the trees and the canvas in one call. */
    default void refreshAll() {
        // Trees are refreshed before the canvas. An implementation that overrides refreshTrees or
        // refreshCanvas gets those overrides here, and one that needs a single combined pass can
        // override refreshAll itself.
        refreshTrees();
        refreshCanvas();
    }

    /** Selects {@code part}; the object arg stays opaque to controllers that don't import the session type. */
    void selectPart(Object part);

    /** Posts {@code status} to the view's status bar. */
    void setStatus(String status);

    /** Updates the chrome's active-machine label. */
    void setMachineName(String name);

    /** Zooms the canvas in. */
    void zoomIn();

    /** Zooms the canvas out. */
    void zoomOut();

    /** Re-frames the canvas around the visible parts. */
    void zoomToFit();

    /** Resets the canvas view. */
    void resetView();

    /** Current zoom multiplier the canvas applies to world coordinates. */
    double getZoom();

    /** Sets the zoom multiplier the canvas uses for world coordinates. */
    void setZoom(double zoom);

    // === UI primitives ===

    /** Reapplies a fresh user-prefs snapshot to the live UI. */
    void onPreferencesChanged(UserPreferences preferences);

    /** Refreshes UI surfaces that depend on the machine after it changes. */
    void onMachineChanged();

    /** Reveals the {@code target} node in the tree and selects it. */
    default void selectInTree(Object target) { }

    /** Toggles the 2D/3D viewport. */
    default void toggle3DView() { }

    // === Shutdown ===

    /** Disposes view-owned resources during application teardown. */
    void dispose();
}
