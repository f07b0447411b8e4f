package ca.lanrazo.application.view.visualization;

import java.util.Map;

import javafx.scene.input.KeyCode;

/**
 * Pure, headless classification of the 3D visualization keyboard presets.
 *
 * <p>Maps a {@link KeyCode} (plus a "shortcut" flag that is true when Ctrl or
 * Cmd is held) to a {@link VizCommand}, or {@code null} when the press is not
 * a preset. Keeping this free of any JavaFX node lets the gating rules be
 * unit-tested without rendering the 3D scene.
 *
 * <p>Bindings:
 * <ul>
 *   <li>1 / 2 / 3 / 4 (top row <b>and</b> numpad) &rarr; top / front / right /
 *       isometric standard views</li>
 *   <li>Home &rarr; reset view</li>
 *   <li>Ctrl/Cmd + 0 &rarr; zoom to fit</li>
 *   <li>Ctrl/Cmd + {@code +} / {@code =} — zoom in</li>
 *   <li>Ctrl/Cmd + {@code -} — zoom out</li>
 * </ul>
 *
 * <p>Zoom and fit are shortcut-gated; the view presets are bare keys.
 */
public final class VizKeyAction {

    private VizKeyAction() {
    }

    /** A whole-canvas command a key press can resolve to. */
    public enum VizCommand {
        VIEW_TOP,
        VIEW_FRONT,
        VIEW_RIGHT,
        VIEW_ISOMETRIC,
        RESET_VIEW,
        ZOOM_TO_FIT,
        ZOOM_IN,
        ZOOM_OUT
    }

    /**
     * Keys that resolve whether or not a shortcut modifier is held. PRESETS already holds 9 of the
     * 10 pairs Map.of accepts. A duplicate key in either table fails class initialisation.
     */
    private static final Map<KeyCode, VizCommand> PRESETS = Map.of(
            KeyCode.DIGIT1, VizCommand.VIEW_TOP,
            KeyCode.NUMPAD1, VizCommand.VIEW_TOP,
            KeyCode.DIGIT2, VizCommand.VIEW_FRONT,
            KeyCode.NUMPAD2, VizCommand.VIEW_FRONT,
            KeyCode.DIGIT3, VizCommand.VIEW_RIGHT,
            KeyCode.NUMPAD3, VizCommand.VIEW_RIGHT,
            KeyCode.DIGIT4, VizCommand.VIEW_ISOMETRIC,
            KeyCode.NUMPAD4, VizCommand.VIEW_ISOMETRIC,
            KeyCode.HOME, VizCommand.RESET_VIEW);

    /** Keys that resolve only with Ctrl/Cmd held. */
    private static final Map<KeyCode, VizCommand> SHORTCUT_GATED = Map.of(
            KeyCode.DIGIT0, VizCommand.ZOOM_TO_FIT,
            KeyCode.NUMPAD0, VizCommand.ZOOM_TO_FIT,
            KeyCode.EQUALS, VizCommand.ZOOM_IN,
            KeyCode.PLUS, VizCommand.ZOOM_IN,
            KeyCode.ADD, VizCommand.ZOOM_IN,
            KeyCode.MINUS, VizCommand.ZOOM_OUT,
            KeyCode.SUBTRACT, VizCommand.ZOOM_OUT);

    /**
     * Classifies a key press.
     *
     * @param code     the pressed key
     * @param shortcut {@code true} when Ctrl/Cmd is held
     * @return the command to run, or {@code null} if the press is not a preset
     */
    public static VizCommand classify(KeyCode code, boolean shortcut) {
        // PRESETS is checked before the modifier, so Ctrl+1 still yields VIEW_TOP. Both tables are
        // Map.of maps, so a null code throws NullPointerException here.
        VizCommand preset = PRESETS.get(code);
        if (preset != null) {
            return preset;
        }
        // Without Ctrl/Cmd, zoom and fit keys give null. Unlisted keys give null either way.
        return shortcut ? SHORTCUT_GATED.get(code) : null;
    }
}
