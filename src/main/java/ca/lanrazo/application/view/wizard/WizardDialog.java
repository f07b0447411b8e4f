package ca.lanrazo.application.view.wizard;

import ca.lanrazo.application.service.ui.DialogService;
import ca.lanrazo.application.util.DialogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for multi-step wizard dialogs.
 *
 * Subclasses should:
 * 1. Call super() with wizard type and step list
 * 2. Implement getWizardTitle() for dialog title
 * 3. Use setWizardResult() to set the dialog result before finish()
 *
 * @param <T> The type of object returned when the wizard completes
 */
public abstract class WizardDialog<T> extends Dialog<T> {

    private static final Logger log = LoggerFactory.getLogger(WizardDialog.class);

    private final String wizardType;
    private final List<WizardStep> steps;
    private final WizardNavigation navigation;
    private final WizardContext context;
    private final WizardSessionManager sessionManager;

    protected DialogService dialogService;

    // Current state
    private int currentStepIndex;

    // UI components
    private VBox contentArea;
    private Label stepIndicator;
    private Label stepTitle;
    private Button previousButton;
    private Button nextButton;
    private Button saveExitButton;

    // Result management
    private T result;

    /**
     * Create a wizard dialog.
     *
     * @param wizardType Unique identifier for this wizard type
     * @param steps      Ordered list of wizard steps
     */
    protected WizardDialog(String wizardType, List<WizardStep> steps) {
        this(wizardType, steps, new WizardContext(wizardType));
    }

    /**
     * Create a wizard dialog with existing context (for resuming).
     *
     * @param wizardType Unique identifier for this wizard type
     * @param steps      Ordered list of wizard steps
     * @param existingContext Existing context to resume from
     */
    protected WizardDialog(String wizardType, List<WizardStep> steps, WizardContext existingContext) {
        this.wizardType = wizardType;
        // Copied so the caller's list cannot change step indexes after construction.
        this.steps = new ArrayList<>(steps);
        this.navigation = new WizardNavigation(this.steps);
        this.context = existingContext != null ? existingContext : new WizardContext(wizardType);
        this.currentStepIndex = context.getCurrentStepIndex();
        this.sessionManager = new WizardSessionManager();

        // Must run before showStep, which writes into the labels, buttons and content area built
        // here. It also calls getWizardTitle() while the superclass constructor runs, so that
        // method must not rely on subclass fields.
        initializeDialog();
        // Ensure we start on an applicable step
        int startStep = navigation.findFirstApplicableStep(currentStepIndex, context);
        // If no step is applicable, nothing is shown and currentStepIndex keeps the value stored
        // in the context.
        if (startStep >= 0) {
            currentStepIndex = startStep;
            showStep(currentStepIndex);
        }
    }

    private void initializeDialog() {
        setTitle(getWizardTitle());
        setResizable(true);

        // Build content
        VBox header = createHeader();

        contentArea = new VBox();
        contentArea.setAlignment(Pos.TOP_LEFT);

        // Wrap content area in a scroll pane to allow scrolling with many fields
        ScrollPane scrollPane = new ScrollPane(contentArea);
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setFocusTraversable(false);
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        VBox root = new VBox(10);
        root.setPadding(new Insets(15, 15, 10, 15));
        root.getChildren().addAll(header, new Separator(), scrollPane, new Separator());

        DialogPane dialogPane = getDialogPane();
        dialogPane.setContent(root);
        dialogPane.setPrefWidth(700);
        dialogPane.setPrefHeight(600);
        dialogPane.setMinWidth(600);
        dialogPane.setMinHeight(500);

        // Add buttons
        ButtonType previousType = new ButtonType("Previous", ButtonBar.ButtonData.BACK_PREVIOUS);
        ButtonType saveExitType = new ButtonType("Save & Exit", ButtonBar.ButtonData.LEFT);
        ButtonType nextType = new ButtonType("Next", ButtonBar.ButtonData.NEXT_FORWARD);
        ButtonType cancelType = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);

        dialogPane.getButtonTypes().addAll(previousType, saveExitType, nextType, cancelType);

        // Get button references
        previousButton = (Button) dialogPane.lookupButton(previousType);
        nextButton = (Button) dialogPane.lookupButton(nextType);
        saveExitButton = (Button) dialogPane.lookupButton(saveExitType);
        Button cancelButton = (Button) dialogPane.lookupButton(cancelType);

        // Set up button handlers
        previousButton.addEventFilter(ActionEvent.ACTION, e -> {
            e.consume();
            navigatePrevious();
        });

        nextButton.addEventFilter(ActionEvent.ACTION, e -> {
            e.consume();
            navigateNext();
        });

        saveExitButton.addEventFilter(ActionEvent.ACTION, e -> {
            e.consume();
            saveAndExit();
        });

        cancelButton.addEventFilter(ActionEvent.ACTION, e -> {
            e.consume();
            if (confirmCancel()) {
                setResult(null);
                close();
            }
        });

