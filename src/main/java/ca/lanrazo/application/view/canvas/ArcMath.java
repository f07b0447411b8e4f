package ca.lanrazo.application.view.canvas;

/**
 * Shared arc geometry helpers.
 *
 * <p>Angles are computed with {@link Math#atan2} in radians and returned
 * in <b>degrees</b>.
 */
final class ArcMath {

    private ArcMath() {}

    /**
     * Sweep angle pair (start + extent) for an arc from {@code (fromX, fromY)}
     * to {@code (toX, toY)} around centre {@code (cx, cy)} in the requested
     * direction. All angles in degrees, measured counter-clockwise from the
     * positive X axis.
     *
     * @param ccw {@code true} for counter-clockwise; {@code false} for clockwise
     * @return start angle in degrees and sweep angle in degrees; the sweep is
     *         positive for counter-clockwise and negative for clockwise, and
     *         coincident start/end points yield a full circle
     */
    static ArcSweep arcSweep(double fromX, double fromY, double toX, double toY,
                             double cx, double cy, boolean ccw) {
        double startAngle = Math.atan2(fromY - cy, fromX - cx);
        double endAngle = Math.atan2(toY - cy, toX - cx);
        // The raw difference lies in (-2π, 2π) and has no direction yet.
        double sweep = endAngle - startAngle;

        if (ccw) {
            // Using <= turns coincident points (sweep 0) into a full +360°. Example: start 90°,
            // end 0°, counter-clockwise gives -90° + 360° = 270°.
            if (sweep <= 0) sweep += 2 * Math.PI;
        } else {
            // Mirror rule for clockwise: 0 becomes -360°, so the sign always matches the
            // direction.
            if (sweep >= 0) sweep -= 2 * Math.PI;
        }

        return new ArcSweep(Math.toDegrees(startAngle), Math.toDegrees(sweep));
    }

    /** Sweep angle pair returned from {@link #arcSweep}, both in degrees. */
    record ArcSweep(double startDeg, double sweepDeg) {}
}
