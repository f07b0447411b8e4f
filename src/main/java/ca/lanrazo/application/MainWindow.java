/*
 * Builds the JavaFX main window out of pane composites and then acts as the controller's view by
 * passing each view call on to the pane that owns that part of the screen. The constructor's order
 * matters: the canvas pane comes first because every other pane takes it, the generation callbacks
 * are wired next, the layout is built, and the window chrome gets the split panes. Only then does
 * the window register itself with the controller. After that, the MainView methods route
 * projections, sessions, selection, zoom, undo state and disposal to the panes, and several of
 * them touch more than one pane.
 */
package ca.lanrazo.application;

import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.UndoStateDto;
import ca.lanrazo.application.controller.BackgroundTaskManager;
import ca.lanrazo.application.controller.GenerationController;
import ca.lanrazo.application.controller.MainController;
import ca.lanrazo.application.controller.SelectionManager;
import ca.lanrazo.application.service.UserPreferences;
import ca.lanrazo.application.session.ProjectHandle;
import ca.lanrazo.application.view.MainView;
import ca.lanrazo.application.view.status.StatusBar;
import ca.lanrazo.application.window.DrawingCanvasPane;
import ca.lanrazo.application.window.GenerationBarPane;
import ca.lanrazo.application.window.MainMenuToolBar;
import ca.lanrazo.application.window.ProjectTabsPane;
import ca.lanrazo.application.window.ProjectTreesPane;
import ca.lanrazo.application.window.PropertyEditorPane;
import ca.lanrazo.application.window.WindowChrome;

import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main application window with menu bar, toolbar, canvas, and tabs.
 */
public class MainWindow implements MainView {

  private static final Logger log = LoggerFactory.getLogger(MainWindow.class);

  private final Stage stage;
  private final MainController controller;

  // Main layout
  private final BorderPane root = new BorderPane();

  // Canvas composite.
  private final DrawingCanvasPane canvasPane;

  // Right panel composites.
  private final PropertyEditorPane propertyPane;
  private final ProjectTreesPane treesPane;
  private final GenerationBarPane generationBar;

  // Menu bar and toolbar composite; project tabs.
  private final MainMenuToolBar menuToolBar;
  private final ProjectTabsPane tabsPane;
  /**
   * Not final because it is created inside buildLayout rather than at declaration; setStatus
   * checks it for null so a message sent before the layout exists is only logged.
   */
  private StatusBar statusBar;

  // Divider references handed to WindowChrome.
  private SplitPane mainSplit;
  private SplitPane rightSplit;

  public MainWindow(Stage stage, MainController controller) {
    this.stage = stage;
    this.controller = controller;

    // Construct composites first so WindowChrome can reference them
    // during setupStage below.
    canvasPane = new DrawingCanvasPane(controller, this::onCanvasSelectionChanged, this::onView3DChanged);
    // The property pane is built before the trees pane and the menu/toolbar because both of those
    // take it as a constructor argument.
    propertyPane = new PropertyEditorPane(controller, stage, canvasPane);
    treesPane = new ProjectTreesPane(controller, stage, canvasPane, propertyPane);
    generationBar = new GenerationBarPane(controller, canvasPane);
    menuToolBar = new MainMenuToolBar(controller, stage, canvasPane, propertyPane, treesPane);
    tabsPane = new ProjectTabsPane(controller);

    // Wire GenerationController callbacks so generation updates
    // the canvas layers and stats panel.
    wireGenerationCallbacks();

    // Must run before WindowChrome is created, since it assigns mainSplit and rightSplit; moving
    // it later would pass null dividers to the chrome.
    buildLayout();
    new WindowChrome(
            stage, controller, canvasPane, propertyPane, treesPane, menuToolBar, mainSplit, rightSplit)
        .setupStage(root);
    // Registered last, so every callback the controller makes through MainView reaches panes that
    // are fully built and laid out.
    controller.setView(this);
  }

  private void onCanvasSelectionChanged() {
    propertyPane.showSelectedEntity();
  }

  private void onView3DChanged(boolean selected) {
    menuToolBar.setView3DSelected(selected);
  }

  /**
   * Generation results reach the UI only through these three hooks: completion refreshes the
   * canvas layers and then the stats panel, job state changes update the generate button, and
   * toolpath status is applied to the generation bar.
   */
  private void wireGenerationCallbacks() {
    GenerationController gc = controller.getGenerationController();
    gc.setOnGenerationComplete(
        () -> {
          canvasPane.onGenerationComplete();
          generationBar.refreshStatsPanel();
        });
    gc.setOnJobStateChanged(generationBar::updateGenerateButton);
    gc.setOnToolpathStatus(generationBar::applyToolpathStatus);
  }

  private void buildLayout() {
    // Combined top region (menu + toolbar + tabs).
    VBox topSection = new VBox();
    topSection.getChildren().add(menuToolBar.menuBarNode());
    topSection.getChildren().add(menuToolBar.toolBarNode());
    topSection.getChildren().add(tabsPane.getNode());
    root.setTop(topSection);

    // Main content area with canvas and side panel
    root.setCenter(createMainContent());

    // Status bar
    statusBar = new StatusBar();
    root.setBottom(statusBar);
  }

