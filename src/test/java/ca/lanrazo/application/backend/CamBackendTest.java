/*
 * Drives the tool library through the backend that ApplicationContext starts. It checks that
 * changes made through ToolService reach a second HTTP client and the library file on disk, and
 * that client mode with no server running leaves no backend behind. CamBackend.configure sets the
 * launch settings that startBackend then uses, so each test calls configure before startBackend.
 * After each test, stop shuts the backend down and resets the settings to embedded mode on the
 * default port, so a mode chosen in one test does not carry over into the next.
 */
package ca.lanrazo.application.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.api.dto.library.LibraryStateDto;
import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;
import ca.lanrazo.api.dto.library.ToolPresetWriteDto;
import ca.lanrazo.api.dto.library.ToolWriteDto;
import ca.lanrazo.application.ApplicationContext;
import ca.lanrazo.application.LaunchOptions;
import ca.lanrazo.application.service.ToolService;
import ca.lanrazo.client.LanraZoClient;
import ca.lanrazo.client.LibraryListener;
import ca.lanrazo.client.error.LanraZoException;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tool library over the backend the launcher starts: ApplicationContext -> CamBackend -> HTTP -> server. */
class CamBackendTest {

    @TempDir
    Path dir;
    private final ApplicationContext ctx = new ApplicationContext();

    @AfterEach
    void stop() {
        ctx.shutdownBackend();
        CamBackend.configure(LaunchOptions.Mode.EMBEDDED, LaunchOptions.DEFAULT_PORT, null);
    }

    @Test
    void toolsAndPresetsReachEveryClientAndTheLibraryFile() throws Exception {
        // Binding port 0 and reading the port back gives a port that was free a moment ago. The
        // embedded server and the second client both use this number.
        int port = freePort();
        CamBackend.configure(LaunchOptions.Mode.EMBEDDED, port, null);
        // The test never creates the lib folder, yet the later Files.readString finds the library
        // file there once the backend has written it.
        Path db = dir.resolve("lib").resolve("library.db");
        ctx.startBackend(db);
        assertNotNull(ctx.getCamBackend());
        assertTrue(ctx.getCamBackend().isEmbedded());

        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        ToolService tools = new ToolService(ctx.getLibrary());
        // All three callbacks feed one queue, so the test can check the order in which change
        // notifications arrive, not just that they arrive.
        tools.setOnToolsChanged(() -> seen.add("tools"));
        tools.setOnPresetsChanged(() -> seen.add("presets"));
        tools.setOnMaterialsChanged(() -> seen.add("materials"));
        // This is a second client that connects over HTTP on its own. Its listener shows that
        // change events reach clients other than the one that made the change.
        try (LanraZoClient other = LanraZoClient.connect(URI.create("http://127.0.0.1:" + port))) {
            BlockingQueue<List<ToolDto>> otherSeen = new LinkedBlockingQueue<>();
            other.library().addListener(new LibraryListener() {
                @Override
                public void onToolsChanged(List<ToolDto> list) {
                    otherSeen.add(list);
                }
            });

            ToolDto tool = tools.createTool(new ToolWriteDto("6 mm flat", "flat_endmill", 6.0, 20.0, 6.0, 2, null,
                    null, 1, false, null, null));
            ToolPresetDto preset = tools.createPreset(new ToolPresetWriteDto("Oak roughing", tool.id(), "Oak", 1200.0,
                    300.0, 18000, 1.5, 0.4, null, null, null, "climb", null, null, null, "off", null, null, null, null));

            // Creating the tool fires "tools". Creating a preset with the new material "Oak" then
            // fires "presets" and "materials", in that order. next waits at most 5 seconds for
            // each event, so a missing event shows up as null instead of hanging the test.
            assertEquals(List.of("tools", "presets", "materials"), List.of(next(seen), next(seen), next(seen)));
            assertEquals(List.of(tool), otherSeen.poll(5, TimeUnit.SECONDS));
            LibraryStateDto state = ctx.getLibrary().state();
            assertEquals(List.of(tool), state.tools());
            assertEquals(List.of(preset), state.toolPresetsForTool(tool.id()));
            assertEquals(List.of("Oak"), tools.materialNames());
            // Both clients see an equal library state, and the preset name has reached the file on
            // disk.
            assertEquals(state, other.library().state());
            assertTrue(Files.readString(db).contains("Oak roughing"));

            // Deleting with false fails in two ways: for an unknown id, and for a tool that a
            // preset still uses, where the message gives the preset count. Deleting with true
            // removes the tool and its preset, so the other client then sees all four lists empty.
            LanraZoException unknown = assertThrows(LanraZoException.class, () -> tools.deleteTool("missing", false));
            assertEquals("No tool with id missing", unknown.getMessage());
            LanraZoException inUse = assertThrows(LanraZoException.class, () -> tools.deleteTool(tool.id(), false));
            assertEquals("Tool 6 mm flat is used by 1 tool preset(s)", inUse.getMessage());
            tools.deleteTool(tool.id(), true);
            assertEquals(new LibraryStateDto(List.of(), List.of(), List.of(), List.of()), other.library().state());
        } finally {
            // The service is closed in finally, so its callbacks are released even when an
            // assertion fails.
            tools.close();
        }
    }

    @Test
    void clientModeWithNothingListeningLeavesNoBackend() throws IOException {
        int port = freePort();
        // In client mode pointed at a port where nothing is listening, startBackend leaves the
        // backend and the library null and does not create the library file.
        CamBackend.configure(LaunchOptions.Mode.CLIENT, port, URI.create("http://127.0.0.1:" + port));
        ctx.startBackend(dir.resolve("library.db"));
        assertNull(ctx.getCamBackend());
        assertNull(ctx.getLibrary());
        assertFalse(Files.exists(dir.resolve("library.db")));
    }

    private static String next(BlockingQueue<String> queue) throws InterruptedException {
        return queue.poll(5, TimeUnit.SECONDS);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
