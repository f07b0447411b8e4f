package ca.lanrazo.application.view.canvas;

/**
 * Transient overlay state the canvas paints: mouse-driven previews
 * (drag delta, rubber-band) and the dogbone-mode hover corner. None of
 * these mutate the project until commit.
 *
 * @param drag         active drag preview.
 *                     Use {@link DragPreview#NONE} for "no drag in progress".
 * @param corner       dogbone-mode hover-corner state — selectionMode flag,
 *                     pending target path, path layer index.
 *                     Use {@link Corner#NONE} for "no pending".
 * @param rubberBand   screen-coordinate rectangle, or {@code null} when no
 *                     rubber band is active.
 */
record CanvasOverlay(
        DragPreview drag,
        CanvasOverlay.Corner corner,
        CanvasOverlay.RubberBand rubberBand
) {
    /** All transient overlays cleared. */
    static final CanvasOverlay NONE = new CanvasOverlay(
            DragPreview.NONE,
            Corner.NONE,
            null);

    /**
     * The dogbone hover-corner overlay state.
     *
     * @param selectionMode {@code true} when the user is in
     *                      dogbone-corner selection mode.
     * @param targetPathId  id of the target path, or {@code null} when
     *                      there is none.
     * @param targetLayerIndex layer index of the target, or
     *                      {@code -1} when there is none.
     */
    record Corner(boolean selectionMode, String targetPathId, int targetLayerIndex) {
        /**
         * Corner.NONE uses false, null and -1 as the "no target" values. Code checking for a
         * target should compare against these.
         */
        static final Corner NONE = new Corner(false, null, -1);
    }

    /**
     * Rectangle for rubber-band selection. {@code startX}/{@code startY}
     * are the start corner; {@code endX}/{@code endY} the opposite corner.
     * The painter normalizes the corners at paint time.
     */
    record RubberBand(double startX, double startY, double endX, double endY) {}
}
