package ca.lanrazo.application.view.visualization;

import javafx.geometry.Bounds;
import javafx.geometry.Point3D;
import javafx.scene.PerspectiveCamera;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

/**
 * Owns the viewport camera and converts user drag/scroll gestures into
 * rotations, pans, and zooms. The camera orbits around {@code orbitCenter}
 * using a yaw rotation about Z, a pitch rotation about X, a distance along
 * the view axis, and a final screen-space pan.
 */
public class CameraController {

    /**
     * zoom and zoomToFit clamp distance to this range.
     */
    private static final double MIN_DISTANCE = 10;
    private static final double MAX_DISTANCE = 2000;
    private static final double MIN_PITCH = -90;
    private static final double MAX_PITCH = 90;

    /**
     * Degrees per pixel: a 100-pixel drag turns the view 30°.
     */
    private static final double ORBIT_SENSITIVITY = 0.3;
    /**
     * Scroll multiplier: a delta of 100 gives a factor of e^0.5 ≈ 1.65.
     */
    private static final double ZOOM_RATE = 0.005;

    private final PerspectiveCamera camera;
    private final Rotate yawRotate;
    private final Rotate pitchRotate;
    private final Translate distanceTranslate;
    private final Translate panTranslate;
    private final Translate orbitCenterTranslate;

    private Point3D orbitCenter = Point3D.ZERO;
    private double yaw = 0;
    // Starts in the top-down view.
    private double pitch = 90;
    private double distance = 300;
    private double panX = 0;
    private double panY = 0;

    public CameraController() {
        // With a fixed eye at the camera origin, the transform chain alone places the camera. The
        // far clip of 5000 exceeds MAX_DISTANCE of 2000.
        camera = new PerspectiveCamera(true);
        camera.setNearClip(0.1);
        camera.setFarClip(5000);
        camera.setFieldOfView(45);

        yawRotate = new Rotate(0, Rotate.Z_AXIS);
        pitchRotate = new Rotate(0, Rotate.X_AXIS);
        // The camera looks along its local +Z, so it is backed off along -Z by the distance.
        distanceTranslate = new Translate(0, 0, -distance);
        panTranslate = new Translate(0, 0, 0);
        orbitCenterTranslate = new Translate(0, 0, 0);

        // Order: orbit center, yaw, pitch, distance, pan.
        camera.getTransforms().addAll(
                orbitCenterTranslate,
                yawRotate,
                pitchRotate,
                distanceTranslate,
                panTranslate
        );

        // Pushes the initial state into the transforms. Pitch 90 becomes a 180° X rotation,
        // looking straight down.
        updateTransforms();
    }

    public PerspectiveCamera getCamera() {
        return camera;
    }

    // ---- Orbit / pan / zoom ------------------------------------------------

    /**
     * Rotate the view around the orbit center. Both angles are wrapped to
     * [-180, 180); pitch is not clamped, so the view can fully invert.
     */
    public void orbit(double deltaYaw, double deltaPitch) {
        // Example: pitch 170 plus 20 wraps to -170.
        yaw = wrapDegrees(yaw + deltaYaw);
        pitch = wrapDegrees(pitch + deltaPitch);
        updateTransforms();
    }

    // Converts a drag in pixels into orbit angles.
    public void orbitByPixels(double deltaX, double deltaY) {
        // The drag is negated, so dragging right lowers yaw. A 10-pixel drag turns 3°.
        orbit(-deltaX * ORBIT_SENSITIVITY, -deltaY * ORBIT_SENSITIVITY);
    }

    /**
     * Moves the orbit center by a screen-space delta, rotated into world space
     * by the current pitch and yaw.
     */
    public void pan(double deltaX, double deltaY) {
        double yawRad = Math.toRadians(yaw);
        // Uses the same 90 + pitch offset as pitchRotate, so the delta follows the camera's actual
        // orientation.
        double pitchAngleRad = Math.toRadians(90 + pitch);

        double cy = Math.cos(yawRad);
        double sy = Math.sin(yawRad);
        double cp = Math.cos(pitchAngleRad);
        double sp = Math.sin(pitchAngleRad);

        // Apply pitch, then yaw.
        double x1 = deltaX;
        double y1 = deltaY * cp;
        double z1 = deltaY * sp;
        double xWorld = x1 * cy - y1 * sy;
        double yWorld = x1 * sy + y1 * cy;
        double zWorld = z1;

        // Pan moves the orbit center itself. panX and panY are changed only by
        // setOrbitCenterStable and the resets.
        orbitCenter = new Point3D(
                orbitCenter.getX() + xWorld,
                orbitCenter.getY() + yWorld,
                orbitCenter.getZ() + zWorld
        );
        updateTransforms();
    }

    public void panByPixels(double deltaX, double deltaY, double canvasHeight) {
        panByPixelsAtDepth(deltaX, deltaY, canvasHeight, distance);
    }

    /**
     * Converts drag pixels into pan motion using the frustum size at the given
     * depth from the camera.
     */
    public void panByPixelsAtDepth(double deltaX, double deltaY, double canvasHeight, double depth) {
        // A zero-height canvas or non-positive depth is ignored, which avoids division by zero.
        if (canvasHeight <= 0 || depth <= 0) return;
        double fovHalfTan = Math.tan(Math.toRadians(camera.getFieldOfView() / 2));
        // Pixels-to-mm factor at the given depth.
        double mmPerPixel = 2 * depth * fovHalfTan / canvasHeight;
        pan(-deltaX * mmPerPixel, -deltaY * mmPerPixel);
    }

