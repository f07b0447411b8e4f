/*
 * Turns operation menu actions into calls on the shared OperationController or on the current
 * project's background queue, and reports results through the main view's status bar or an error
 * dialog. The constructor installs the controller's refresh and creation callbacks, which hop to
 * the FX thread and look up the view only when they run, so they do nothing while no view is set.
 */
package ca.lanrazo.application.controller;

import ca.lanrazo.application.service.ProjectService;
import ca.lanrazo.application.session.ProjectHandle;
import ca.lanrazo.application.util.DialogHelper;
import ca.lanrazo.application.view.MainView;

import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OperationActionsController {
    private static final Logger log = LoggerFactory.getLogger(OperationActionsController.class);

    private final Stage stage;
    private final ProjectService projectService;
    private final OperationController operationController;
    private final Supplier<MainView> view;

    public OperationActionsController(Stage stage, ProjectService projectService,
            OperationController operationController, Supplier<MainView> view) {
        this.stage = stage;
        this.projectService = projectService;
        this.operationController = operationController;
        this.view = view;
        wireOperationControllerCallbacks();
    }

    private void wireOperationControllerCallbacks() {
        operationController.setOnUIRefreshRequested(() -> Platform.runLater(() -> {
            MainView v = view.get();
            if (v != null) {
                v.refreshTrees();
                v.refreshCanvas();
            }
        }));

        // After refreshing the trees, the new operation is found by id among the current handle's
        // operations and selected; if no operation matches or no project is open, nothing is
        // selected.
        operationController.setOnOperationCreated(operationId -> Platform.runLater(() -> {
            MainView v = view.get();
            if (v == null) return;
            v.refreshTrees();
            ProjectHandle handle = projectService.currentHandle();
            if (handle == null) return;
            handle.operations().stream()
                    .filter(op -> op.id().equals(operationId))
                    .findFirst()
                    .ifPresent(v::selectInTree);
        }));
    }

    public void onCreateOperation(String operationType) {
        log.info("onCreateOperation(operationType={})", operationType);

        // Only IllegalStateException and IllegalArgumentException become an error dialog; any
        // other exception propagates to the caller, and the status line is set only when creation
        // returns normally.
        try {
            operationController.createOperation(operationType);
            updateStatus("Created " + operationType + " operation");
        } catch (IllegalStateException | IllegalArgumentException e) {
            showError(e.getMessage());
        }
    }

    /**
     * Duplicate an existing operation by id on the project's background queue.
     *
     * @param operationId the source operation's id
     */
    public void onDuplicateOperation(String operationId) {
        ProjectHandle handle = projectService.currentHandle();
        // With no open project the request is dropped silently.
        if (handle == null) return;
        handle.runOnBackground(() -> {
            handle.project().duplicateOperation(operationId, null);
            // The lambda runs on the background queue, so the status update is posted back to the
            // FX thread, and only after duplicateOperation returns without throwing.
            Platform.runLater(() -> updateStatus("Duplicated operation"));
        });
    }

    /**
     * Rename an operation on the project's background queue.
     *
     * @param operationId the operation's id
     * @param newName the new name
     * @throws IllegalArgumentException if the new name is null or blank
     */
    public void onRenameOperation(String operationId, String newName) {
        // Validation runs on the caller's thread before queueing, so a blank name throws at once;
        // a valid name with no open project is dropped.
        if (newName == null || newName.isBlank()) {
            throw new IllegalArgumentException("operation name must not be blank");
        }
        ProjectHandle handle = projectService.currentHandle();
        if (handle != null) {
            handle.runOnBackground(() -> handle.project().renameOperation(operationId, newName));
        }
    }

    public void refreshOperationPaths() {
        operationController.refreshOperationPaths();
    }

    private void updateStatus(String message) {
        MainView v = view.get();
        if (v != null) {
            v.setStatus(message);
        }
    }

    private void showError(String message) {
        DialogHelper.showError(stage, message);
    }
}
