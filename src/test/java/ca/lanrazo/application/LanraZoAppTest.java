package ca.lanrazo.application;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.application.backend.CamBackend;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.MenuBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The GUI launch path (embedded server on port 0): the main window with its first project tab. */
class LanraZoAppTest {

    @TempDir
    Path home;

    @Test
    void startsWindowWithFirstProjectTab() throws Exception {
        String savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        FxTestThread.start();
        LanraZoApp.options = LaunchOptions.parse(
                new String[] {"--port", "0", "--library-db", home.resolve("library.db").toString()});
        CamBackend.configure(LanraZoApp.options.mode(), LanraZoApp.options.port(), LanraZoApp.options.serverUrl());
        LanraZoApp app = new LanraZoApp();
        try {
            app.init();
            Stage stage = FxTestThread.call(() -> {
                Stage s = new Stage();
                app.start(s);
                return s;
            });
            assertTrue(FxTestThread.call(stage::isShowing));
            assertTrue(FxTestThread.call(() -> stage.getScene().lookup(".menu-bar") instanceof MenuBar));
            FxTestThread.waitUntil("the first project tab", () -> {
                TabPane tabs = (TabPane) stage.getScene().lookup(".project-tabs");
                List<String> titles = tabs.getTabs().stream().map(Tab::getText).toList();
                return titles.stream().anyMatch(t -> t.startsWith("Untitled"));
            });
            assertTrue(FxTestThread.call(stage::getTitle).startsWith("LanraZo"));
        } finally {
            FxTestThread.run(() -> List.copyOf(Window.getWindows()).forEach(Window::hide));
            app.stop();
            System.setProperty("user.home", savedHome);
        }
    }
}
