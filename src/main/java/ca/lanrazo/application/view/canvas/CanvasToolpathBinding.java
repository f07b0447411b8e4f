package ca.lanrazo.application.view.canvas;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapts a plain {@link javafx.beans.Observable} for toolpath state into the canvas's
 * {@code Runnable onChange}: lets the canvas repaint whenever the observable is invalidated.
 *
 * <p>Re-{@link #bind}ing swaps observables; {@link #dispose} removes the listener to avoid leaks.
 */
final class CanvasToolpathBinding {

    private static final Logger log = LoggerFactory.getLogger(CanvasToolpathBinding.class);

    private final Runnable onChange;
    private Observable observable;
    private InvalidationListener listener;

    CanvasToolpathBinding(Runnable onChange) {
        this.onChange = onChange;
    }

    /** (Re)bind to the given observable, removing the previous one first. */
    void bind(Observable observable) {
        // Detaching first stops the old observable from triggering repaints after a swap.
        if (this.observable != null && listener != null) {
            this.observable.removeListener(listener);
        }
        this.observable = observable;
        // bind(null) only unbinds; the old lambda stays in listener, but dispose skips it because
        // observable is null.
        if (observable != null) {
            listener = obs -> {
                log.debug("Toolpath state changed, repainting canvas");
                // Runs on whichever thread invalidates the observable.
                onChange.run();
            };
            observable.addListener(listener);
        }
    }

    /** Remove the listener and release the observable. */
    void dispose() {
        if (observable != null && listener != null) {
            observable.removeListener(listener);
            listener = null;
        }
        observable = null;
    }
}
