/*
 * Builds the application menu as an HBox that holds two MenuBars. The left bar carries File, Edit,
 * View and LanraZo, and the right bar carries a Machine menu pushed right by a growing spacer.
 * Every item forwards its action to the single MenuActions callback given to the constructor. The
 * owner places the result via getNode and keeps the changing parts current through
 * rebuildMachineMenu, setRecentFiles, applyUndoState and setView3DSelected. The Machine menu has
 * no items until rebuildMachineMenu is first called.
 */
package ca.lanrazo.application.view.menu;

import ca.lanrazo.api.dto.UndoStateDto;
import ca.lanrazo.api.dto.library.MachineDto;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * The main application menu system.
 * Contains menus for File, Edit, View, and LanraZo, plus a right-aligned Machine menu.
 */
public final class AppMenuBar {

    /**
     * The one callback that receives every menu action, including those of the dynamically built
     * machine and recent-file items.
     */
    private final MenuActions actions;
    private final HBox container;
    /**
     * Initialized at declaration so the constructor can add it to the right bar; its items come
     * only from rebuildMachineMenu.
     */
    private final Menu machineMenu = new Menu("Machine");
    /**
     * Must exist before the constructor runs createFileMenu, which fills it and adds it to the
     * File menu.
     */
    private final Menu recentFilesMenu = new Menu("Open _Recent");
    /**
     * Assigned inside createEditMenu and null before then, which is why applyUndoState checks for
     * null.
     */
    private MenuItem undoMenuItem;
    private MenuItem redoMenuItem;
    /**
     * Assigned inside createViewMenu; setView3DSelected checks it for null before use.
     */
    private CheckMenuItem view3DMenuItem;

    public AppMenuBar(MenuActions actions) {
        this.actions = actions;

        MenuBar menuBar = new MenuBar();
        // The menus appear left to right in this order.
        menuBar.getMenus().addAll(
            createFileMenu(),
            createEditMenu(),
            createViewMenu(),
            createLanraZoMenu()
        );

        // Create a separate MenuBar for the right-aligned Machine menu
        MenuBar rightMenuBar = new MenuBar();
        rightMenuBar.getMenus().add(machineMenu);

        // Spacer to push machine menu to the right
        Region menuSpacer = new Region();
        // Only the spacer grows, so all spare width lands between the two bars and the Machine
        // menu stays flush right.
        HBox.setHgrow(menuSpacer, Priority.ALWAYS);

        container = new HBox(menuBar, menuSpacer, rightMenuBar);
        container.setStyle("-fx-background-color: -fx-base;");
        
        // Called after the menus are built, so the undo and redo items exist; a null state leaves
        // both disabled with plain labels.
        applyUndoState(null);
    }

    public Node getNode() {
        return container;
    }

    // -----------------------------------------------------------------------
    // FILE MENU
    // -----------------------------------------------------------------------

