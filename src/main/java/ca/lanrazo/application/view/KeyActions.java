package ca.lanrazo.application.view;

import javafx.scene.input.KeyCode;

/**
 * Pure classification of the document-level keyboard shortcuts. Maps a keystroke (key +
 * modifiers) to a {@link KeyCommand}, so the binding set is one testable switch.
 */
public final class KeyActions {

    private KeyActions() {
    }

    /** A document-level command reachable from a keystroke. */
    public enum KeyCommand {
        /** Shortcut-Shift-Z — redo. */
        REDO,
        /** Shortcut-Shift-E — export. */
        EXPORT,
        /** Space — zoom to fit. */
        ZOOM_TO_FIT,
        /** Escape. */
        ESCAPE,
        /** Delete / Backspace — delete the selected operation. */
        DELETE_OPERATION,
        /** Shortcut-A — select all. */
        SELECT_ALL,
        /** Shortcut-D — duplicate the selected operation. */
        DUPLICATE_OPERATION,
        /** Alt-Up — move the selected operation up. */
        MOVE_OPERATION_UP,
        /** Alt-Down — move the selected operation down. */
        MOVE_OPERATION_DOWN,
        /** F5 — reset the view. */
        RESET_VIEW
    }

    /**
     * Classifies a keystroke to its {@link KeyCommand}, or {@code null} when unbound. Shortcut-layer
     * combos (key + shortcut + Shift) are checked first; the remaining keys follow, each gating on
     * the modifiers that distinguish it from a plain key.
     *
     * @param code     the key pressed
     * @param shortcut whether the platform shortcut modifier (Meta on macOS, Control elsewhere) is held
     * @param shift    whether Shift is held
     * @param alt      whether Alt/Option is held
     * @return the matching command, or {@code null}
     */
    public static KeyCommand classify(KeyCode code, boolean shortcut, boolean shift, boolean alt) {
        KeyCommand combo = shortcutCombo(code, shortcut, shift);
        // Shortcut combos win, so Shortcut-Shift-Z is REDO. Shortcut-Z without Shift falls through
        // to bareKey and returns null.
        return combo != null ? combo : bareKey(code, shortcut, alt);
    }

    /** The Shift-modified shortcut conjunctions ({@code null} when not a shortcut combo). */
    private static KeyCommand shortcutCombo(KeyCode code, boolean shortcut, boolean shift) {
        // Shift is consulted only in this method.
        if (shortcut && shift && code == KeyCode.Z) return KeyCommand.REDO;
        if (shortcut && shift && code == KeyCode.E) return KeyCommand.EXPORT;
        return null;
    }

    /** The modifier-free (and shortcut-only) bindings ({@code null} when unbound). */
    private static KeyCommand bareKey(KeyCode code, boolean shortcut, boolean alt) {
        return switch (code) {
            // SPACE, ESCAPE, DELETE/BACK_SPACE and F5 ignore every modifier, so Shortcut-Space is
            // still ZOOM_TO_FIT.
            case SPACE -> KeyCommand.ZOOM_TO_FIT;
            case ESCAPE -> KeyCommand.ESCAPE;
            case DELETE, BACK_SPACE -> KeyCommand.DELETE_OPERATION;
            // A and D need the shortcut but ignore Shift and Alt, so Shortcut-Shift-A still
            // selects all.
            case A -> shortcut ? KeyCommand.SELECT_ALL : null;
            case D -> shortcut ? KeyCommand.DUPLICATE_OPERATION : null;
            // Up and Down need Alt; the shortcut and Shift are not consulted.
            case UP -> alt ? KeyCommand.MOVE_OPERATION_UP : null;
            case DOWN -> alt ? KeyCommand.MOVE_OPERATION_DOWN : null;
            case F5 -> KeyCommand.RESET_VIEW;
            default -> null;
        };
    }
}
