/*
 * Receives the Edit menu's Undo and Redo clicks from AppMenuBar.
 */
package ca.lanrazo.application.view.menu;

public interface EditMenuActions {
    void onUndo();
    void onRedo();
}