    private Menu createFileMenu() {
        Menu file = new Menu("_File");
        // With mnemonic parsing on, an underscore marks the letter that opens the menu or item
        // from the keyboard.
        file.setMnemonicParsing(true);

        MenuItem newProj = new MenuItem("_New Project");
        // SHORTCUT_DOWN resolves to the platform's usual shortcut modifier, such as Ctrl or Cmd.
        newProj.setAccelerator(new KeyCodeCombination(KeyCode.N, KeyCombination.SHORTCUT_DOWN));
        newProj.setOnAction(e -> actions.onNew());

        MenuItem open = new MenuItem("_Open...");
        open.setAccelerator(new KeyCodeCombination(KeyCode.O, KeyCombination.SHORTCUT_DOWN));
        open.setOnAction(e -> actions.onOpen());

        MenuItem save = new MenuItem("_Save");
        save.setAccelerator(new KeyCodeCombination(KeyCode.S, KeyCombination.SHORTCUT_DOWN));
        save.setOnAction(e -> actions.onSave());

        MenuItem saveAs = new MenuItem("Save _As...");
        // Adding Shift keeps Save As on the same S key while staying distinct from Save.
        saveAs.setAccelerator(new KeyCodeCombination(KeyCode.S, KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN));
        saveAs.setOnAction(e -> actions.onSaveAs());

        MenuItem importSvg = new MenuItem("Import S_VG...");
        importSvg.setOnAction(e -> actions.onImportSvg());

        MenuItem importDxf = new MenuItem("Import _DXF...");
        importDxf.setOnAction(e -> actions.onImportDxf());

        MenuItem importStep = new MenuItem("Import STE_P...");
        importStep.setOnAction(e -> actions.onImportStep());

        MenuItem importGerber = new MenuItem("Import Gerber...");
        importGerber.setOnAction(e -> actions.onImportGerber());

        MenuItem importExcellon = new MenuItem("Import Excellon...");
        importExcellon.setOnAction(e -> actions.onImportExcellon());

        MenuItem export = new MenuItem("Export _G-code...");
        export.setOnAction(e -> actions.onExportGcode());

        MenuItem exportSvg = new MenuItem("Export SVG...");
        exportSvg.setOnAction(e -> actions.onExportSvg());

        MenuItem exit = new MenuItem("E_xit");
        exit.setOnAction(e -> actions.onExit());

        // Puts the "(No recent files)" placeholder in place until the owner supplies a real list;
        // like every call, it applies through runLater.
        setRecentFiles(List.of());

        file.getItems().addAll(
            newProj, open, recentFilesMenu, new SeparatorMenuItem(), 
            save, saveAs, new SeparatorMenuItem(),
            importSvg, importDxf, importStep, importGerber, importExcellon,
            new SeparatorMenuItem(),
            export, exportSvg, new SeparatorMenuItem(),
            exit
        );
        return file;
    }

    // -----------------------------------------------------------------------
    // EDIT MENU
    // -----------------------------------------------------------------------

