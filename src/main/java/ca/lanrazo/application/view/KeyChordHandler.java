package ca.lanrazo.application.view;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Key chord (vim-style prefix key) state machine for operation shortcuts.
 * <p>
 * Accelerator types map to keys:
 * <ul>
 *   <li>E = Endmill mode (only when the spindle is enabled)</li>
 *   <li>L = Laser mode (only when the laser is enabled)</li>
 * </ul>
 * Once in a mode, a second key selects the specific operation.
 */
public class KeyChordHandler {

    private static final Logger log = LoggerFactory.getLogger(KeyChordHandler.class);

    /** Timeout for chord completion (how long the mode stays active). */
    private static final Duration CHORD_TIMEOUT = Duration.seconds(2);

    /** Chord modes. */
    public enum ChordMode {
        NONE,      // Idle
        ENDMILL,   // Endmill mode (e.g., Ctrl+E pressed)
        LASER      // Laser mode (e.g., Ctrl+L pressed)
    }

    private ChordMode currentMode = ChordMode.NONE;
    private final PauseTransition timeoutTimer;

    // Operation keys for each mode.
    private final Map<KeyCode, String> endmillOperations = new HashMap<>();
    private final Map<KeyCode, String> laserOperations = new HashMap<>();

    // Callback for executing the selected operation.
    private Consumer<String> operationHandler;

    // Callback for updating status display.
    private Consumer<String> statusHandler;

    // Supplier for checking if spindle is enabled.
    private Supplier<Boolean> spindleEnabledSupplier = () -> true;

    // Supplier for checking if laser is enabled.
    private Supplier<Boolean> laserEnabledSupplier = () -> false;

    public KeyChordHandler() {
        // Endmill operations (Ctrl+E then key).
        endmillOperations.put(KeyCode.C, "Contour");
        endmillOperations.put(KeyCode.H, "HelicalContour");
        endmillOperations.put(KeyCode.M, "Chamfer");  // Cha*m*fer (C taken by Contour)
        endmillOperations.put(KeyCode.P, "Pocket");
        endmillOperations.put(KeyCode.F, "Facing");
        endmillOperations.put(KeyCode.N, "Engrave");  // Engrave without E (E is the mode key)
        endmillOperations.put(KeyCode.V, "VCarve");
        endmillOperations.put(KeyCode.D, "Drill");

        // Laser operations (Ctrl+L then key).
        laserOperations.put(KeyCode.C, "LaserContour");
        // E is usable in laser mode because the second key is read only without the shortcut
        // modifier.
        laserOperations.put(KeyCode.E, "LaserEngrave");
        laserOperations.put(KeyCode.F, "LaserFill");

        // Timeout timer.
        timeoutTimer = new PauseTransition(CHORD_TIMEOUT);
        // Expiry goes through cancelChord, so a timed-out chord also clears the status text.
        timeoutTimer.setOnFinished(e -> cancelChord());
    }

    /**
     * Handles a key press event.
     *
     * @return true if a keystroke was consumed (action taken)
     */
    public boolean handleKeyPress(KeyEvent event) {
        // The chord start is tried first, so Shortcut-E during laser mode restarts in endmill mode
        // when the spindle is enabled. When it is disabled, the key falls through and the laser
        // chord stays active.
        return tryStartChord(event) || handleSecondKey(event);
    }

    /** Enter a chord mode on Ctrl+E / Ctrl+L when that accelerator is enabled. */
    private boolean tryStartChord(KeyEvent event) {
        // Shortcut with Shift or Alt never starts a chord, which leaves Shortcut-Shift-E to other
        // handlers.
        if (!event.isShortcutDown() || event.isAltDown() || event.isShiftDown()) {
            return false;
        }
        if (event.getCode() == KeyCode.E && isSpindleEnabled()) {
            startChord(ChordMode.ENDMILL);
        } else if (event.getCode() == KeyCode.L && isLaserEnabled()) {
            startChord(ChordMode.LASER);
        } else {
            return false;
        }
        event.consume();
        return true;
    }

