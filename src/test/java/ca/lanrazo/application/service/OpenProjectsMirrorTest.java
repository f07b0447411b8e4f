/*
 * Runs a real server with two clients: gui backs the tab manager and the mirror, while other opens
 * and closes projects that the mirror must reflect as tabs. Tab changes arrive through
 * Platform::runLater, so checks run on the FX thread and use waitUntil for events that come later.
 * The added and removed lists record each tab callback in order, so a duplicate tab would show up
 * as a repeated id.
 */
package ca.lanrazo.application.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.application.FxTestThread;
import ca.lanrazo.client.LanraZoClient;
import ca.lanrazo.client.Project;
import ca.lanrazo.server.LanraZoServer;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Projects open on the server appear as tabs, one per project id, and leave when closed there. */
class OpenProjectsMirrorTest {

    @TempDir
    Path dir;

    @Test
    void eachServerProjectGetsOneTab() throws Exception {
        FxTestThread.start();
        // Port 0 lets the server pick a free port, which is read back with server.port().
        try (LanraZoServer server = LanraZoServer.start(0, dir.resolve("library.db"));
                LanraZoClient gui = LanraZoClient.connect(URI.create("http://127.0.0.1:" + server.port()));
                LanraZoClient other = LanraZoClient.connect(URI.create("http://127.0.0.1:" + server.port()))) {
            // Opened before the mirror starts, so it tests the initial listing rather than an
            // event.
            Project early = other.newProject(null, null, null);
            ProjectTabManager tabs = new ProjectTabManager(gui, Platform::runLater, null);
            List<String> added = new ArrayList<>();
            List<String> removed = new ArrayList<>();
            tabs.setOnProjectAdded(ctx -> added.add(ctx.getHandle().project().id()));
            tabs.setOnProjectRemoved(ctx -> removed.add(ctx.getHandle().project().id()));
            OpenProjectsMirror mirror = new OpenProjectsMirror(gui, tabs, Platform::runLater);

            // Projects already open are registered before start returns.
            assertNotNull(FxTestThread.call(() -> {
                // start runs on the FX thread, and the tab must already exist when it returns,
                // with no waiting.
                mirror.start();
                return tabs.find(early.id());
            }));

            Project later = other.newProject(null, null, null);
            FxTestThread.waitUntil("a tab for the project another client opened", () -> tabs.find(later.id()) != null);

            // The window's own project is announced by the server too, but gets no second tab.
            String own = FxTestThread.call(() -> tabs.openNew().getHandle().project().id());
            // The absence of a duplicate can't be awaited directly, so a later project serves as a
            // marker. Once its tab exists, the earlier announcement of own has been handled too.
            Project marker = other.newProject(null, null, null);
            FxTestThread.waitUntil("the events up to the marker are handled", () -> tabs.find(marker.id()) != null);
            assertEquals(List.of(early.id(), later.id(), own, marker.id()), added);

            later.close();
            // Closing on the server removes only that tab, and the other three remain.
            FxTestThread.waitUntil("the tab of the project closed on the server leaves", () -> tabs.find(later.id()) == null);
            assertEquals(List.of(later.id()), removed);
            assertTrue(tabs.hasOpenProjects());
            FxTestThread.run(mirror::close);
        }
    }
}