    private Menu createEditMenu() {
        Menu edit = new Menu("_Edit");
        edit.setMnemonicParsing(true);

        undoMenuItem = new MenuItem("_Undo");
        undoMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.Z, KeyCombination.SHORTCUT_DOWN));
        undoMenuItem.setOnAction(e -> actions.onUndo());

        redoMenuItem = new MenuItem("_Redo");
        // Redo uses Shortcut+Y.
        redoMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.Y, KeyCombination.SHORTCUT_DOWN));
        redoMenuItem.setOnAction(e -> actions.onRedo());

        edit.getItems().addAll(undoMenuItem, redoMenuItem);
        return edit;
    }

    // -----------------------------------------------------------------------
    // VIEW MENU
    // -----------------------------------------------------------------------

    private Menu createViewMenu() {
        Menu view = new Menu("_View");
        view.setMnemonicParsing(true);

        // Zoom controls
        MenuItem zoomIn = new MenuItem("Zoom _In");
        // Zoom in is bound to Shortcut with the EQUALS key, not PLUS.
        zoomIn.setAccelerator(new KeyCodeCombination(KeyCode.EQUALS, KeyCombination.SHORTCUT_DOWN));
        zoomIn.setOnAction(e -> actions.onZoomIn());

        MenuItem zoomOut = new MenuItem("Zoom _Out");
        zoomOut.setAccelerator(new KeyCodeCombination(KeyCode.MINUS, KeyCombination.SHORTCUT_DOWN));
        zoomOut.setOnAction(e -> actions.onZoomOut());

        MenuItem zoomFit = new MenuItem("Zoom to _Fit");
        zoomFit.setAccelerator(new KeyCodeCombination(KeyCode.DIGIT0, KeyCombination.SHORTCUT_DOWN));
        zoomFit.setOnAction(e -> actions.onZoomToFit());

        MenuItem resetView = new MenuItem("Reset View");
        resetView.setOnAction(e -> actions.onResetView());

        // Visibility toggles
        CheckMenuItem toolpaths = new CheckMenuItem("Show _Toolpaths");
        // The three visibility toggles start checked, and each handler passes on the state after
        // the click has flipped it.
        toolpaths.setSelected(true);
        toolpaths.setOnAction(e -> actions.onShowToolpaths(toolpaths.isSelected()));

        CheckMenuItem rapids = new CheckMenuItem("Show _Rapids");
        rapids.setSelected(true);
        rapids.setOnAction(e -> actions.onShowRapids(rapids.isSelected()));

        CheckMenuItem cutAreas = new CheckMenuItem("Show _Cut Areas");
        cutAreas.setSelected(true);
        cutAreas.setOnAction(e -> actions.onShowCutAreas(cutAreas.isSelected()));

        // Tool
        MenuItem recalculate = new MenuItem("_Recalculate Toolpaths");
        recalculate.setOnAction(e -> actions.onRecalculate());

        view.getItems().addAll(
            zoomIn, zoomOut, zoomFit, 
            new SeparatorMenuItem(),
            resetView
        );
        
        view3DMenuItem = new CheckMenuItem("_3D View");
        view3DMenuItem.setOnAction(e -> actions.onToggle3DView());

        view.getItems().addAll(
            new SeparatorMenuItem(),
            toolpaths, rapids, cutAreas,
            new SeparatorMenuItem(),
            recalculate
        );

        return view;
    }

    // -----------------------------------------------------------------------
    // LANRAZO MENU (Wizards, Tools, Preferences, About)
    // -----------------------------------------------------------------------

    private Menu createLanraZoMenu() {
        Menu menu = new Menu("_LanraZo");
        menu.setMnemonicParsing(true);

        // Setup Wizards submenu
        Menu wizards = new Menu("Setup _Wizards");
        MenuItem initialSetup = new MenuItem("_Initial Setup...");
        initialSetup.setOnAction(e -> actions.onShowInitialSetupWizard());

        MenuItem machineWizard = new MenuItem("_Machine Setup...");
        machineWizard.setOnAction(e -> actions.onShowMachineSetupWizard());

        MenuItem materialTuning = new MenuItem("_Material Tuning (Laser)...");
        materialTuning.setOnAction(e -> actions.onShowMaterialTuningWizard());

        wizards.getItems().addAll(
            initialSetup,
            new SeparatorMenuItem(),
            machineWizard,
            materialTuning
        );

        MenuItem tools = new MenuItem("_Tool Library...");
        tools.setOnAction(e -> actions.onShowToolsWindow());

        MenuItem presets = new MenuItem("_Project Presets...");
        presets.setOnAction(e -> actions.onShowProjectPresets());

        MenuItem prefs = new MenuItem("Pre_ferences...");
        prefs.setOnAction(e -> actions.onShowPreferences());

        MenuItem docs = new MenuItem("_Documentation...");
        docs.setOnAction(e -> actions.onShowDocumentation());

        MenuItem about = new MenuItem("_About LanraZo...");
        about.setOnAction(e -> actions.onAbout());

        MenuItem enterCode = new MenuItem("Enter _Supporter Code...");
        enterCode.setOnAction(e -> actions.onEnterSupporterCode());

        menu.getItems().addAll(
            wizards,
            new SeparatorMenuItem(),
            tools,
            presets,
            new SeparatorMenuItem(),
            prefs,
            new SeparatorMenuItem(),
            docs,
            about,
            new SeparatorMenuItem(),
            enterCode
        );
        return menu;
    }

    // -----------------------------------------------------------------------
    // MACHINE MENU (Dynamic)
    // -----------------------------------------------------------------------

    public void rebuildMachineMenu(List<MachineDto> machines, MachineDto active) {
        // Clearing first makes each call replace the machine items rather than append to them.
        machineMenu.getItems().clear();

        // A new ToggleGroup per rebuild ensures at most one machine radio item is selected at a
        // time.
        ToggleGroup group = new ToggleGroup();
        for (MachineDto m : machines) {
            RadioMenuItem item = new RadioMenuItem(m.name());
            item.setToggleGroup(group);
            // The active machine is matched by id, not by object identity, so an equal DTO from a
            // fresh load still shows as selected.
            item.setSelected(active != null && active.id().equals(m.id()));
            // Each lambda captures its own m, so a click reports the machine for that item.
            item.setOnAction(e -> actions.onSelectMachine(m));
            machineMenu.getItems().add(item);
        }

        // The separator is added only when at least one machine is listed; with an empty list the
        // menu holds just "Manage Machines...".
        if (!machineMenu.getItems().isEmpty()) {
            machineMenu.getItems().add(new SeparatorMenuItem());
        }

        MenuItem manage = new MenuItem("Manage Machines...");
        manage.setOnAction(e -> actions.onShowMachineWindow());
        machineMenu.getItems().add(manage);
        
        // The menu title names the active machine, for example "Machine: Router", and reverts to
        // "Machine" when there is no active machine or it has no name.
        machineMenu.setText(active != null && active.name() != null 
            ? "Machine: " + active.name()
            : "Machine");
    }

    public void setRecentFiles(List<java.io.File> recentFiles) {
        // The rebuild is deferred onto the JavaFX thread, so the list is read later and must not
        // be changed by the caller before it runs; a null list would fail inside the deferred
        // task.
        javafx.application.Platform.runLater(() -> {
            List<MenuItem> newItems = new java.util.ArrayList<>();
            
            // An empty list yields a single disabled placeholder, so the submenu is never empty.
            if (recentFiles.isEmpty()) {
                MenuItem emptyItem = new MenuItem("(No recent files)");
                emptyItem.setDisable(true);
                newItems.add(emptyItem);
            } else {
                for (int i = 0; i < recentFiles.size(); i++) {
                    java.io.File file = recentFiles.get(i);
                    // Entries are numbered from 1 and show only the file name. For example, the
                    // third file gives "3. part.svg".
                    MenuItem item = new MenuItem((i + 1) + ". " + file.getName());
                    item.setOnAction(e -> actions.onOpenRecentFile(file));
                    newItems.add(item);
                }
                
                newItems.add(new SeparatorMenuItem());
                
                MenuItem clearItem = new MenuItem("Clear Recent Files");
                clearItem.setOnAction(e -> actions.onClearRecentFiles());
                newItems.add(clearItem);
            }
            
            // setAll swaps the whole item list in one change.
            recentFilesMenu.getItems().setAll(newItems);
        });
    }

    public void applyUndoState(UndoStateDto state) {
        // A null state counts as nothing to undo or redo.
        boolean canUndo = state != null && state.canUndo();
        boolean canRedo = state != null && state.canRedo();
        
        // The null checks allow this method to be called before createEditMenu has assigned the
        // items.
        if (undoMenuItem != null) {
            undoMenuItem.setDisable(!canUndo);
            // The description is appended after the mnemonic text, so a description "Move" gives
            // "_Undo Move"; without one, the label resets to "_Undo".
            undoMenuItem.setText(canUndo && state.nextUndoDescription() != null 
                ? "_Undo " + state.nextUndoDescription() 
                : "_Undo");
        }
        
        if (redoMenuItem != null) {
            redoMenuItem.setDisable(!canRedo);
            redoMenuItem.setText(canRedo && state.nextRedoDescription() != null 
                ? "_Redo " + state.nextRedoDescription() 
                : "_Redo");
        }
    }
    
    public void setView3DSelected(boolean selected) {
        if (view3DMenuItem != null) {
            // Changing the check mark here does not fire the item's onAction, so onToggle3DView is
            // not called back.
            view3DMenuItem.setSelected(selected);
        }
    }
}
