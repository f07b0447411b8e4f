package ca.lanrazo.application.view.canvas;

/**
 * The in-flight part drag preview: which part is being dragged and by how
 * much. While dragging, {@link #offsetXFor}/{@link #offsetYFor} report the
 * live offset for the moving part (0 for every other part). {@link #NONE} -
 * the resting state - reports 0 offset for every part.
 */
record DragPreview(boolean moving, String movingPartId, double offsetX, double offsetY) {

    /** The resting state: no part is being dragged. */
    static final DragPreview NONE = new DragPreview(false, null, 0, 0);

    /** X drag offset for the part with {@code partId}: the live delta while that
     *  part is being dragged, 0 for every other part. */
    double offsetXFor(String partId) {
        // The && short-circuits, so partId is only dereferenced while moving and must be non-null
        // then. NONE's null movingPartId never matches any part.
        return moving && partId.equals(movingPartId) ? offsetX : 0;
    }

    /** Y drag offset for the part with {@code partId}. */
    double offsetYFor(String partId) {
        return moving && partId.equals(movingPartId) ? offsetY : 0;
    }
}