        // Set result converter
        setResultConverter(buttonType -> result);
    }

    private VBox createHeader() {
        VBox header = new VBox(5);

        stepIndicator = new Label();
        stepIndicator.setStyle("-fx-text-fill: #666666; -fx-font-size: 12px;");

        stepTitle = new Label();
        stepTitle.setStyle("-fx-font-size: 18px; -fx-font-weight: bold;");

        header.getChildren().addAll(stepIndicator, stepTitle);
        return header;
    }

    private void showStep(int index) {
        if (index < 0 || index >= steps.size()) {
            return;
        }

        WizardStep step = steps.get(index);

        // Update header
        int visibleStepNumber = navigation.countApplicableStepsBefore(index, context) + 1;
        int totalVisibleSteps = navigation.countApplicableSteps(context);
        stepIndicator.setText(String.format("Step %d of %d", visibleStepNumber, totalVisibleSteps));
        stepTitle.setText(step.getTitle());

        // Load step data and content
        step.loadData(context);
        Node content = step.getContent();
        contentArea.getChildren().setAll(content);

        // Notify step
        step.onEnter();

        // Update buttons
        previousButton.setDisable(navigation.findPreviousApplicableStep(index - 1, context) < 0);

        // Decided from the context at entry. navigateNext checks again after saveData, so answers
        // on this step can still change whether Next finishes.
        boolean isLast = navigation.findNextApplicableStep(index + 1, context) < 0;
        nextButton.setText(isLast ? "Finish" : "Next");

        // Update context
        context.setCurrentStepIndex(index);
    }

    private void navigateNext() {
        WizardStep current = steps.get(currentStepIndex);
        // onLeave runs before validation, so it is also called when validation fails and the step
        // stays on screen.
        current.onLeave();

        // Validate current step
        ValidationResult validation = current.validate();
        if (!validation.valid()) {
            showValidationErrors(validation);
            return;
        }

        // Save step data
        current.saveData(context);

        // Find next applicable step using navigation helper
        int nextIndex = navigation.findNextApplicableStep(currentStepIndex + 1, context);
        if (nextIndex < 0) {
            // No more applicable steps, finish wizard
            finish();
        } else {
            currentStepIndex = nextIndex;
            showStep(currentStepIndex);
        }
    }

    private void navigatePrevious() {
        WizardStep current = steps.get(currentStepIndex);
        current.onLeave();

        // Save current step data
        current.saveData(context);

        // Find previous applicable step using navigation helper
        int prevIndex = navigation.findPreviousApplicableStep(currentStepIndex - 1, context);
        if (prevIndex >= 0) {
            currentStepIndex = prevIndex;
            showStep(currentStepIndex);
        }
    }

    private void saveAndExit() {
        WizardStep current = steps.get(currentStepIndex);
        // Saved without validation, so a session can hold incomplete step data.
        current.saveData(context);

        try {
            sessionManager.save(context);
            // A null result marks the dialog as not completed.
            result = null;
            close();
        } catch (IOException e) {
            log.error("Failed to save wizard session", e);
            DialogHelper.showError(getOwner(), "Failed to save session: " + e.getMessage());
        }
    }

    /**
     * Mark the wizard as complete. Subclasses should call setWizardResult()
     * before this, then call finish() to clean up the session and close.
     */
    protected void finish() {
        deleteSession();
        close();
    }

    private void deleteSession() {
        try {
            // The session is removed on completion or discard. A failed delete is logged and the
            // dialog still closes.
            sessionManager.delete(context);
        } catch (IOException e) {
            // Non-critical: session file may remain but data is in context
            log.warn("Failed to delete wizard session", e);
        }
    }

    /**
     * Set the result object for this wizard dialog.
     * Subclasses should call this before calling finish().
     *
     * @param result The result object
     */
    protected void setWizardResult(T result) {
        this.result = result;
    }

    private boolean confirmCancel() {
        // Without entered data or a dialog service, Cancel closes at once without asking.
        boolean hasData = !context.getData().isEmpty();
        if (hasData && dialogService != null) {
            DialogService.WizardCancelChoice choice =
                    dialogService.showWizardCancelConfirmation(
                            "Cancel Wizard",
                            "Discard wizard progress?",
                            "You can save your progress and return later, or discard all entered data.");
            return switch (choice) {
                case SAVE_AND_EXIT -> {
                    saveAndExit();
                    // False stops the cancel handler from closing again. If saving fails, the
                    // dialog stays open.
                    yield false; // saveAndExit() handles closing
                }
                case DISCARD -> {
                    deleteSession();
                    yield true;
                }
                // Any other choice keeps the wizard open.
                default -> false;
            };
        }
        return true;
    }

    private void showValidationErrors(ValidationResult validation) {
        StringBuilder message = new StringBuilder();

        for (ValidationResult.ValidationMessage msg : validation.getErrors()) {
            // Messages are separated by newlines, with no trailing newline.
            if (!message.isEmpty()) {
                message.append("\n");
            }
            message.append("- ").append(msg.message());
        }

        if (dialogService != null) {
            dialogService.showWarning("Validation Error", "Please correct the following:", message.toString());
        } else {
            log.warn("Validation errors (no dialog service): {}", message);
        }
    }

    protected abstract String getWizardTitle();

    /**
     * Get the session manager for this wizard.
     */
    protected WizardSessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * Check if there are any incomplete sessions for this wizard type.
     */
    public static boolean hasIncompleteSessions(String wizardType) {
        // Each static call creates its own session manager; no dialog instance is needed.
        WizardSessionManager manager = new WizardSessionManager();
        return manager.hasIncompleteSessions(wizardType);
    }

    /**
     * Get the most recent session for resuming.
     */
    public static WizardContext getMostRecentSession(String wizardType) {
        WizardSessionManager manager = new WizardSessionManager();
        return manager.getMostRecentSession(wizardType);
    }

    /**
     * Get the wizard context for reading accumulated data.
     */
    public WizardContext getContext() {
        return context;
    }

    public void setDialogService(DialogService dialogService) {
        this.dialogService = dialogService;
    }
}
