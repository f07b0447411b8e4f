package ca.lanrazo.application.view.canvas;

/**
 * The pure "fit the world bbox into the viewport" math of zoom-to-fit. Given the bbox, the
 * visible content size, and the max zoom, produce {@code (zoom, panX, panY)} such that the bbox is
 * centred in the content area, with a small margin so paths don't touch the edge.
 *
 * <p><b>Formula</b>:
 * <pre>
 *   worldW = max(bbox.maxX - bbox.minX, 1e-6)
 *   worldH = max(bbox.maxY - bbox.minY, 1e-6)
 *   zoom   = min(contentW / worldW, contentH / worldH) * MARGIN   // MARGIN = 0.9
 *   zoom   = clampZoom(zoom, maxZoom)                             // ViewZoom.clampZoom
 *   cx     = (bbox.minX + bbox.maxX) / 2
 *   cy     = (bbox.minY + bbox.maxY) / 2
 *   panX   = 25 + contentW / 2 - cx * zoom   // bbox centre lands at content-area centre (25 px ruler gutter)
 *   panY   = 25 + contentH / 2 + cy * zoom   // bbox centre lands at content-area centre (25 px ruler gutter)
 * </pre>
 * The {@code +}/{@code -} signs on panY reflect the y-down screen vs y-up world mapping.
 */
record CanvasZoomFit(double zoom, double panX, double panY) {

    /** Fraction of the available content area the fit-bbox is allowed to occupy. */
    private static final double MARGIN = 0.9;

    /**
     * Compute the zoom + pan that fits the {@code [minX, minY, maxX, maxY]} world bbox into the
     * given content area, centred. Returns {@code null} when the bbox is {@code null} or the
     * content area has a non-positive size.
     */
    static CanvasZoomFit fit(double[] bounds, double contentWidth, double contentHeight, double maxZoom) {
        // bounds must hold at least four entries ordered minX, minY, maxX, maxY.
        if (bounds == null || contentWidth <= 0 || contentHeight <= 0) {
            return null;
        }

        // The 1e-6 floor keeps a point, a straight line or an inverted bbox from dividing by zero
        // or going negative; the clamp then caps the huge zoom.
        double worldWidth = Math.max(bounds[2] - bounds[0], 1e-6);
        double worldHeight = Math.max(bounds[3] - bounds[1], 1e-6);
        // Content 800×600 and a 200×100 bbox give min(4, 6) × 0.9 = 3.6.
        double fitZoom = Math.min(contentWidth / worldWidth, contentHeight / worldHeight) * MARGIN;
        // Clamping may shrink the fit, but the pan below uses the clamped zoom, so the bbox stays
        // centred.
        double zoom = ViewZoom.clampZoom(fitZoom, maxZoom);

        double centerWorldX = (bounds[0] + bounds[2]) / 2;
        double centerWorldY = (bounds[1] + bounds[3]) / 2;
        // 25 px ruler gutter on the top and left
        double panX = CanvasLayout.RULER_SIZE + contentWidth / 2 - centerWorldX * zoom;
        // Plus because of the y flip: panY = 25 + 300 + 180 = 505, and worldToScreenY(50) = 505 −
        // 180 = 325, the content centre.
        double panY = CanvasLayout.RULER_SIZE + contentHeight / 2 + centerWorldY * zoom;

        return new CanvasZoomFit(zoom, panX, panY);
    }
}