    /** Multiplicative zoom; >1 zooms in, <1 zooms out. */
    public void zoom(double factor) {
        // factor 2 halves the distance (300 to 150). Factor 0 gives infinity, clamped to 2000; a
        // negative factor clamps to 10.
        distance = clamp(distance / factor, MIN_DISTANCE, MAX_DISTANCE);
        updateTransforms();
    }

    /**
     * Exponential scroll zoom. Symmetric: equal +delta and -delta return to
     * the same distance, regardless of current distance.
     */
    public void zoomByScroll(double scrollDelta) {
        if (scrollDelta == 0) return;
        // e^(d·r) · e^(-d·r) = 1, so opposite scrolls cancel, except where the clamp in zoom was
        // hit.
        double factor = Math.exp(scrollDelta * ZOOM_RATE);
        zoom(factor);
    }

    public void setOrbitCenter(Point3D center) {
        // The center must be non-null, since updateTransforms reads its coordinates. Distance and
        // pan are left unchanged.
        orbitCenter = center;
        updateTransforms();
    }

    /**
     * Moves the orbit center to {@code newCenter} and adds the old-to-new
     * offset, projected into the camera frame, to the pan, so the view does
     * not jump. A {@code null} center is ignored.
     */
    public void setOrbitCenterStable(Point3D newCenter) {
        if (newCenter == null) return;

        // Offset from the new center to the old one, in world space.
        double dwx = orbitCenter.getX() - newCenter.getX();
        double dwy = orbitCenter.getY() - newCenter.getY();
        double dwz = orbitCenter.getZ() - newCenter.getZ();

        // Camera frame from yaw+pitch.
        double yawRad = Math.toRadians(yaw);
        double pitchAngleRad = Math.toRadians(90 + pitch);
        double cy = Math.cos(yawRad);
        double sy = Math.sin(yawRad);
        double cp = Math.cos(pitchAngleRad);
        double sp = Math.sin(pitchAngleRad);

        // Project the world offset into the camera frame.
        double x1 = cy * dwx + sy * dwy;
        double y1 = -sy * dwx + cy * dwy;
        double z1 = dwz;
        double camX = x1;
        // The component along the view axis is dropped because the pan translate only uses X and
        // Y.
        double camY = cp * y1 + sp * z1;

        panX = panX + camX;
        panY = panY + camY;
        orbitCenter = newCenter;
        updateTransforms();
    }

    /**
     * Frame the given bounding box: center the pivot on it, clear the pan, and
     * set the distance from its largest dimension.
     */
    public void zoomToFit(Bounds bounds) {
        if (bounds == null || bounds.isEmpty()) return;
        orbitCenter = new Point3D(
                (bounds.getMinX() + bounds.getMaxX()) / 2,
                (bounds.getMinY() + bounds.getMaxY()) / 2,
                (bounds.getMinZ() + bounds.getMaxZ()) / 2
        );
        panX = 0;
        panY = 0;
        double size = Math.max(
                Math.max(bounds.getWidth(), bounds.getHeight()),
                bounds.getDepth()
        );
        double fovRadians = Math.toRadians(camera.getFieldOfView());
        // Example: a 100 mm box at FOV 45 gives 100 / 0.414 · 0.75 ≈ 181.
        distance = clamp(size / Math.tan(fovRadians / 2) * 0.75, MIN_DISTANCE, MAX_DISTANCE);
        updateTransforms();
    }

    public void reset() {
        yaw = 0;
        pitch = 90;
        distance = 300;
        panX = 0;
        panY = 0;
        orbitCenter = Point3D.ZERO;
        updateTransforms();
    }

    /**
     * The view presets keep distance and orbit center; only reset restores those too.
     */
    public void viewTop() {
        yaw = 0;
        pitch = 90;
        panX = 0;
        panY = 0;
        updateTransforms();
    }

    public void viewFront() {
        yaw = 0;
        pitch = 0;
        panX = 0;
        panY = 0;
        updateTransforms();
    }

    public void viewRight() {
        yaw = 90;
        pitch = 0;
        panX = 0;
        panY = 0;
        updateTransforms();
    }

    public void viewIsometric() {
        yaw = -45;
        pitch = 35;
        panX = 0;
        panY = 0;
        updateTransforms();
    }

    // ---- Accessors ---------------------------------------------------------

    public double getYaw() { return yaw; }
    public double getPitch() { return pitch; }
    public double getDistance() { return distance; }
    public Point3D getOrbitCenter() { return orbitCenter; }
    public double getPanX() { return panX; }
    public double getPanY() { return panY; }

    public boolean isTopDownView() {
        // Near straight down (within ~20° of vertical).
        return pitch > 70 && pitch <= 90;
    }

    // ---- Internal ---------------------------------------------------------

    private void updateTransforms() {
        yawRotate.setAngle(yaw);
        pitchRotate.setAngle(90 + pitch);
        distanceTranslate.setZ(-distance);
        panTranslate.setX(panX);
        panTranslate.setY(panY);
        orbitCenterTranslate.setX(orbitCenter.getX());
        orbitCenterTranslate.setY(orbitCenter.getY());
        orbitCenterTranslate.setZ(orbitCenter.getZ());
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double wrapDegrees(double angle) {
        // Java's % keeps the dividend's sign, so adding 360 and reducing again makes it
        // non-negative. Example: -190 gives 170, and 180 maps to -180.
        return ((angle + 180) % 360 + 360) % 360 - 180;
    }
}
