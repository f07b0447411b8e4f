/*
 * Drives two dialogs through their own buttons. The preferences test sets a material in a
 * preferences node, presses Reset to Defaults, applies the result as if OK were pressed and checks
 * that the material is cleared. The tool library test replaces the dialog service with a proxy
 * that confirms everything and counts confirmations, deletes the only tool and then checks that
 * Delete and Duplicate do nothing while no tool is selected.
 */
package ca.lanrazo.application.view.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ca.lanrazo.application.FxTestThread;
import ca.lanrazo.application.backend.CamBackend;
import ca.lanrazo.application.controller.library.ToolKind;
import ca.lanrazo.application.controller.library.ToolLibraryController;
import ca.lanrazo.application.service.MachineService;
import ca.lanrazo.application.service.ToolService;
import ca.lanrazo.application.service.UserPreferences;
import ca.lanrazo.application.service.ui.DialogService;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TreeView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Preferences and Tool Library dialogs as a user presses their buttons. */
class DialogsTest {

    @TempDir
    Path dir;

    @Test
    void resetToDefaultsThenOkClearsTheMaterial() throws Exception {
        FxTestThread.start();
        // A fixed node under the user root, removed in the finally block so no stored value
        // outlives the test.
        Preferences node = Preferences.userRoot().node("lanrazo-dialogs-test");
        try {
            UserPreferences preferences = new UserPreferences(node);
            // Set to a non-empty value so the reset has something to clear.
            preferences.setDefaultMaterial("Oak");
            FxTestThread.run(() -> {
                PreferencesDialog dialog = new PreferencesDialog(null, preferences, new MachineService(null));
                button(dialog, "Reset to Defaults").fire();
                // Calling the result converter with OK applies the dialog's values as pressing OK
                // would.
                dialog.getResultConverter().call(ButtonType.OK);
            });
            // After the reset the stored material is the empty string.
            assertEquals("", preferences.getDefaultMaterial());
        } finally {
            node.removeNode();
        }
    }

    @Test
    void afterDeletingAToolDeleteAndDuplicateDoNothing() throws Exception {
        AtomicInteger confirmations = new AtomicInteger();
        // A proxy stands in for the dialog service: confirmations always return true and are
        // counted, choice dialogs return empty, and every other method returns null.
        DialogService dialogs = (DialogService) Proxy.newProxyInstance(DialogService.class.getClassLoader(),
                new Class<?>[] {DialogService.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "showConfirmation" -> confirmations.incrementAndGet() > 0;
                    case "showChoiceDialog" -> Optional.empty();
                    default -> null;
                });
        // The backend is closed when the try block ends.
        try (CamBackend backend = FxTestThread.embeddedBackend(dir)) {
            ToolService tools = new ToolService(backend.library());
            // Work runs on the calling thread and results come back through Platform::runLater.
            ToolLibraryController controller = new ToolLibraryController(tools, Runnable::run, Platform::runLater);
            controller.createTool(ToolKind.FLAT_ENDMILL, created -> { });
            // The tool is created through the controller, so the test waits until the library
            // lists it.
            FxTestThread.waitUntil("the tool", () -> tools.listTools().size() == 1);
            ToolLibraryDialog dialog = FxTestThread.call(() -> new ToolLibraryDialog(null, controller, dialogs));
            FxTestThread.run(() -> {
                dialog.show();
                @SuppressWarnings("unchecked")
                TreeView<Object> tree = (TreeView<Object>) dialog.getDialogPane().lookup(".tree-view");
                // Selects the first child of the root's first child, the only tool in the tree.
                tree.getSelectionModel().select(tree.getRoot().getChildren().getFirst().getChildren().getFirst());
                button(dialog, "Delete").fire();
            });
            // The deletion goes through the controller, so the test waits for the library to be
            // empty.
            FxTestThread.waitUntil("the tool deleted", () -> tools.listTools().isEmpty());
            FxTestThread.run(() -> {
                // With the deleted tool no longer selected, neither button should ask for
                // confirmation or create a tool.
                button(dialog, "Delete").fire();
                button(dialog, "Duplicate").fire();
            });
            FxTestThread.run(dialog::close);
            // One confirmation, from the first Delete only.
            assertEquals(1, confirmations.get());
            // Duplicate created no tool.
            assertEquals(0, tools.listTools().size());
        }
    }

    /**
     * Searches the dialog pane's .button nodes for one with the exact text, and fails the test
     * with an AssertionError when none matches.
     */
    private static Button button(Dialog<?> dialog, String text) {
        for (Node n : dialog.getDialogPane().lookupAll(".button")) {
            if (n instanceof Button b && text.equals(b.getText())) return b;
        }
        throw new AssertionError("no button " + text);
    }
}
