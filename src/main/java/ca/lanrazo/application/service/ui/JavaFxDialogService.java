/*
 * Shows each DialogService request as a JavaFX dialog owned by the window passed to the
 * constructor, and turns the button the user clicks into the return value. Alerts are built by the
 * private alert helper, which hands off to DialogHelper.alert. The text and choice dialogs set
 * their owner, title, header and prompt themselves. When a dialog is dismissed without a choice,
 * each method falls back to a fixed answer, so callers never get null.
 */
package ca.lanrazo.application.service.ui;

import ca.lanrazo.application.util.DialogHelper;
import ca.lanrazo.application.view.dialog.ValidationSummaryDialog;

import java.util.List;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.TextInputDialog;
import javafx.stage.Window;

/**
 * {@link DialogService} backed by JavaFX dialogs owned by the main window. Every dialog is modal
 * and blocks in {@code showAndWait}; a {@code null} header text leaves out the header area.
 */
public class JavaFxDialogService implements DialogService {

    /** May be null, in which case the dialogs have no owner. */
    private final Window owner;

    public JavaFxDialogService(Window owner) {
        this.owner = owner;
    }

    @Override
    public Optional<String> showTextInputDialog(String title, String prompt, String headerText, String defaultValue) {
        // A null default becomes an empty field. The Optional is empty when the user cancels;
        // otherwise it holds the text as typed, untrimmed.
        TextInputDialog dialog = new TextInputDialog(defaultValue == null ? "" : defaultValue);
        dialog.initOwner(owner);
        dialog.setTitle(title);
        dialog.setHeaderText(headerText);
        dialog.setContentText(prompt);
        return dialog.showAndWait();
    }

    @Override
    public Optional<String> showChoiceDialog(String title, String prompt, String headerText,
                                              List<String> choices, String defaultValue) {
        // The Optional is empty on cancel; otherwise it holds the item selected when OK is
        // pressed.
        ChoiceDialog<String> dialog = new ChoiceDialog<>(defaultValue, choices);
        dialog.initOwner(owner);
        dialog.setTitle(title);
        dialog.setHeaderText(headerText);
        dialog.setContentText(prompt);
        return dialog.showAndWait();
    }

    @Override
    public void showWarning(String title, String headerText, String message) {
        alert(Alert.AlertType.WARNING, title, headerText, message).showAndWait();
    }

    @Override
    public void showError(String title, String headerText, String message) {
        alert(Alert.AlertType.ERROR, title, headerText, message).showAndWait();
    }

    @Override
    public void showInformation(String title, String headerText, String message) {
        alert(Alert.AlertType.INFORMATION, title, headerText, message).showAndWait();
    }

    /**
     * Returns {@code true} when the export may go on: there are no messages, or the user chose
     * "Export Anyway". Cancel or closing the dialog gives {@code false}, which
     * FileActionsController reads as aborting the export.
     */
    @Override
    public boolean showValidationSummary(List<String> messages) {
        return ValidationSummaryDialog.showIfNeeded(owner, messages);
    }

    @Override
    public boolean showConfirmation(String title, String headerText, String message) {
        Alert alert = alert(Alert.AlertType.CONFIRMATION, title, headerText, message);
        // An empty result, from closing the window, counts as Cancel, so only an explicit OK gives
        // true.
        return alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK;
    }

    @Override
    public boolean showConfirmation(String title, String headerText, String message,
                                    String yesLabel, String cancelLabel) {
        // These two buttons replace the default OK and Cancel. The result is compared by identity
        // with yes, so the labels can be any text.
        ButtonType yes = new ButtonType(yesLabel, ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType(cancelLabel, ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = alert(Alert.AlertType.CONFIRMATION, title, headerText, message);
        alert.getButtonTypes().setAll(yes, cancel);
        // Closing the dialog falls back to cancel, so it returns false just like the cancel
        // button.
        return alert.showAndWait().orElse(cancel) == yes;
    }

    /** Closing the dialog keeps the wizard open (CONTINUE). */
    @Override
    public WizardCancelChoice showWizardCancelConfirmation(String title, String headerText, String message) {
        ButtonType saveAndExit = new ButtonType("Save & Exit", ButtonBar.ButtonData.YES);
        ButtonType discard = new ButtonType("Discard", ButtonBar.ButtonData.OTHER);
        // CANCEL_CLOSE makes this the button JavaFX reports when the window is closed or Escape is
        // pressed, which is why closing means keep editing.
        ButtonType keepEditing = new ButtonType("Continue", ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = alert(Alert.AlertType.CONFIRMATION, title, headerText, message);
        alert.getButtonTypes().setAll(saveAndExit, discard, keepEditing);
        ButtonType choice = alert.showAndWait().orElse(keepEditing);
        if (choice == saveAndExit) {
            return WizardCancelChoice.SAVE_AND_EXIT;
        }
        // Any button other than Save & Exit or Discard, including the fallback, maps to CONTINUE.
        return choice == discard ? WizardCancelChoice.DISCARD : WizardCancelChoice.CONTINUE;
    }

    /**
     * Every alert here shares this window as owner, so it opens modal over the main window rather
     * than free-standing.
     */
    private Alert alert(Alert.AlertType type, String title, String headerText, String message) {
        return DialogHelper.alert(owner, type, title, headerText, message);
    }
}
