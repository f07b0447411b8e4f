package ca.lanrazo.application.view.toolbar;

/**
 * Callbacks fired by the application's top {@link AppToolBar}.
 * Grouping matches the toolbar layout: file operations, part operations,
 * and machining operations.
 */
public interface ToolBarActions {
    // File operations
    void onNew();

    /**
     * All callbacks run from button action handlers on the JavaFX application thread. Long-running
     * work here blocks the UI.
     */
    void onOpen();

    void onSave();

    // Part operations
    void onAddPart();

    // Machining operations, identified by their operation type name.
    void onCreateOperation(String operationType);

    // Create an operation group.
    void onCreateGroup();

    // Add a dogbone to the selected path(s).
    void onApplyDogbone();
    // Add a transform to the selected part.
    void onApplyTransform();
}
