package ca.lanrazo.application.view.canvas;

/**
 * The canvas's view transform: zoom factor + pan offset, and the world↔screen coordinate maps:
 * {@code screen = (pan + world·zoom, pan − world·zoom)}.
 *
 * <p>Uniform zoom (same X/Y factor); {@link #zoomRaw} sets it verbatim, {@link #setZoomClamped}
 * clamps it via {@link ViewZoom#clampZoom} with {@code maxZoom}.
 */
final class CanvasViewport {

    static final double MIN_ZOOM = ViewZoom.MIN_ZOOM;

    private final double maxZoom;
    private double zoom = 1.0;
    private double panX;
    private double panY;

    CanvasViewport(double maxZoom) {
        this.maxZoom = maxZoom;
    }

    double zoom() {
        return zoom;
    }

    double panX() {
        return panX;
    }

    double panY() {
        return panY;
    }

    void panX(double value) {
        this.panX = value;
    }

    void panY(double value) {
        this.panY = value;
    }

    /** Set the zoom verbatim (no clamping). */
    void zoomRaw(double value) {
        // value must be non-zero; the screenToWorld maps divide by it.
        this.zoom = value;
    }

    /** Set the zoom clamped via {@link ViewZoom#clampZoom} to {@code maxZoom}. */
    void setZoomClamped(double value) {
        this.zoom = ViewZoom.clampZoom(value, maxZoom);
    }

    double maxZoom() {
        return maxZoom;
    }

    double worldToScreenX(double worldX) {
        return panX + worldX * zoom;
    }

    /**
     * Zoom 2, panY 400: world y 50 maps to screen 300, and larger world Y goes up the screen.
     */
    double worldToScreenY(double worldY) {
        return panY - worldY * zoom;
    }

    /**
     * Exact inverses of worldToScreenX/Y, so a round trip returns the input up to rounding.
     */
    double screenToWorldX(double screenX) {
        return (screenX - panX) / zoom;
    }

    double screenToWorldY(double screenY) {
        return (panY - screenY) / zoom;
    }
}
