package ca.lanrazo.application.util;

import ca.lanrazo.application.view.AppIcon;

import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Window;

/**
 * Static modal dialogs for controllers and windows that hold only an owner window. All methods
 * block in {@code showAndWait} and must run on the JavaFX Application Thread. A null owner shows
 * the dialog without one.
 */
public final class DialogHelper {

    /** The user's answer to the unsaved-changes prompt. */
    public enum SaveAction { SAVE, DISCARD, CANCEL }

    private DialogHelper() {
    }

    public static void showError(Window owner, String message) {
        alert(owner, Alert.AlertType.ERROR, "Error", null, message).showAndWait();
    }

    /** @param header the header line, or null for none */
    public static void showInfo(Window owner, String title, String header, String content) {
        alert(owner, Alert.AlertType.INFORMATION, title, header, content).showAndWait();
    }

    /** An information dialog that shows the application icon when it is available. */
    public static void showAbout(Window owner, String title, String header, String content) {
        Alert alert = alert(owner, Alert.AlertType.INFORMATION, title, header, content);
        Image icon = AppIcon.load();
        if (icon != null) {
            ImageView view = new ImageView(icon);
            view.setFitWidth(64);
            view.setFitHeight(64);
            view.setPreserveRatio(true);
            alert.setGraphic(view);
        }
        alert.showAndWait();
    }

    /**
     * A two-button confirmation.
     *
     * @return true for the confirm button, false for the cancel button (or Escape), empty when the
     *         dialog was closed without choosing
     */
    public static Optional<Boolean> showConfirmation(Window owner, String title, String message,
                                                     String confirmLabel, String cancelLabel) {
        ButtonType confirm = new ButtonType(confirmLabel, ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType(cancelLabel, ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = alert(owner, Alert.AlertType.CONFIRMATION, title, null, message);
        alert.getButtonTypes().setAll(confirm, cancel);
        // Closing the window also reports the cancel button as the result, so the pressed button
        // is recorded to tell a choice from a dismissal.
        ButtonType[] pressed = new ButtonType[1];
        for (ButtonType button : alert.getButtonTypes()) {
            alert.getDialogPane().lookupButton(button)
                    .addEventFilter(ActionEvent.ACTION, e -> pressed[0] = button);
        }
        alert.showAndWait();
        return pressed[0] == null ? Optional.empty() : Optional.of(pressed[0] == confirm);
    }

    /**
     * A single-line text prompt pre-filled with {@code defaultValue}.
     *
     * @return the text as entered (untrimmed), or null when cancelled
     */
    public static String showTextInputDialog(Window owner, String title, String prompt, String defaultValue) {
        TextInputDialog dialog = new TextInputDialog(defaultValue == null ? "" : defaultValue);
        dialog.initOwner(owner);
        dialog.setTitle(title);
        dialog.setHeaderText(null);
        dialog.setContentText(prompt);
        return dialog.showAndWait().orElse(null);
    }

    /** The prompt shown before the application closes with unsaved changes. */
    public static SaveAction showUnsavedChangesDialog(Window owner) {
        return showUnsavedChangesDialog(owner, "You have unsaved changes",
                "Do you want to save your changes before closing?");
    }

    /** Save / Don't Save / Cancel; closing the dialog counts as Cancel. */
    public static SaveAction showUnsavedChangesDialog(Window owner, String header, String content) {
        ButtonType save = new ButtonType("Save", ButtonBar.ButtonData.YES);
        ButtonType dontSave = new ButtonType("Don't Save", ButtonBar.ButtonData.NO);
        ButtonType cancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = alert(owner, Alert.AlertType.WARNING, "Unsaved Changes", header, content);
        alert.getButtonTypes().setAll(save, dontSave, cancel);
        ButtonType choice = alert.showAndWait().orElse(cancel);
        if (choice == save) {
            return SaveAction.SAVE;
        }
        return choice == dontSave ? SaveAction.DISCARD : SaveAction.CANCEL;
    }

    /** An unshown alert of {@code type} owned by {@code owner}; a null header leaves out the header area. */
    public static Alert alert(Window owner, Alert.AlertType type, String title, String header, String content) {
        Alert alert = new Alert(type);
        alert.initOwner(owner);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        return alert;
    }
}
