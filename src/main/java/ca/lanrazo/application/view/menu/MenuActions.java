package ca.lanrazo.application.view.menu;

/**
 * Callback interface for menu actions.
 * All methods are called on the JavaFX Application Thread.
 */
public interface MenuActions extends AppMenuActions, FileMenuActions, EditMenuActions, ViewMenuActions, MachineMenuActions {
}
