package ca.lanrazo.application.view.wizard;

import java.util.List;

/**
 * Outcome of {@link WizardStep#validate()}: valid, or the messages to show the user.
 */
public record ValidationResult(boolean valid, List<ValidationMessage> errors) {

    /** One problem; field is null when the message is not about a single field. */
    public record ValidationMessage(String field, String message) {
    }

    public ValidationResult {
        errors = List.copyOf(errors);
    }

    public static ValidationResult success() {
        return new ValidationResult(true, List.of());
    }

    public static ValidationResult error(String message) {
        return new ValidationResult(false, List.of(new ValidationMessage(null, message)));
    }

    public static ValidationResult fieldError(String field, String message) {
        return new ValidationResult(false, List.of(new ValidationMessage(field, message)));
    }

    /** The messages, in the order they should be shown. */
    public List<ValidationMessage> getErrors() {
        return errors;
    }
}
