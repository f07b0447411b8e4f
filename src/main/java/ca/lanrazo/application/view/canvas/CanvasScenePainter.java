package ca.lanrazo.application.view.canvas;

import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.geometry.Vec3;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

/**
 * Static world-space and screen-space paint helpers for the canvas (graph-paper grid, labelled
 * rulers, stock rectangle, origin axes). Stateless: every method takes the {@link GraphicsContext}
 * and the current {@link CanvasViewport} — no owned state besides colour/size constants.
 *
 * <p>The part geometry / toolpath / surface live in the separate scene-graph
 * ({@link CanvasScene}); these paints are immediate-mode strokes.
 */
final class CanvasScenePainter {

    private static final Color GRID_MAJOR_COLOR = Color.web("#404040");
    private static final Color GRID_MINOR_COLOR = Color.web("#333333");
    private static final Color STOCK_COLOR = Color.web("#6a6a6a");

    private CanvasScenePainter() {
    }

    /**
     * Graph-paper grid in world space: major lines every {@code gridSpacing} world units and 4 minor
     * subdivision lines per major (hidden below {@code 4} screen px). Both in
     * {@link #GRID_MAJOR_COLOR} / {@link #GRID_MINOR_COLOR}.
     */
    static void grid(GraphicsContext gc, CanvasViewport vp, double width, double height,
                     double gridSpacing) {
        // gridSpacing and zoom must be positive; with a zero step these loops never advance.
        // Spacing 10 at zoom 2 gives 20 px majors and 4 px minors, which is exactly the threshold.
        double majorSpacing = gridSpacing * vp.zoom(); // major-grid screen px
        double minorGridSpacing = majorSpacing / 5;

        // Below 4 px the minor lines would merge into a solid wash, so they are skipped.
        if (minorGridSpacing >= 4) {
            gc.setStroke(GRID_MINOR_COLOR);
            gc.setLineWidth(0.5);
            // Starting at pan modulo the step makes one line pass through world 0 (screen pan).
            // With a negative pan the start falls off-screen to the left, which only costs one
            // extra stroke.
            for (double x = vp.panX() % minorGridSpacing; x < width; x += minorGridSpacing) {
                gc.strokeLine(x, 0, x, height);
            }
            for (double y = vp.panY() % minorGridSpacing; y < height; y += minorGridSpacing) {
                gc.strokeLine(0, y, width, y);
            }
        }
        // Majors are drawn after the minors so they sit on top wherever the two coincide.
        gc.setStroke(GRID_MAJOR_COLOR);
        gc.setLineWidth(1);
        for (double x = vp.panX() % majorSpacing; x < width; x += majorSpacing) {
            gc.strokeLine(x, 0, x, height);
        }
        for (double y = vp.panY() % majorSpacing; y < height; y += majorSpacing) {
            gc.strokeLine(0, y, width, y);
        }
    }

    /** Ruler thickness in screen px. */
    private static final int RULER_SIZE = CanvasLayout.RULER_SIZE;

    private static final Color RULER_BG = Color.web("#3a3a3a");
    private static final Color RULER_TEXT = Color.web("#aaaaaa");
    private static final Color RULER_TICK = Color.web("#666666");
    private static final Color RULER_TICK_MAJOR = Color.web("#888888");
    private static final Color RULER_BORDER = Color.web("#555555");

    /**
     * Draw labelled horizontal + vertical rulers (tick marks stepped by {@link RulerTicks#spacing}).
     * Backgrounds span the full ruler strips and the corner square gets the canvas background; the
     * tick lines are clipped to each ruler. Dimensions: {@link #RULER_SIZE} px.
     */
    static void rulers(GraphicsContext gc, CanvasViewport vp, double width, double height) {
        // Ruler strips, then the corner square in the canvas background colour.
        gc.setFill(RULER_BG);
        // The strips leave out the top-left square, which is then filled with the canvas
        // background.
        gc.fillRect(RULER_SIZE, 0, width - RULER_SIZE, RULER_SIZE);
        gc.fillRect(0, RULER_SIZE, RULER_SIZE, height - RULER_SIZE);
        gc.setFill(CanvasLayout.BACKGROUND_COLOR);
        gc.fillRect(0, 0, RULER_SIZE, RULER_SIZE);

        // Both rulers use the same tick step for the current zoom.
        double baseSpacing = RulerTicks.spacing(vp.zoom());
        gc.setFont(Font.font("Monospace", 9));

        horizontalRuler(gc, vp, width, baseSpacing);
        verticalRuler(gc, vp, width, height, baseSpacing);

        // Border lines separating rulers and plot area.
        gc.setStroke(RULER_BORDER);
        gc.setLineWidth(1);
        gc.strokeLine(RULER_SIZE, 0, RULER_SIZE, height);
        gc.strokeLine(0, RULER_SIZE, width, RULER_SIZE);
    }

