package ca.lanrazo.application.service.ui;

import java.util.List;
import java.util.Optional;

/**
 * Centralised UI dialog operations shared across presenters.
 *
 * <p>All methods must be called on the JavaFX Application Thread.
 *
 * <p>Methods taking a {@code headerText} parameter accept {@code null} to
 * suppress the header area.
 */
public interface DialogService {

    // ── Text / choice input ───────────────────────────────────────────────

    /**
     * Shows a single-line text input dialog pre-filled with {@code defaultValue}.
     *
     * @return the text entered, or empty if the user cancelled
     */
    Optional<String> showTextInputDialog(String title, String prompt, String headerText, String defaultValue);

    /**
     * Shows a combo-box selection dialog.
     *
     * @param choices       items shown in the combo box
     * @param defaultValue  pre-selected item, or {@code null}
     * @return the selected item, or empty if the user cancelled
     */
    Optional<String> showChoiceDialog(String title, String prompt, String headerText,
                                       List<String> choices, String defaultValue);

    // ── Messages ──────────────────────────────────────────────────────────

    /** Shows a warning alert with a custom title. */
    void showWarning(String title, String headerText, String message);

    /** Shows an error alert with a custom title. */
    void showError(String title, String headerText, String message);

    /** Shows an information alert with a custom title. */
    void showInformation(String title, String headerText, String message);

    /**
     * Shows a list of human-readable validation failure messages in a
     * scrollable dialog, so every outstanding issue is visible at once.
     *
     * @param messages  one line per failure
     * @return {@code true} when the user chose to continue; {@code false} when they cancelled
     */
    boolean showValidationSummary(List<String> messages);

    // ── Confirmation ──────────────────────────────────────────────────────

    /**
     * Shows a Yes/No confirmation dialog.
     *
     * @return {@code true} if the user clicked Yes / OK
     */
    boolean showConfirmation(String title, String headerText, String message);

    /**
     * Shows a confirmation dialog with custom Yes / Cancel button labels.
     *
     * @param yesLabel    label for the affirmative button (e.g. "Save anyway")
     * @param cancelLabel label for the negative button (e.g. "Cancel")
     * @return {@code true} if the user clicked the affirmative button
     */
    boolean showConfirmation(String title, String headerText, String message,
                             String yesLabel, String cancelLabel);

    /**
     * Wizard-cancel verdict produced by {@link #showWizardCancelConfirmation}.
     */
    enum WizardCancelChoice { SAVE_AND_EXIT, DISCARD, CONTINUE }

    /**
     * Shows the confirmation for cancelling a CAM operation wizard.
     *
     * @param headerText header line (may be {@code null})
     * @param message    body text describing what would be dropped if the user
     *                   discards without saving
     * @return the user's choice
     */
    WizardCancelChoice showWizardCancelConfirmation(String title, String headerText,
                                                     String message);
}
