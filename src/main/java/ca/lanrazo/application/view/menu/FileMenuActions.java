/*
 * Receives AppMenuBar's File menu commands; onOpenRecentFile gets the java.io.File behind the
 * numbered recent entry that was clicked.
 */
package ca.lanrazo.application.view.menu;

public interface FileMenuActions {
    void onNew();
    void onOpen();
    void onSave();
    void onSaveAs();
    void onImportSvg();
    void onImportDxf();
    void onImportGerber();
    void onImportExcellon();
    void onImportStep();
    void onExportGcode();
    void onExportSvg();
    void onExit();
    void onOpenRecentFile(java.io.File file);
    void onClearRecentFiles();
}
