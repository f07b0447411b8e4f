/*
 * Displays one text message in a left-aligned horizontal bar with 8-pixel spacing and only a top
 * border line. setMessage swaps the label's text.
 */
package ca.lanrazo.application.view.status;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public final class StatusBar extends HBox {

    private final Label messageLabel = new Label("");

    public StatusBar() {
        super(8);

        getStyleClass().add("status-bar");
        setPadding(new Insets(4, 10, 4, 10));
        setAlignment(Pos.CENTER_LEFT);

        setStyle("-fx-background-color: -fx-base; -fx-border-color: derive(-fx-base, -15%); -fx-border-width: 1 0 0 0;");
        messageLabel.getStyleClass().add("status-bar-message");

        getChildren().add(messageLabel);
    }

    public void setMessage(String message) {
        // Null becomes an empty string, so the label clears instead of receiving null.
        messageLabel.setText(message == null ? "" : message);
    }
}