    /** Horizontal ruler (top): major tick + numeric world-X label, 4 minor subticks per major. */
    private static void horizontalRuler(GraphicsContext gc, CanvasViewport vp, double width,
                                        double baseSpacing) {
        // save/clip/restore keeps the clip to this strip; without restore, all later painting
        // would stay clipped.
        gc.save();
        gc.beginPath();
        gc.rect(RULER_SIZE, 0, width - RULER_SIZE, RULER_SIZE);
        gc.clip();
        // Snaps down to a multiple of the step so labels are round values. With step 10 and a left
        // edge at world 23.4, ticks start at 20.
        double startWorldX = Math.floor(vp.screenToWorldX(RULER_SIZE) / baseSpacing) * baseSpacing;
        for (double worldX = startWorldX; vp.worldToScreenX(worldX) < width; worldX += baseSpacing) {
            double screenX = vp.worldToScreenX(worldX);
            // A major left of the strip edge is skipped together with its subticks.
            if (screenX < RULER_SIZE) {
                continue;
            }
            gc.setStroke(RULER_TICK_MAJOR);
            gc.setLineWidth(1);
            gc.strokeLine(screenX, RULER_SIZE - 8, screenX, RULER_SIZE);
            gc.setFill(RULER_TEXT);
            // The label sits 2 px right of the tick, with its baseline just above the 8 px tick.
            gc.fillText(RulerTicks.format(worldX), screenX + 2, RULER_SIZE - 10);
            gc.setStroke(RULER_TICK);
            for (int i = 1; i < 5; i++) {
                double minorScreenX = vp.worldToScreenX(worldX + (baseSpacing / 5) * i);
                if (minorScreenX >= RULER_SIZE && minorScreenX < width) {
                    gc.strokeLine(minorScreenX, RULER_SIZE - 4, minorScreenX, RULER_SIZE);
                }
            }
        }
        gc.restore();
    }

    /** Vertical ruler (left): major tick + rotated numeric world-Y label, minor subticks. */
    private static void verticalRuler(GraphicsContext gc, CanvasViewport vp, double width,
                                      double height, double baseSpacing) {
        gc.save();
        gc.beginPath();
        gc.rect(0, RULER_SIZE, RULER_SIZE, height - RULER_SIZE);
        gc.clip();
        // Starts at the world Y of the bottom edge, the smallest visible value because of the y
        // flip, and walks upward until it reaches the ruler's bottom edge.
        double startWorldY = Math.floor(vp.screenToWorldY(height) / baseSpacing) * baseSpacing;
        for (double worldY = startWorldY; vp.worldToScreenY(worldY) > RULER_SIZE; worldY += baseSpacing) {
            double screenY = vp.worldToScreenY(worldY);
            if (screenY > height) {
                continue;
            }
            gc.setStroke(RULER_TICK_MAJOR);
            gc.setLineWidth(1);
            gc.strokeLine(RULER_SIZE - 8, screenY, RULER_SIZE, screenY);
            gc.setFill(RULER_TEXT);
            gc.save();
            // The translate sets the origin beside the tick; the −90° rotation makes the label
            // read bottom to top along the strip.
            gc.translate(RULER_SIZE - 10, screenY + 2);
            gc.rotate(-90);
            gc.fillText(RulerTicks.format(worldY), 0, 0);
            gc.restore();
            gc.setStroke(RULER_TICK);
            for (int i = 1; i < 5; i++) {
                double minorScreenY = vp.worldToScreenY(worldY + (baseSpacing / 5) * i);
                // As on the horizontal ruler, subticks are drawn to the edge.
                if (minorScreenY <= height && minorScreenY > RULER_SIZE) {
                    gc.strokeLine(RULER_SIZE - 4, minorScreenY, RULER_SIZE, minorScreenY);
                }
            }
        }
        gc.restore();
    }

    /** Stock boundary rectangle in {@link #STOCK_COLOR}, from the world origin to the stock
     *  X/Y size. */
    static void stock(GraphicsContext gc, CanvasViewport vp, ProjectDto project) {
        if (project == null || project.stock() == null) {
            return;
        }
        Vec3 stock = project.stock();
        // The y flip makes y1 less than y0 for a positive stock height. min/abs give strokeRect a
        // top-left corner and a non-negative size, and also cover negative stock sizes.
        double x0 = vp.worldToScreenX(0), y0 = vp.worldToScreenY(0);
        double x1 = vp.worldToScreenX(stock.x()), y1 = vp.worldToScreenY(stock.y());
        gc.setStroke(STOCK_COLOR);
        gc.setLineWidth(1.5);
        gc.strokeRect(Math.min(x0, x1), Math.min(y0, y1),
                Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    /**
     * World origin (X = red +X arm, Y = green +Y arm) as a small two-arm axis: width is constant
     * 2 px (zoom-independent), length {@code 50·zoom} (scales with view).
     */
    static void origin(GraphicsContext gc, CanvasViewport vp) {
        gc.setLineWidth(2);
        gc.setStroke(Color.RED);
        // World (0, 0) maps to (panX, panY). Both arms are 50 world units long, and the Y arm goes
        // up the screen, so it subtracts.
        gc.strokeLine(vp.panX(), vp.panY(), vp.panX() + 50 * vp.zoom(), vp.panY());
        gc.setStroke(Color.GREEN);
        gc.strokeLine(vp.panX(), vp.panY(), vp.panX(), vp.panY() - 50 * vp.zoom());
    }

}
