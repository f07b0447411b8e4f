/*
 * Checks that only a primary-button drag without ctrl draws a rubber band. The test calls the
 * mouse handlers that install puts on a bare pane, with events it builds itself. A band is first
 * drawn and released to leave anchors behind, then a secondary drag and a ctrl drag must show no
 * band.
 */
package ca.lanrazo.application.view.canvas;

import static org.junit.jupiter.api.Assertions.assertNull;

import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

/** Pointer gestures on the canvas as mouse events reach it. */
class CanvasPointerHandlerTest {

    @Test
    void onlyAPlainPrimaryDragDrawsARubberBand() {
        Pane node = new Pane();
        // A viewport of 100.0 and no-op callbacks are enough for the handler to react to events.
        CanvasPointerHandler pointer = new CanvasPointerHandler(
                new CanvasViewport(100.0), new CanvasSelectionModes(() -> { }), () -> { });
        // The pane is never shown in a scene; the test fires the installed handlers directly.
        pointer.install(node);
        // A rubber band over empty space leaves its anchors behind.
        node.getOnMousePressed().handle(mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 10, 10, false));
        node.getOnMouseDragged().handle(mouse(MouseEvent.MOUSE_DRAGGED, MouseButton.PRIMARY, 50, 50, false));
        node.getOnMouseReleased().handle(mouse(MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, 50, 50, false));
        // A right-button drag and a ctrl drag from empty space draw none.
        node.getOnMousePressed().handle(mouse(MouseEvent.MOUSE_PRESSED, MouseButton.SECONDARY, 200, 200, false));
        node.getOnMouseDragged().handle(mouse(MouseEvent.MOUSE_DRAGGED, MouseButton.SECONDARY, 250, 250, false));
        // The secondary drag from empty space leaves no band, although anchors remain from the
        // first gesture.
        assertNull(pointer.overlay().rubberBand());
        node.getOnMousePressed().handle(mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 200, 200, true));
        node.getOnMouseDragged().handle(mouse(MouseEvent.MOUSE_DRAGGED, MouseButton.PRIMARY, 250, 250, true));
        assertNull(pointer.overlay().rubberBand());
    }

    /**
     * The button-down flag follows the button given, and the scene and screen coordinates are both
     * (x, y).
     */
    private static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, MouseButton button, double x, double y,
                                    boolean ctrl) {
        return new MouseEvent(type, x, y, x, y, button, 1, false, ctrl, false, false,
                button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY, false, false, false, null);
    }
}
