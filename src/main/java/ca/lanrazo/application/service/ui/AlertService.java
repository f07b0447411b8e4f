package ca.lanrazo.application.service.ui;

/**
 * Error reporting for controllers that must not depend on JavaFX dialogs directly.
 *
 * <p>Must be called on the JavaFX Application Thread.
 */
public interface AlertService {

    /** Shows a modal error message and waits until it is dismissed. */
    void showError(String title, String message);
}