    /** Resolve the second key of an active chord: execute, cancel, or let it fall through. */
    private boolean handleSecondKey(KeyEvent event) {
        // Shortcut and Alt keystrokes pass through without ending the chord, but Shift does not
        // block a match, so Shift-C still selects Contour.
        if (currentMode == ChordMode.NONE || event.isShortcutDown() || event.isAltDown()) {
            return false;
        }
        KeyCode code = event.getCode();
        if (code == KeyCode.ESCAPE) {
            cancelChord();
            event.consume();
            return true;
        }
        String operation = operationFor(code);
        if (operation != null) {
            executeOperation(operation);
            event.consume();
            return true;
        }
        // Any unmapped key ends the chord without being consumed. A lone Shift press also arrives
        // here and cancels the chord.
        cancelChord();  // Invalid key cancels the chord.
        return false;   // Let other handlers process.
    }

    /** The current mode's operation for {@code code}, or null when the key is unmapped. */
    private String operationFor(KeyCode code) {
        return switch (currentMode) {
            case ENDMILL -> endmillOperations.get(code);
            case LASER -> laserOperations.get(code);
            case NONE -> null;
        };
    }

    /** Checks if spindle is enabled. */
    public boolean isSpindleEnabled() {
        // Defaults are spindle on and laser off, so only Shortcut-E starts a chord until a
        // supplier is set. A null supplier or a null Boolean throws here.
        return spindleEnabledSupplier.get();
    }

    /** Checks if laser is enabled. */
    public boolean isLaserEnabled() {
        return laserEnabledSupplier.get();
    }

    /** Starts a chord mode and shows the mode keys in the status bar. */
    private void startChord(ChordMode mode) {
        currentMode = mode;
        // playFromStart restarts the full two-second window, even when a chord is already active.
        timeoutTimer.playFromStart();

        String hint = switch (mode) {
            case ENDMILL -> "Endmill: C=Contour H=Helical M=Chamfer P=Pocket F=Face N=Engrave V=V-Carve D=Drill";
            case LASER -> "Laser: C=Contour E=Engrave F=Fill";
            // startChord is only called with ENDMILL or LASER; this case only makes the switch
            // exhaustive.
            case NONE -> "";
        };

        if (statusHandler != null) {
            statusHandler.accept(hint);
        }

        log.debug("Started chord mode: {}", mode);
    }

    /** Cancels current chord mode. */
    private void cancelChord() {
        currentMode = ChordMode.NONE;
        timeoutTimer.stop();

        if (statusHandler != null) {
            statusHandler.accept("");  // Clear status.
        }

        log.debug("Chord cancelled");
    }

    /** Executes the selected operation and exits the chord. */
    private void executeOperation(String operation) {
        log.info("Executing operation from chord: {}", operation);
        // The chord is cleared before the handler runs, so mode is NONE and the status is blank
        // even if the handler throws. A chord started by the handler is kept.
        cancelChord();

        if (operationHandler != null) {
            operationHandler.accept(operation);
        }
    }

    // ===== Getters/Setters =====

    /** Whether a chord mode is currently active. */
    public boolean isInChordMode() {
        return currentMode != ChordMode.NONE;
    }

    public void setOperationHandler(Consumer<String> operationHandler) {
        this.operationHandler = operationHandler;
    }

    public void setStatusHandler(Consumer<String> statusHandler) {
        this.statusHandler = statusHandler;
    }

    public void setSpindleEnabledSupplier(Supplier<Boolean> spindleEnabledSupplier) {
        this.spindleEnabledSupplier = spindleEnabledSupplier;
    }

    public void setLaserEnabledSupplier(Supplier<Boolean> laserEnabledSupplier) {
        this.laserEnabledSupplier = laserEnabledSupplier;
    }
}
