package ca.lanrazo.application.view.visualization;

import javafx.scene.input.MouseButton;

/**
 * Decisions for viewport pointer gestures, kept out of the UI mouse handlers:
 * drag-to-mode mapping and pivot distance resolution.
 */
public final class PointerGesture {

    private PointerGesture() {
    }

    public enum DragMode {
        /** Rotate around the orbit pivot. */
        ORBIT,
        /** Slide the view parallel to the screen plane. */
        PAN,
        /** Gesture has no effect. */
        NONE
    }

    /**
     * Maps a dragging button plus modifiers to a view action: left orbits,
     * middle pans, and right pans while Shift is held and does nothing otherwise.
     */
    public static DragMode forDrag(MouseButton button, boolean shift) {
        // button must be non-null, because switching on a null enum throws. BACK, FORWARD and NONE
        // fall to the default case.
        switch (button) {
            case PRIMARY:
                return DragMode.ORBIT;
            case MIDDLE:
                return DragMode.PAN;
            case SECONDARY:
                // Shift only affects the secondary button; Shift with the primary button still
                // orbits.
                return shift ? DragMode.PAN : DragMode.NONE;
            default:
                return DragMode.NONE;
        }
    }

    /**
     * The orbit-pivot distance from the camera: the measured ray hit when it is
     * present, finite and positive, otherwise the fallback distance.
     */
    public static double anchorDistance(boolean hasHit, double intersectedDistance, double fallback) {
        // Rejects NaN, infinities, zero and negative hits. The fallback is returned without any
        // check.
        if (hasHit && Double.isFinite(intersectedDistance) && intersectedDistance > 0) {
            return intersectedDistance;
        }
        return fallback;
    }
}
