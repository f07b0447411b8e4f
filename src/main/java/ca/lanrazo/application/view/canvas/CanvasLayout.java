package ca.lanrazo.application.view.canvas;

import javafx.scene.paint.Color;

/**
 * Shared layout constants for the canvas widget, so helper classes
 * can read the same values without depending on the canvas itself.
 *
 * <p>All sizes are in screen pixels (scene-graph coordinates) unless
 * declared as a {@code double} interaction limit (which is unit-free).
 */
final class CanvasLayout {

    /** Ruler thickness in screen pixels. */
    static final int RULER_SIZE = 25;

    /** Background fill colour for the canvas. */
    static final Color BACKGROUND_COLOR =
            Color.web("#2a2a2a");

    /** Maximum zoom level. */
    static final double MAX_ZOOM = 100.0;

    /**
     * Holder for constants only; not instantiable.
     */
    private CanvasLayout() {}
}
