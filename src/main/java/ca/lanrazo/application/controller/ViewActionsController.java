package ca.lanrazo.application.controller;

import ca.lanrazo.application.view.MainView;

import java.util.function.Supplier;

/**
 * Thin router for the toolbar's view actions. Each method delegates to
 * {@link MainView}. The view is resolved lazily via {@link Supplier}.
 */
public final class ViewActionsController {

    /**
     * The supplier is resolved on every action, so the view may be created after this controller
     * but must be non-null when an action fires.
     */
    private final Supplier<MainView> view;

    public ViewActionsController(Supplier<MainView> view) {
        this.view = view;
    }

    public void onZoomIn()    { view.get().zoomIn(); }
    public void onZoomOut()   { view.get().zoomOut(); }
    public void onZoomToFit() { view.get().zoomToFit(); }
    public void onResetView() { view.get().resetView(); }
}
