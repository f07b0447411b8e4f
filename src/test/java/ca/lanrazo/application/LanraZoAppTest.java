/*
 * End-to-end tests that run the real GUI against an embedded backend on port 0, with user.home
 * pointed at a new temporary folder for each test. The first test starts through the application
 * class itself; the others build the context, controller and window the same way the program does
 * at start, through openWindow. Every UI call runs on the FX thread through FxTestThread, and the
 * results are awaited by polling conditions that walk the scene graph with nodes(). Cleanup hides
 * every window, shuts down the backend started by openWindow, clears the default machine and only
 * then restores user.home.
 */
package ca.lanrazo.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.api.dto.OperationCreateDto;
import ca.lanrazo.api.dto.PartDto;
import ca.lanrazo.api.dto.PartModifierDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.application.backend.CamBackend;
import ca.lanrazo.application.controller.MainController;
import ca.lanrazo.application.controller.SelectionManager;
import ca.lanrazo.application.service.UserPreferences;
import ca.lanrazo.application.session.ProjectHandle;
import ca.lanrazo.application.view.canvas.DrawingCanvas;
import ca.lanrazo.application.view.property.PropertySheet;
import ca.lanrazo.application.view.tree.ProjectTreeView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Shape;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The GUI launch path (embedded server on port 0): the main window, the first-run wizard and the first project tab. */
class LanraZoAppTest {

    /**
     * JUnit gives each test a new folder, so the library database, the SVG file and anything
     * written under user.home start empty every time.
     */
    @TempDir
    Path home;
    private String savedHome;
    private ApplicationContext context;

    @BeforeEach
    void useTemporaryHome() {
        // Kept so the cleanup can put back the real home after the test.
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // start tolerates a toolkit that is already running, so each test can call it.
        FxTestThread.start();
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Iterates over a copy, because hiding a window changes the live window list.
        FxTestThread.run(() -> List.copyOf(Window.getWindows()).forEach(Window::hide));
        // Null when the test started through the application class rather than through openWindow.
        if (context != null) {
            context.shutdownBackend();
        }
        // The first-run wizard's machine is stored as the default; it is no default of other tests.
        new UserPreferences().setDefaultMachine(null);
        System.setProperty("user.home", savedHome);
    }

    private record Opened(Stage stage, MainController controller, MainWindow window) {}

    /** The backend, controller and window as the program makes them at start, with its first project. */
    private Opened openWindow() throws Exception {
        return openWindow(backend -> {});
    }

    /** As {@link #openWindow()}, with {@code onServer} run against the backend before the window opens. */
    private Opened openWindow(Consumer<CamBackend> onServer) throws Exception {
        // Port 0 lets the system choose a free port, so the embedded server never collides with
        // one already in use.
        CamBackend.configure(LaunchOptions.Mode.EMBEDDED, 0, null);
        context = new ApplicationContext();
        context.startBackend(home.resolve("library.db"));
        // Runs before the window exists, so whatever it creates on the server is already there
        // when the window starts up.
        onServer.accept(context.getCamBackend());
        // The Stage, controller and window are created on the FX thread, where JavaFX requires it.
        Stage stage = FxTestThread.call(Stage::new);
        MainController controller = FxTestThread.call(() -> new MainController(stage, context));
        MainWindow window = FxTestThread.call(() -> new MainWindow(stage, controller));
        FxTestThread.run(() -> {
            window.show();
            controller.openInitialProject();
        });
        // Opening the initial project finishes later than the call returns, so the test waits
        // until a handle exists.
        FxTestThread.waitUntil("a project", () -> controller.getProjectService().currentHandle() != null);
        return new Opened(stage, controller, window);
    }

