package ca.lanrazo.application.view.canvas;

import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.toolpath.ToolMoveDto;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

/**
 * Toolpath move classification and the segment list build for the retained
 * scene graph.
 *
 * <p>Classification is mode-aware: laser-power generations (any move carries
 * power) classify CUTTING = power &gt; 0. Other generations fall back to the
 * type rule (linear/arc = cutting; anything else = traverse).
 */
final class ToolpathSegments {

    private ToolpathSegments() {}

    /** Traverse (rapid) move color for non-laser toolpaths (red). */
    private static final Color RAPID_COLOR = Color.web("#ef5350");

    /**
     * One move from the previous positional target to this one, with its
     * color and cutting classification.
     */
    record Segment(double startX, double startY, double endX, double endY,
                   boolean arc, double centerX, double centerY, boolean ccw,
                   Color color, boolean cutting) {

        static Segment line(double startX, double startY, double endX, double endY,
                            Color color, boolean cutting) {
            return new Segment(startX, startY, endX, endY, false, 0, 0, false, color, cutting);
        }

        static Segment arc(double startX, double startY, double endX, double endY,
                           double centerX, double centerY, boolean ccw,
                           Color color, boolean cutting) {
            return new Segment(startX, startY, endX, endY, true, centerX, centerY, ccw,
                    color, cutting);
        }
    }

    /**
     * Cutting Z range and laser power info of a parsed toolpath.
     */
    record Ranges(double cutZMin, double cutZMax, boolean hasLaser, int laserPowerMax) {}

    /**
     * Builds the segment list for one generation.
     *
     * <p>Laser-power generations color cutting moves by power
     * (low-dim -&gt; high-bright) and traverse moves
     * {@link LaserPowerPalette#TRAVEL}; other generations color cutting moves
     * by Z depth and traverses {@link #RAPID_COLOR}. Non-positional moves are
     * skipped.
     *
     * @param moves      the generation's parsed moves
     * @param hasLaser   laser-power pass (any move carries power)
     * @param laserPowerMax  the pass's max power (laser passes only)
     * @param cutZMin    deep end of the depth-palette range
     * @param cutZMax    shallow end of the depth-palette range
     */
    static List<Segment> build(List<ToolMoveDto> moves, boolean hasLaser,
                                int laserPowerMax, double cutZMin, double cutZMax) {
        List<Segment> out = new ArrayList<>();
        Vec3 prev = null;
        for (ToolMoveDto move : moves) {
            // Non-positional moves leave prev untouched, so the next positional move still
            // connects to the last real position.
            if (!move.positional()) continue;
            Vec3 target = move.target();
            boolean cutting = isCutting(move, hasLaser);
            Color color = colorFor(move, cutting, hasLaser, laserPowerMax, cutZMin, cutZMax);
            // The first positional move only sets the start point and produces no segment. N
            // positional moves give N-1 segments, each styled by the move it ends at.
            if (prev != null) {
                out.add(segmentFor(move, prev, target, color, cutting));
            }
            prev = target;
        }
        return out;
    }

    /** Mode-aware cutting classification (see class doc). */
    private static boolean isCutting(ToolMoveDto move, boolean hasLaser) {
        if (hasLaser) {
            Integer power = move.power();
            // In laser mode only positive power counts as cutting, whatever the move type. A
            // "linear" move at power 0 or null is a traverse.
            return power != null && power > 0;
        }
        return isCuttingMove(move.type());
    }

    /** Per-move color: laser power palette / depth palette / traverse
     *  color (see build). */
    private static Color colorFor(ToolMoveDto move, boolean cutting, boolean hasLaser,
                                   int laserPowerMax, double cutZMin, double cutZMax) {
        if (hasLaser) {
            // cutting is true here only if power is non-null, so unboxing power is safe on this
            // branch.
            return cutting
                    ? LaserPowerPalette.colorForPower(move.power(), laserPowerMax)
                    : LaserPowerPalette.TRAVEL;
        }
        return cutting
                ? ToolpathDepthPalette.colorForDepth(move.target().z(), cutZMin, cutZMax)
                : RAPID_COLOR;
    }

    /** {@link Segment#arc} for arc moves with a center, {@link Segment#line}
     *  otherwise. */
    private static Segment segmentFor(ToolMoveDto move, Vec3 prev, Vec3 target,
                                       Color color, boolean cutting) {
        // An arc type without a center falls back to a straight line. Only "arc_ccw" sets ccw;
        // "arc_cw" gives false.
        if (isArcMove(move.type()) && move.arcCenter() != null) {
            return Segment.arc(prev.x(), prev.y(), target.x(), target.y(),
                    move.arcCenter().x(), move.arcCenter().y(),
                    "arc_ccw".equals(move.type()), color, cutting);
        }
        return Segment.line(prev.x(), prev.y(), target.x(), target.y(), color, cutting);
    }

    /**
     * Min/max target Z over the generation's cutting moves plus whether any
     * move carries power and the max power.
     */
    static Ranges ranges(List<ToolMoveDto> moves) {
        // With no cutting moves, min stays +inf and max stays -inf. The depth palette treats that
        // as an invalid range and returns SHALLOW.
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        boolean laser = false;
        int powerMax = 0;
        for (ToolMoveDto move : moves) {
            if (move.positional() && isCuttingMove(move.type()) && move.target() != null) {
                double z = move.target().z();
                min = Math.min(min, z);
                max = Math.max(max, z);
            }
            // Any non-null power switches on laser mode, even on non-positional moves or at power
            // 0. powerMax starts at 0, so it is never negative.
            if (move.power() != null) {
                laser = true;
                powerMax = Math.max(powerMax, move.power());
            }
        }
        return new Ranges(min, max, laser, powerMax);
    }

    /** Cutting move types: linear and arcs. */
    static boolean isCuttingMove(String type) {
        return "linear".equals(type) || isArcMove(type);
    }

    /** Both arc winding types. */
    static boolean isArcMove(String type) {
        return "arc_cw".equals(type) || "arc_ccw".equals(type);
    }
}
