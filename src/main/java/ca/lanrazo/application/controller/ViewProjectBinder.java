/*
 * Binds a project handle to a MainView. It sets the parts, operations and groups projections, then
 * the canvas and generation sessions, and finally queues a canvas refresh. The refresh runs on the
 * executor, which by default is the JavaFX application thread.
 */
package ca.lanrazo.application.controller;

import ca.lanrazo.application.session.ProjectHandle;
import ca.lanrazo.application.view.MainView;

import java.util.concurrent.Executor;

import javafx.application.Platform;

public class ViewProjectBinder {

    private final Executor fxExecutor;

    public ViewProjectBinder() {
        this(Platform::runLater);
    }

    ViewProjectBinder(Executor fxExecutor) {
        this.fxExecutor = fxExecutor;
    }

    public void bind(MainView view, ProjectHandle handle) {
        // A null view or handle makes the call a no-op, so nothing is bound or refreshed.
        if (view == null || handle == null) return;
        view.setPartsProjection(handle.parts());
        view.setOperationsProjection(handle.operations());
        view.setGroupsProjection(handle.groups());
        view.setCanvasSession();
        view.setGenerationSession();
        fxExecutor.execute(view::refreshCanvas);
    }

}