    @Test
    void startsWindowWithFirstProjectTab() throws Exception {
        // The arguments are parsed as on a real command line and stored in the static options that
        // the app reads in init and start.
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
            // The menu bar is found by its style class.
            assertTrue(FxTestThread.call(() -> stage.getScene().lookup(".menu-bar") instanceof MenuBar));
            // An empty library: the first-run wizard comes up; finishing it creates the machine.
            FxTestThread.waitUntil("the first-run wizard", () -> wizardPane() != null);
            FxTestThread.run(() -> {
                DialogPane wizard = wizardPane();
                // The first text field in the wizard is the machine name, which the name step
                // requires.
                nodes(wizard).filter(TextField.class::isInstance).map(TextField.class::cast).findFirst()
                        .orElseThrow().setText("First Router");
                // Five presses of the button marked NEXT_FORWARD move the wizard from the name
                // page to its end, where the machine is created.
                for (int step = 0; step < 5; step++) {
                    wizard.getButtonTypes().stream().filter(t -> t.getButtonData() == ButtonBar.ButtonData.NEXT_FORWARD)
                            .map(t -> (Button) wizard.lookupButton(t)).findFirst().orElseThrow().fire();
                }
            });
            // Polled, since the notice and the project tab can appear at any point after the
            // wizard closes.
            FxTestThread.waitUntil("the first project tab", () -> {
                // The supporter notice may be up over the wizard; a user closes it first.
                List.copyOf(Window.getWindows()).stream().flatMap(w -> nodes(w.getScene().getRoot()))
                        .filter(n -> n instanceof Button b && "Remind me in 7 days".equals(b.getText()))
                        .forEach(n -> ((Button) n).fire());
                TabPane tabs = (TabPane) stage.getScene().lookup(".project-tabs");
                List<String> titles = tabs.getTabs().stream().map(Tab::getText).toList();
                // A new project's tab title starts with "Untitled".
                return titles.stream().anyMatch(t -> t.startsWith("Untitled"));
            });
            assertTrue(FxTestThread.call(stage::getTitle).startsWith("LanraZo"));
            // A combo box showing the wizard's machine name means the first project runs on the
            // machine that was just created.
            FxTestThread.waitUntil("the first project on the new machine", () -> nodes(stage.getScene().getRoot())
                    .anyMatch(n -> n instanceof ComboBox<?> c && "First Router".equals(c.getValue())));
        } finally {
            // Inside finally so the backend stops even when an assertion fails; this test leaves
            // context null, so the cleanup does not stop it.
            app.stop();
        }
    }

    /** Projects already open on the server get a tab each at start, and the active tab then stays put. */
    @Test
    void serverProjectsAdoptedAtStartLeaveTheActiveTabStill() throws Exception {
        // Two projects exist on the server before the window opens, and the window must adopt them
        // at start.
        Opened opened = openWindow(backend -> {
            backend.client().newProject(null, null, null);
            backend.client().newProject(null, null, null);
        });
        TabPane tabs = FxTestThread.call(() -> (TabPane) opened.stage().getScene().lookup(".project-tabs"));
        // Three tabs: the two server projects plus the "+" tab.
        FxTestThread.waitUntil("two project tabs and +", () -> tabs.getTabs().size() == 3);
        // Gives any late adoption work time to finish before the listener is added.
        Thread.sleep(300);
        // The listener appends on the FX thread while the test thread reads the list.
        List<Object> changes = new CopyOnWriteArrayList<>();
        FxTestThread.run(() -> opened.controller().getProjectTabManager().getActiveProject()
                .addListener((obs, old, now) -> changes.add(now)));
        // Any change recorded in this half second means the active tab moved; the list must stay
        // empty.
        Thread.sleep(500);
        assertEquals(List.of(), changes);
    }

    /** A canvas pick leaves focus on the sheet's Pick button; the shown operation must still follow the change. */
    @Test
    void propertySheetFollowsOperationWhileItsButtonHasFocus() throws Exception {
        Opened opened = openWindow();
        Stage stage = opened.stage();
        MainController controller = opened.controller();
        ProjectHandle handle = FxTestThread.call(controller.getProjectService()::currentHandle);
        // Created through the project API from the test thread, so the window learns about it only
        // through its updates.
        String opId = handle.project().createOperation(new OperationCreateDto(
                "facing", "Facing", null, null, null, List.of(), Map.of(), null)).id();
        FxTestThread.waitUntil("the operation in the tree", () -> handle.operations().stream()
                .anyMatch(op -> op.id().equals(opId)));
        FxTestThread.run(() -> opened.window().selectInTree(handle.operations().stream()
                .filter(op -> op.id().equals(opId)).findFirst().orElseThrow()));
        FxTestThread.waitUntil("the operation form", () -> sheetShows(stage, "Facing"));
        // Focus goes to the first button inside the property sheet, as after a canvas pick.
        FxTestThread.run(() -> nodes(stage.getScene().getRoot()).filter(PropertySheet.class::isInstance)
                .flatMap(LanraZoAppTest::nodes).filter(Button.class::isInstance).findFirst()
                .orElseThrow().requestFocus());
        // Renamed through the API while that button still has focus; the sheet's text field must
        // show the new name anyway.
        handle.project().renameOperation(opId, "Renamed");
        FxTestThread.waitUntil("the renamed operation in the sheet", () -> sheetShows(stage, "Renamed"));
    }

    /** A part picked in the outline selects its paths too; Escape and Delete in the tree still act on the part. */
    @Test
    void outlineTreeKeysActOnTheSelectedPart() throws Exception {
        Opened opened = openWindow();
        Stage stage = opened.stage();
        MainController controller = opened.controller();
        // Waits for the project form, so the window is fully built before the import.
        FxTestThread.waitUntil("the optimization block in the project form", () -> nodes(stage.getScene().getRoot())
                .anyMatch(n -> n instanceof Label l && "Optimization".equals(l.getText())));
        ProjectHandle handle = FxTestThread.call(controller.getProjectService()::currentHandle);
        // The SVG yields one part with two paths, the rectangle and the circle.
        String partId = handle.project().importSvg(twoShapes().toString(), null).part().id();
        FxTestThread.waitUntil("the part in the tree", () -> !handle.parts().isEmpty());
        ProjectTreeView tree = FxTestThread.call(() -> nodes(stage.getScene().getRoot())
                .filter(ProjectTreeView.class::isInstance).map(ProjectTreeView.class::cast).findFirst().orElseThrow());
        SelectionManager selection = FxTestThread.call(controller::getSelectionManager);
        FxTestThread.run(() -> {
            // The tree gets focus, as after a click, before the part is selected through the
            // selection manager.
            tree.requestFocus();
            selection.selectPart(partId);
        });
        // Selecting the part selects both of its paths, hence 2.
        assertEquals(2, FxTestThread.call(() -> selection.getSelectedPathIds().size()));
        assertTrue(FxTestThread.call(() -> tree.getSelectionModel().getSelectedItem().getValue() instanceof PartDto));
        // The key event goes straight to the tree; Escape must clear the whole selection.
        FxTestThread.run(() -> Event.fireEvent(tree, key(KeyCode.ESCAPE)));
        assertTrue(FxTestThread.call(selection::isEmpty));
        FxTestThread.run(() -> {
            selection.selectPart(partId);
            // Delete removes the part on the server, so the test waits for the handle's part list
            // to empty.
            Event.fireEvent(tree, key(KeyCode.DELETE));
        });
        FxTestThread.waitUntil("the part deleted", () -> handle.parts().isEmpty());
    }

    /** Whichever edit changes the parts, the shown part form follows; a path picked in the tree is drawn selected at once, also after a full GC. */
    @Test
    void partFormAndCanvasFollowEdits() throws Exception {
        Opened opened = openWindow();
        Stage stage = opened.stage();
        ProjectHandle handle = FxTestThread.call(opened.controller().getProjectService()::currentHandle);
        String partId = handle.project().importSvg(twoShapes().toString(), null).part().id();
        FxTestThread.waitUntil("the part in the tree", () -> !handle.parts().isEmpty());
        FxTestThread.run(() -> opened.window().selectInTree(handle.parts().getFirst().part()));
        // "(none)" is the label the part form shows while the part has no modifiers.
        FxTestThread.waitUntil("the part form", () -> sheetLabels(stage).anyMatch("(none)"::equals));
        handle.project().pushPartModifier(partId, PartModifierDto.flip("Flip", true, PartModifierDto.Axis.Y, null));
        // The flip is listed under its name and axis, joined by an em dash.
        FxTestThread.waitUntil("the flip in the part form", () -> sheetLabels(stage).anyMatch("Flip \u2014 Y axis"::equals));
        // Index 0 is the flip, the only modifier the part has.
        handle.project().removePartModifier(partId, 0);
        FxTestThread.waitUntil("the flip gone from the part form", () -> sheetLabels(stage).anyMatch("(none)"::equals));

        // Clears the selection and waits until nothing on the canvas has the selection stroke.
        FxTestThread.run(opened.controller().getSelectionManager()::clearSelection);
        FxTestThread.waitUntil("nothing drawn selected", () -> selectedOnCanvas(stage) == 0);
        // A full GC runs before the pick; the selection must still be drawn after it.
        System.gc();
        // The second path of the imported part, which the test calls the circle.
        PathDto circle = handle.parts().getFirst().paths().get(1);
        FxTestThread.run(() -> opened.window().selectInTree(circle));
        // Exactly one shape must carry the selection stroke.
        FxTestThread.waitUntil("the circle drawn selected", () -> selectedOnCanvas(stage) == 1);
    }

    /** Closing the last tab leaves no project on screen: no part in the outline, no project form, nothing drawn. */
    @Test
    void closingTheLastTabClearsTheWindow() throws Exception {
        Opened opened = openWindow();
        Stage stage = opened.stage();
        ProjectHandle handle = FxTestThread.call(opened.controller().getProjectService()::currentHandle);
        handle.project().importSvg(twoShapes().toString(), null);
        // Both paths drawn shows the project is on screen before its tab is closed.
        FxTestThread.waitUntil("the part drawn", () -> pathsOnCanvas(stage) == 2);
        FxTestThread.run(() -> opened.controller().getProjectTabManager().close(
                opened.controller().getProjectTabManager().getActiveProject().get(), true));
        // Three checks: nothing drawn on the canvas, no label in the property sheet and no part
        // anywhere in the outline tree.
        FxTestThread.waitUntil("no project shown", () -> pathsOnCanvas(stage) == 0 && sheetLabels(stage).findAny().isEmpty()
                && nodes(stage.getScene().getRoot()).filter(ProjectTreeView.class::isInstance)
                        .flatMap(tree -> treeValues(((ProjectTreeView) tree).getRoot())).noneMatch(PartDto.class::isInstance));
    }

    /**
     * Depth-first walk that yields an item's value before the values of its children.
     */
    private static Stream<Object> treeValues(TreeItem<Object> item) {
        return Stream.concat(Stream.of(item.getValue()), item.getChildren().stream().flatMap(LanraZoAppTest::treeValues));
    }

    /**
     * Counts JavaFX Path shapes under the canvas; the full name is needed because
     * java.nio.file.Path is imported.
     */
    private static long pathsOnCanvas(Stage stage) {
        return nodes(stage.getScene().getRoot()).filter(DrawingCanvas.class::isInstance).flatMap(LanraZoAppTest::nodes)
                .filter(javafx.scene.shape.Path.class::isInstance).count();
    }

    /**
     * A 30 mm square and a circle of radius 15, both inside a 100 by 60 mm view box, written into
     * the temporary home.
     */
    private Path twoShapes() throws Exception {
        return Files.writeString(home.resolve("two.svg"), """
                <svg xmlns="http://www.w3.org/2000/svg" width="100mm" height="60mm" viewBox="0 0 100 60">
                  <rect x="10" y="10" width="30" height="30"/><circle cx="70" cy="30" r="15"/>
                </svg>""");
    }

    private static Stream<String> sheetLabels(Stage stage) {
        return nodes(stage.getScene().getRoot()).filter(PropertySheet.class::isInstance).flatMap(LanraZoAppTest::nodes)
                .filter(Label.class::isInstance).map(n -> ((Label) n).getText());
    }

    /**
     * A shape counts as selected when its stroke is exactly #ffcc00, the colour these tests expect
     * for the selection.
     */
    private static long selectedOnCanvas(Stage stage) {
        return nodes(stage.getScene().getRoot()).filter(DrawingCanvas.class::isInstance).flatMap(LanraZoAppTest::nodes)
                .filter(n -> n instanceof Shape s && Color.web("#ffcc00").equals(s.getStroke())).count();
    }

    /**
     * The wizard is the showing window whose root is a DialogPane and whose title contains
     * "Initial Setup"; null while none is up.
     */
    private static DialogPane wizardPane() {
        return Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane
                        && w instanceof Stage st && st.getTitle().contains("Initial Setup"))
                .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null);
    }

    private static KeyEvent key(KeyCode code) {
        // A key press with no modifiers and empty character and text.
        return new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false);
    }

    /**
     * True when some text field in the property sheet holds exactly this text.
     */
    private static boolean sheetShows(Stage stage, String text) {
        return nodes(stage.getScene().getRoot()).filter(PropertySheet.class::isInstance).flatMap(LanraZoAppTest::nodes)
                .anyMatch(n -> n instanceof TextField f && text.equals(f.getText()));
    }

    /**
     * Pre-order walk of the scene graph; a node that is not a Parent has no children, and controls
     * add whatever their skins hold as children.
     */
    private static Stream<Node> nodes(Node node) {
        return Stream.concat(Stream.of(node), node instanceof Parent p
                ? p.getChildrenUnmodifiable().stream().flatMap(LanraZoAppTest::nodes) : Stream.empty());
    }
}
