/*
 * Drives ProjectTabManager on the FX thread against one embedded backend shared by the class. The
 * first test checks the close-request callback, the forced close, which tab becomes active next,
 * and whether the server project closes with its tab. The second test covers opening a missing
 * file and a manager that has no client.
 */
package ca.lanrazo.application.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.application.FxTestThread;
import ca.lanrazo.application.backend.CamBackend;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Closing a tab: the close-request veto, the forced close, and what follows; a failed open. */
class ProjectTabManagerTest {

    @TempDir
    static Path dir;
    private static CamBackend backend;

    @BeforeAll
    static void start() {
        backend = FxTestThread.embeddedBackend(dir);
    }

    @AfterAll
    static void stop() {
        backend.close();
    }

    @Test
    void closeAsksFirstAndAForcedCloseDoesNot() throws Exception {
        ProjectTabManager tabs = new ProjectTabManager(backend.client(), Platform::runLater, null);
        List<ProjectContext> asked = new ArrayList<>();
        List<ProjectContext> removed = new ArrayList<>();
        List<ProjectContext> activated = new ArrayList<>();
        // A one-element array, so the close-request lambda can read a value the test changes
        // later.
        boolean[] allow = {false};
        tabs.setOnCloseRequested(ctx -> {
            asked.add(ctx);
            // Returning false vetoes the close.
            return allow[0];
        });
        tabs.setOnProjectRemoved(removed::add);
        tabs.setOnActiveProjectChanged(activated::add);
        ProjectContext first = FxTestThread.call(tabs::openNew);
        ProjectContext second = FxTestThread.call(tabs::openNew);
        // Each new tab becomes active as it opens.
        assertEquals(List.of(first, second), activated);

        // Vetoed: the tab and its server project stay.
        assertFalse(FxTestThread.call(() -> tabs.close(second)));
        assertEquals(List.of(second), asked);
        assertEquals(List.of(), removed);
        assertSame(second, tabs.getActiveProject().get());
        assertTrue(openOnServer(second));

        // Forced (as after a save that finished): not asked again; the neighbour becomes active.
        assertTrue(FxTestThread.call(() -> tabs.close(second, true)));
        assertEquals(List.of(second), asked);
        assertEquals(List.of(second), removed);
        assertSame(first, tabs.getActiveProject().get());
        // With second gone, first becomes active again and is reported a second time.
        assertEquals(List.of(first, second, first), activated);
        assertFalse(openOnServer(second));

        allow[0] = true;
        // Now the callback allows the close, so the last tab goes and no project is left active.
        assertTrue(FxTestThread.call(() -> tabs.close(first)));
        assertEquals(List.of(second, first), asked);
        assertNull(tabs.getActiveProject().get());
        assertFalse(tabs.hasOpenProjects());
        assertFalse(openOnServer(first));
    }

    @Test
    void aFileThatCannotBeOpenedThrowsAndOpensNoTab() throws Exception {
        ProjectTabManager tabs = new ProjectTabManager(backend.client(), Platform::runLater, null);
        List<ProjectContext> added = new ArrayList<>();
        tabs.setOnProjectAdded(added::add);
        Path missing = dir.resolve("missing.mcam");
        // The exception comes back through FxTestThread.call, and no tab or added callback may
        // follow it.
        assertThrows(RuntimeException.class, () -> FxTestThread.call(() -> tabs.openPath(missing)));
        assertFalse(tabs.hasOpenProjects());
        assertEquals(List.of(), added);

        // Without a client, openNew returns null and openPath throws IllegalStateException, and
        // neither opens a tab. Both are called off the FX thread.
        ProjectTabManager offline = new ProjectTabManager(null, Platform::runLater, null);
        assertNull(offline.openNew());
        assertThrows(IllegalStateException.class, () -> offline.openPath(missing));
        assertFalse(offline.hasOpenProjects());
    }

    /**
     * True while the server still lists the tab's project id.
     */
    private static boolean openOnServer(ProjectContext ctx) {
        String id = ctx.getHandle().project().id();
        return backend.client().listProjects().stream().map(ProjectDto::id).anyMatch(id::equals);
    }
}
