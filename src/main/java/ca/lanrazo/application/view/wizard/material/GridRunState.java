package ca.lanrazo.application.view.wizard.material;

import ca.lanrazo.client.MaterialTuningResult;

/**
 * Mutable holder for the most recent grid run's result, shared between a
 * run step and its result step. Setting a new result closes the previous one.
 */
final class GridRunState {

    private MaterialTuningResult result;

    /**
     * The previous result is closed before it is replaced, so each state holds at most one open
     * result. Passing null just releases the current one.
     */
    void set(MaterialTuningResult next) {
        if (result != null) result.close();
        this.result = next;
    }

    /**
     * This is null before any run is stored and after close().
     */
    MaterialTuningResult get() { return result; }

    /** Closes and drops the held result, if any. Idempotent. */
    void close() {
        if (result != null) { result.close(); result = null; }
    }
}
