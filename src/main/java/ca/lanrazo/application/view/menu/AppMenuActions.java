package ca.lanrazo.application.view.menu;

/**
 * Callbacks for the LanraZo menu entries, wired to each item's action.
 */
public interface AppMenuActions {
    void onShowInitialSetupWizard();
    void onShowMachineSetupWizard();
    void onShowMaterialTuningWizard();
    void onShowToolsWindow();
    void onShowProjectPresets();
    void onShowPreferences();
    void onShowDocumentation();
    void onAbout();
    void onEnterSupporterCode();
}
