package ca.lanrazo.application.controller;

import ca.lanrazo.application.service.ProjectService;
import ca.lanrazo.application.session.ProjectHandle;

/**
 * Handles the Edit menu: undo and redo.
 */
public final class EditActionsController {

    private final ProjectService projectService;

    /**
     * @param projectService active-tab source for tab-scoped undo/redo
     */
    public EditActionsController(ProjectService projectService) {
        this.projectService = projectService;
    }

    /** Undo the last operation on the active tab's project. */
    public void onUndo() {
        // No open tab gives a null handle, so undo is a silent no-op. The history belongs to each
        // tab's handle, so undo only affects the active tab.
        ProjectHandle handle = projectService.currentHandle();
        if (handle != null) {
            handle.undo();
        }
    }

    /** Redo the last undone operation on the active tab's project. */
    public void onRedo() {
        ProjectHandle handle = projectService.currentHandle();
        if (handle != null) {
            handle.redo();
        }
    }
}
