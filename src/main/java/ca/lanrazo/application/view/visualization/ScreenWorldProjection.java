package ca.lanrazo.application.view.visualization;

/**
 * Projects a screen-space drag delta into a world-space coordinate. The mapping
 * scales by the current zoom {@code distance}, so the result moves more per pixel
 * when zoomed out.
 *
 * <p>This is a heuristic approximation, not a precise viewport-to-world
 * projection.
 */
public final class ScreenWorldProjection {

    /** Heuristic screen-to-world scale factor. */
    public static final double PROJECTION_FACTOR = 500.0;

    private ScreenWorldProjection() {
    }

    /**
     * World-space coordinate after applying a screen-space drag delta.
     *
     * @param deltaPixels      screen-space drag delta in pixels
     * @param distance         current camera zoom distance
     * @param yawDegrees       current camera yaw in degrees
     * @param orbitCenter      current orbit pivot along this axis
     * @param panOffset        current pan offset along this axis (subtracted)
     */
    public static double toWorld(double deltaPixels, double distance,
                                 double yawDegrees, double orbitCenter, double panOffset) {
        // Example: distance 500 gives 1 unit per pixel, and distance 300 gives 0.6.
        double worldUnitsPerPixel = distance / PROJECTION_FACTOR;
        // Only the cosine of yaw is used. At yaw 90 the drag contributes nothing, and at yaw 180
        // it is reversed.
        double rotatedDelta = deltaPixels * Math.cos(Math.toRadians(yawDegrees));
        // With distance 0 the result is always orbitCenter minus panOffset.
        return orbitCenter + rotatedDelta * worldUnitsPerPixel - panOffset;
    }
}