  private SplitPane createMainContent() {
    // Side panel containing trees, property editor and stats
    VBox rightPanel = createRightPanel();

    // Persisted split divider dragged in a prior session.
    var prefs = controller.getApplicationContext().getUserPreferences();
    // Two items give one divider, whose saved fraction comes from the user preferences.
    mainSplit = new SplitPane(canvasPane.getNode(), rightPanel);
    mainSplit.setDividerPositions(prefs.getMainDivider());
    // Keeps the side panel's width fixed when the window resizes, so any extra or lost width goes
    // to the canvas.
    SplitPane.setResizableWithParent(rightPanel, false);

    return mainSplit;
  }

  private VBox createRightPanel() {
    VBox rightPanel = new VBox();
    // The minimum width stops the divider from being dragged until the trees and editor become
    // unusable; 320 is the starting width.
    rightPanel.setMinWidth(280);
    rightPanel.setPrefWidth(320);

    // Persisted split divider dragged in a prior session.
    var prefs = controller.getApplicationContext().getUserPreferences();

    // Vertical split for outline tree, property editor and stats panel
    rightSplit =
        new SplitPane(
            treesPane.outlineTree(), propertyPane.node(), generationBar.statsPanel());
    rightSplit.setOrientation(Orientation.VERTICAL);
    // Three items give two dividers: the first comes from the preferences, and the second is fixed
    // at 0.85, so the stats panel starts in roughly the bottom 15% of the split's height.
    rightSplit.setDividerPositions(prefs.getRightDivider(), 0.85);
    // Lets the split fill the VBox's spare height, so the button bar below it keeps its natural
    // height.
    VBox.setVgrow(rightSplit, Priority.ALWAYS);

    rightPanel.getChildren().add(rightSplit);
    rightPanel.getChildren().add(generationBar.buttonBar());

    return rightPanel;
  }

  public void show() {
    stage.show();
  }

  @Override
  public void setPartsProjection(ObservableList<ProjectStateDto.PartStateDto> parts) {
    // The same observable list feeds both the tree and the canvas, so part changes show up in both
    // without a separate refresh.
    treesPane.setPartsProjection(parts);
    canvasPane.observeParts(parts);
  }

  @Override
  public void setOperationsProjection(ObservableList<OperationDto> operations) {
    treesPane.setOperationsProjection(operations);
  }

  @Override
  public void setGroupsProjection(
      ObservableList<GroupDto> groups) {
    treesPane.setGroupsProjection(groups);
  }

  @Override
  public void setCanvasSession() {
    // One handle is read from the project service and given to both the canvas and the property
    // pane, so the two work on the same project session.
    ProjectHandle handle = controller.getProjectService().currentHandle();
    canvasPane.setSession(handle);
    propertyPane.onCanvasSessionChanged(handle);
  }

  @Override
  public void setGenerationSession() {
    generationBar.setGenerationSession();
  }

  @Override
  public void bindToProject() {}

  @Override
  public void bindToTaskManager(BackgroundTaskManager taskManager) {
    menuToolBar.installMachineMenuRefresh();
  }

  @Override
  public void refreshTrees() {
    treesPane.refreshTrees();
  }

  @Override
  public void refreshTreeCells() {
    // Unlike refreshTrees, this also redraws the canvas after the tree cells are refreshed.
    treesPane.refreshTreeCells();
    canvasPane.redraw();
  }

  @Override
  public void refreshCanvas() {
    canvasPane.refreshCanvas();
  }

  @Override
  public void selectPart(Object part) {
    treesPane.selectPart(part);
  }

  @Override
  public void selectInTree(Object item) {
    treesPane.selectInTree(item);
  }

  @Override
  public void setStatus(String message) {
    log.debug("Status: {}", message);
    // Stays a no-op on screen until the layout has created the status bar.
    if (statusBar != null) {
      statusBar.setMessage(message);
    }
  }

  @Override
  public void setMachineName(String name) {
    menuToolBar.refreshMachineMenu();
  }

  @Override
  public void zoomIn() {
    canvasPane.zoomIn();
  }

  @Override
  public void zoomOut() {
    canvasPane.zoomOut();
  }

  @Override
  public void zoomToFit() {
    canvasPane.zoomToFit();
  }

  @Override
  public void resetView() {
    canvasPane.resetView();
  }

  @Override
  public void toggle3DView() {
    canvasPane.toggle3DView();
  }

  @Override
  public double getZoom() {
    return canvasPane.getZoom();
  }

  @Override
  public void setZoom(double zoom) {
    canvasPane.setZoom(zoom);
  }
  /** Applies preference changes to the canvas. */
  @Override
  public void onPreferencesChanged(
      UserPreferences preferences) {
    canvasPane.applyPreferences(preferences);
  }

  /** Machine was created/deleted/activated elsewhere; refresh the machine menu. */
  @Override
  public void onMachineChanged() {
    menuToolBar.onMachineChanged();
  }

  @Override
  public void bindToSelectionManager(SelectionManager selectionManager) {
    // The canvas gets the manager twice: once stored and once to rebind its selection-driven
    // refresh; the trees and the toolbar enablement are bound to the same manager.
    canvasPane.setSelectionManager(selectionManager);
    canvasPane.rebindSelectionRefresh(selectionManager);
    treesPane.setSelectionManager(selectionManager);
    menuToolBar.bindToolbarEnablement(selectionManager);
  }

  /** Applies the undo/redo state to menu and toolbar enablement. */
  @Override
  public void applyUndoState(UndoStateDto state) {
    menuToolBar.applyUndoState(state);
  }

  @Override
  public void dispose() {
    // Only the trees and the canvas panes are disposed here; the other composites have no dispose
    // call in this method.
    treesPane.dispose();
    canvasPane.dispose();
    log.debug("MainWindow disposed");
  }
}
