package ca.lanrazo.application.view.canvas;

/**
 * Pure click→action routing for {@link DrawingCanvas}:
 *
 * <ol>
 *   <li>DrawingCanvas reads live state (mode flags + per-mode hit-test outcomes)
 *   <li>Packs them into a {@link Target} per mode
 *   <li>Calls {@link #route(Target, Target, Target, Target, Target)} which
 *       returns the single {@link Action} the canvas should execute
 * </ol>
 *
 * <p>Precedence is entry-point &gt; island &gt; edge &gt; corner &gt;
 * tab &gt; default select.
 */
final class CanvasClickRouter {

    /** The single dispatch action chosen for the click. */
    enum Action {
        /** Pick-entry-point sub-mode. */
        ENTRY_POINT,
        /** Island-selection sub-mode. */
        ISLAND,
        /** Edge-selection sub-mode. */
        EDGE,
        /** Corner-selection sub-mode. */
        CORNER,
        /** Tab-placement sub-mode. */
        TAB,
        /** Default: plain selection. */
        SELECT,
    }

    /** Per-mode bundle: was the mode active, and did its hit-test fire? */
    record Target(boolean active, boolean hasTarget) {
        /** An active mode with a hit-test outcome — i.e. the click should land here. */
        boolean armed() {
            // An active mode whose hit-test missed does not claim the click. Routing falls through
            // to lower-priority modes and finally SELECT.
            return active && hasTarget;
        }
    }

    private CanvasClickRouter() {}

    /**
     * Pick the single action for a click. Precedence is encoded by argument
     * order: {@code entryPoint > island > edge > corner > tab}. Falls through to
     * {@link Action#SELECT} when none of the five modes is armed.
     */
    static Action route(Target entryPoint, Target island, Target edge, Target corner, Target tab) {
        // The order of these checks is the precedence. Reordering changes which action wins when
        // several modes are armed at once.
        if (entryPoint.armed()) return Action.ENTRY_POINT;
        if (island.armed()) return Action.ISLAND;
        if (edge.armed()) return Action.EDGE;
        if (corner.armed()) return Action.CORNER;
        if (tab.armed()) return Action.TAB;
        return Action.SELECT;
    }
}
