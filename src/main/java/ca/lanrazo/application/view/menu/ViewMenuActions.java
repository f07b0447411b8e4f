/*
 * Receives AppMenuBar's View menu commands; the three show methods get each check item's state
 * after the click.
 */
package ca.lanrazo.application.view.menu;

public interface ViewMenuActions {
    void onZoomIn();
    void onZoomOut();
    void onZoomToFit();
    void onResetView();
    void onToggle3DView();
    void onShowToolpaths(boolean show);
    void onShowRapids(boolean show);
    void onShowCutAreas(boolean show);
    void onRecalculate();
}
