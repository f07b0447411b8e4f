package ca.lanrazo.application.view.canvas;

/**
 * View zoom helpers: clamping and pan correction around a zoom pivot.
 */
final class ViewZoom {

    /** Minimum still-usable view zoom. */
    static final double MIN_ZOOM = 0.1;

    private ViewZoom() {}

    /** Clamp to [{@link #MIN_ZOOM}, maxZoom]. */
    static double clampZoom(double zoom, double maxZoom) {
        // Max is applied last, so a maxZoom below MIN_ZOOM still yields MIN_ZOOM.
        return Math.max(MIN_ZOOM, Math.min(maxZoom, zoom));
    }

    /**
     * New pan along one axis that keeps the screen coordinate {@code pivot} attached to the
     * same model-space point while zoom changes from oldZoom to newZoom.
     */
    static double panForZoomPivot(double pan, double pivot, double oldZoom, double newZoom) {
        // oldZoom must be nonzero. Example: pan 100, pivot 300, zoom 1 to 2 gives scale 2 and a
        // new pan of 300 - 2 * 200 = -100.
        double scale = newZoom / oldZoom;
        return pivot - scale * (pivot - pan);
    }
}
