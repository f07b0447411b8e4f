package ca.lanrazo.application.window;

import ca.lanrazo.application.controller.MainController;
import ca.lanrazo.application.service.UserPreferences;
import ca.lanrazo.application.view.AppIcon;
import ca.lanrazo.application.view.KeyChordHandler;
import ca.lanrazo.application.view.SceneKeyHandler;

import java.net.URL;

import javafx.scene.Scene;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the primary stage's chrome: the scene/stylesheet, window icon, sizing
 * and user-preference persistence, divider-position capture, and the global
 * keyboard-shortcut chain (key-chord handler ahead of the scene key handler).
 *
 * <p>A focused text input short-circuits both the key-chord handler and the
 * scene key handler.</p>
 */
public final class WindowChrome {

    private static final Logger log = LoggerFactory.getLogger(WindowChrome.class);

    private static final int MIN_WIDTH = 800;
    private static final int MIN_HEIGHT = 600;

    private final Stage stage;
    private final MainController controller;
    private final DrawingCanvasPane canvasPane;
    private final PropertyEditorPane propertyPane;
    private final ProjectTreesPane treesPane;
    private final MainMenuToolBar menuToolBar;

    /** Divider holders so their position can be persisted on close; may be null. */
    private final SplitPane mainSplit;
    private final SplitPane rightSplit;

    public WindowChrome(Stage stage, MainController controller,
                        DrawingCanvasPane canvasPane,
                        PropertyEditorPane propertyPane,
                        ProjectTreesPane treesPane,
                        MainMenuToolBar menuToolBar,
                        SplitPane mainSplit, SplitPane rightSplit) {
        this.stage = stage;
        this.controller = controller;
        this.canvasPane = canvasPane;
        this.propertyPane = propertyPane;
        this.treesPane = treesPane;
        this.menuToolBar = menuToolBar;
        this.mainSplit = mainSplit;
        this.rightSplit = rightSplit;
    }

    /**
     * Builds the scene from the assembled layout root and wires chrome: the
     * stylesheet, window icon, sizing/position/maximized preferences, the
     * global keyboard-shortcut chain, and the close-request handling
     * (delegated to the file lifecycle).
     */
    public void setupStage(BorderPane root) {
        UserPreferences prefs =
                controller.getApplicationContext().getUserPreferences();
        double width = prefs.getWindowWidth();
        double height = prefs.getWindowHeight();

        // The scene takes its initial size from the saved preferences.
        Scene scene = new Scene(root, width, height);
        URL stylesheet = getClass().getResource("/ca/lanrazo/application/styles.css");
        // A missing stylesheet resource is skipped and the scene keeps the default look.
        if (stylesheet != null) {
            scene.getStylesheets().add(stylesheet.toExternalForm());
        }

        stage.setScene(scene);

        Image appIcon = AppIcon.load();
        // A missing icon is skipped and the stage keeps the platform default icon.
        if (appIcon != null) {
            stage.getIcons().add(appIcon);
        }

        stage.setMinWidth(MIN_WIDTH);
        stage.setMinHeight(MIN_HEIGHT);

        // The position is only restored when one was saved; otherwise the platform chooses where
        // the window goes.
        if (prefs.hasWindowPosition()) {
            stage.setX(prefs.getWindowX());
            stage.setY(prefs.getWindowY());
        }
        // Maximizing comes after the size and position are set, which remain the values stored in
        // preferences.
        if (prefs.isWindowMaximized()) {
            stage.setMaximized(true);
        }

        // Chain the key-chord handler ahead of SceneKeyHandler.
        KeyChordHandler keyChordHandler = new KeyChordHandler();
        keyChordHandler.setOperationHandler(
                opType -> controller.operationActions().onCreateOperation(opType));
        keyChordHandler.setStatusHandler(hint -> log.debug("Key chord: {}", hint));
        keyChordHandler.setSpindleEnabledSupplier(menuToolBar::isMachineSpindleEnabled);
        keyChordHandler.setLaserEnabledSupplier(menuToolBar::isMachineLaserEnabled);
        // Prime the capability suppliers with the current machine.
        menuToolBar.updateMachineCapabilities();

        // Built after the capability priming so both handlers exist before the scene's key handler
        // is installed.
        SceneKeyHandler sceneKeyHandler = new SceneKeyHandler(
                controller, canvasPane.canvas(), propertyPane.propertySheet(),
                treesPane.outlineTree(), treesPane.operationsTree(),
                treesPane.treeController());

        scene.setOnKeyPressed(e -> {
            // Focused TextInputControl short-circuits BOTH the KeyChordHandler
            // chain and SceneKeyHandler.
            if (scene.getFocusOwner() instanceof TextInputControl) {
                return;
            }
            // A true result means the chord consumed the key, and the scene handler never sees it.
            if (keyChordHandler.handleKeyPress(e)) {
                return;
            }
            sceneKeyHandler.dispatch(e);
        });

        // Persist the window layout; the file lifecycle may veto the close.
        stage.setOnCloseRequest(e -> {
            // Saved before the file lifecycle is asked, so the layout is written even when the
            // close is vetoed.
            saveWindowState();
            if (!controller.fileActions().onCloseRequest()) {
                e.consume();
            }
        });
    }

    private void saveWindowState() {
        UserPreferences prefs =
                controller.getApplicationContext().getUserPreferences();

        // Only the first divider of each split is persisted. 0.7 and 0.6 are used when a split is
        // absent or has no dividers.
        double mainDiv = (mainSplit != null && !mainSplit.getDividers().isEmpty())
                ? mainSplit.getDividerPositions()[0] : 0.7;
        double rightDiv = (rightSplit != null && !rightSplit.getDividers().isEmpty())
                ? rightSplit.getDividerPositions()[0] : 0.6;

        prefs.saveWindowState(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight(),
                stage.isMaximized(), mainDiv, rightDiv);
    }
}
