package ca.lanrazo.application.controller.canvas;

import ca.lanrazo.application.controller.SelectionManager;

import java.util.List;
import java.util.Optional;

/**
 * Translates canvas-driven selection events into {@link SelectionManager} calls.
 * An additive click toggles single paths; otherwise any previous selection is
 * replaced, or cleared when nothing was hit. The marquee path API takes the full
 * set of paths touched by the rect (see {@link CanvasHitTester#pathsInRect}).
 */
public final class CanvasSelection {

    private CanvasSelection() {}

    /**
     * An additive click that misses leaves the selection alone; a non-additive miss clears it.
     */
    public static void applyClick(
            SelectionManager selection,
            Optional<CanvasHitTester.CanvasHit> hit,
            boolean additive) {
        if (additive) {
            hit.ifPresent(h -> selection.togglePath(h.pathId()));
        } else {
            hit.ifPresentOrElse(
                    h -> selection.selectPath(h.pathId()),
                    selection::clearSelection);
        }
    }

    /**
     * The marquee has no additive mode. pathIds must be non-null, and the whole list goes to
     * selectPaths.
     */
    public static void applyRect(SelectionManager selection, List<String> pathIds) {
        if (pathIds.isEmpty()) {
            // An empty rect clears the selection.
            selection.clearSelection();
        } else {
            selection.selectPaths(pathIds);
        }
    }
}
