package ca.lanrazo.application.service.ui;

import ca.lanrazo.application.util.DialogHelper;

import javafx.scene.control.Alert;
import javafx.stage.Window;

/**
 * {@link AlertService} backed by a JavaFX {@link Alert} owned by the main window.
 */
public class JavaFxAlertService implements AlertService {

    /** May be null, in which case the alert has no owner. */
    private final Window owner;

    public JavaFxAlertService(Window owner) {
        this.owner = owner;
    }

    @Override
    public void showError(String title, String message) {
        DialogHelper.alert(owner, Alert.AlertType.ERROR, title, null, message).showAndWait();
    }
}
