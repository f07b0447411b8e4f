/*
 * Lists validation messages in a resizable dialog and asks whether to go ahead with export.
 * showIfNeeded skips the dialog when there are no messages. Otherwise it blocks until the user
 * chooses, and returns true only when "Export Anyway" is pressed.
 */
package ca.lanrazo.application.view.dialog;

import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Dialog showing validation warnings before export.
 */
public class ValidationSummaryDialog extends Dialog<Boolean> {
    
    public ValidationSummaryDialog(Window owner, List<String> issues) {
        setTitle("Validation Warnings");
        initOwner(owner);
        setResizable(true);

        VBox content = new VBox(15);
        content.setPadding(new Insets(15));

        Label headerLabel = new Label("The following issues were found. You may proceed with caution:");
        headerLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #cc6600;");
        content.getChildren().add(headerLabel);

        VBox issueBox = new VBox(8);
        issueBox.setPadding(new Insets(10));
        
        // Each issue gets its own wrapping label. The constructor does not check issues for null;
        // only showIfNeeded does.
        for (String issue : issues) {
            Label msg = new Label(issue);
            msg.setWrapText(true);
            issueBox.getChildren().add(msg);
        }

        ScrollPane scrollPane = new ScrollPane(issueBox);
        scrollPane.setFitToWidth(true);
        // The height is capped at 200 so that a long list scrolls inside the pane instead of
        // stretching the dialog.
        scrollPane.setMaxHeight(200);
        content.getChildren().add(scrollPane);

        getDialogPane().setContent(content);
        getDialogPane().setPrefWidth(500);
        getDialogPane().setPrefHeight(400);

        ButtonType exportAnywayButton = new ButtonType("Export Anyway", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(exportAnywayButton, ButtonType.CANCEL);

        setResultConverter(buttonType -> {
            // Cancel or closing the window maps to false, so the converter never returns null.
            return buttonType == exportAnywayButton;
        });
    }
    
    public static boolean showIfNeeded(Window owner, List<String> issues) {
        if (issues == null || issues.isEmpty()) {
            return true; // No issues, proceed with export
        }
        
        ValidationSummaryDialog dialog = new ValidationSummaryDialog(owner, issues);
        // showAndWait blocks until the dialog closes, and orElse(false) treats a missing result as
        // declining the export.
        return dialog.showAndWait().orElse(false);
    }
}
