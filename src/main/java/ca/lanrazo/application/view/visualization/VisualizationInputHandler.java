package ca.lanrazo.application.view.visualization;

import javafx.scene.Node;
import javafx.scene.SubScene;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;
import javafx.scene.input.ScrollEvent;

/**
 * Owns the 3D viewport's mouse and keyboard interaction so
 * {@link VisualizationCanvas} stays focused on layout and layers.
 *
 * <p>Mouse gestures (orbit / pan / scroll-zoom) are wired directly to the
 * {@link CameraController}; a double-click resets the view. Keyboard presets
 * are classified by the headless {@link VizKeyAction} and then dispatched to
 * the {@link ViewGestures} callbacks this handler is given.
 */
final class VisualizationInputHandler {

    /** Zoom step applied per zoom-in / zoom-out key press. */
    private static final double ZOOM_IN_FACTOR = 1.25;
    /**
     * 0.8 is the inverse of 1.25 (1.25 × 0.8 = 1), so one zoom-in followed by one zoom-out returns
     * to the same level.
     */
    private static final double ZOOM_OUT_FACTOR = 0.8;

    /**
     * The whole-canvas camera/layer commands the keyboard and mouse can
     * trigger, plus the viewport queries the handler needs.
     */
    interface ViewGestures {
        void resetView();
        void zoomToFit();
        void viewTop();
        void viewFront();
        void viewRight();
        void viewIsometric();
        /** Viewport height in pixels, for drag-pan scaling. */
        double viewportHeight();
        /** Requests keyboard focus on the viewport so key presses reach it. */
        void requestViewFocus();
    }

    private final CameraController camera;
    private final ViewGestures gestures;

    private double lastMouseX;
    private double lastMouseY;
    private boolean isDragging;
    private double panAnchorDistance;

    VisualizationInputHandler(SubScene subScene, Node keyTarget,
                              CameraController camera, ViewGestures gestures) {
        this.camera = camera;
        this.gestures = gestures;

        subScene.setOnMousePressed(this::onMousePressed);
        subScene.setOnMouseDragged(this::onMouseDragged);
        subScene.setOnMouseReleased(this::onMouseReleased);
        subScene.setOnScroll(this::onScroll);
        subScene.setOnMouseClicked(this::onMouseClicked);
        // Keys are handled on keyTarget rather than the subScene, so keyTarget must hold focus for
        // them to arrive.
        keyTarget.setOnKeyPressed(this::onKeyPressed);
    }

    private void onMousePressed(MouseEvent event) {
        lastMouseX = event.getSceneX();
        lastMouseY = event.getSceneY();

        // Freeze the pan unit scale to the distance of the surface under the
        // cursor, so a drag tracks what's under the mouse. Off-mesh presses
        // fall back to the camera distance.
        PickResult pick = event.getPickResult();
        // A pick without an intersected node counts as a miss. NaN is then passed, and
        // anchorDistance chooses the fallback.
        boolean hasHit = pick != null && pick.getIntersectedNode() != null;
        double hitDistance = hasHit ? pick.getIntersectedDistance() : Double.NaN;
        // Stays fixed for the whole drag, even as the camera moves.
        panAnchorDistance = PointerGesture.anchorDistance(hasHit, hitDistance, camera.getDistance());

        isDragging = true;
        // Take focus on press so the key presets work right after clicking the view.
        gestures.requestViewFocus();
    }

    private void onMouseDragged(MouseEvent event) {
        // Only drags that follow a press here are handled; release clears the flag.
        if (!isDragging) {
            return;
        }
        double deltaX = event.getSceneX() - lastMouseX;
        double deltaY = event.getSceneY() - lastMouseY;

        switch (PointerGesture.forDrag(event.getButton(), event.isShiftDown())) {
            case ORBIT -> camera.orbitByPixels(deltaX, deltaY);
            case PAN -> camera.panByPixelsAtDepth(
                    deltaX, deltaY, gestures.viewportHeight(), panAnchorDistance);
            default -> {
            }
        }

        // Advance the anchor only after applying the delta, so each delta covers one event.
        lastMouseX = event.getSceneX();
        lastMouseY = event.getSceneY();
    }

    private void onMouseReleased(MouseEvent event) {
        isDragging = false;
    }

    private void onScroll(ScrollEvent event) {
        camera.zoomByScroll(event.getDeltaY());
    }

    private void onMouseClicked(MouseEvent event) {
        // Exactly 2: a triple click reports 3 and does not reset again.
        if (event.getClickCount() == 2) {
            gestures.resetView();
        }
    }

    private void onKeyPressed(KeyEvent event) {
        VizKeyAction.VizCommand command =
                VizKeyAction.classify(event.getCode(), event.isControlDown() || event.isMetaDown());
        if (command == null) {
            return;
        }
        dispatch(command);
        // Consumed only when recognised, so other keys keep propagating.
        event.consume();
    }

    /** Maps each command to its whole-canvas entry point. */
    private void dispatch(VizKeyAction.VizCommand command) {
        switch (command) {
            case VIEW_TOP -> gestures.viewTop();
            case VIEW_FRONT -> gestures.viewFront();
            case VIEW_RIGHT -> gestures.viewRight();
            case VIEW_ISOMETRIC -> gestures.viewIsometric();
            case RESET_VIEW -> gestures.resetView();
            case ZOOM_TO_FIT -> gestures.zoomToFit();
            case ZOOM_IN -> camera.zoom(ZOOM_IN_FACTOR);
            case ZOOM_OUT -> camera.zoom(ZOOM_OUT_FACTOR);
            default -> {
            }
        }
    }
}
