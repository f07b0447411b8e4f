package ca.lanrazo.application.backend;

import ca.lanrazo.application.LaunchOptions;
import ca.lanrazo.client.LanraZoClient;
import ca.lanrazo.client.Library;
import ca.lanrazo.server.LanraZoServer;

import java.net.URI;
import java.nio.file.Path;

/**
 * The CAM backend the GUI talks to: in EMBEDDED mode an in-process {@link LanraZoServer} plus a
 * client connected to it; in CLIENT mode only a client connected to a running server. The launcher
 * calls {@link #configure} before {@code ApplicationContext.startBackend}.
 */
public final class CamBackend implements AutoCloseable {

    private static volatile LaunchOptions.Mode mode = LaunchOptions.Mode.EMBEDDED;
    private static volatile int port = LaunchOptions.DEFAULT_PORT;
    private static volatile URI serverUrl;

    private final LanraZoServer server;
    private final LanraZoClient client;
    private final Library library;
    private boolean closed;

    private CamBackend(LanraZoServer server, LanraZoClient client) {
        this.server = server;
        this.client = client;
        this.library = client.library();
    }

    /** Sets the mode, port and server URL that {@link #open} uses. */
    public static void configure(LaunchOptions.Mode launchMode, int serverPort, URI url) {
        mode = launchMode;
        port = serverPort;
        serverUrl = url;
    }

    /** {@code ~/.lanrazo/library.db}. */
    public static Path defaultLibraryPath() {
        return Path.of(System.getProperty("user.home"), ".lanrazo", "library.db");
    }

    /**
     * Starts the backend for the configured mode. EMBEDDED starts a server on the configured port
     * with {@code libraryDb} (null = {@link #defaultLibraryPath()}); CLIENT connects to the
     * configured URL and ignores the path. Throws a RuntimeException when the server can't start.
     */
    public static CamBackend open(Path libraryDb) {
        if (mode == LaunchOptions.Mode.CLIENT) {
            // LaunchOptions gives CLIENT mode its URL (http://localhost:<port> by default).
            return new CamBackend(null, LanraZoClient.connect(serverUrl));
        }
        LanraZoServer server = serve(port, libraryDb != null ? libraryDb : defaultLibraryPath());
        try {
            return new CamBackend(server, LanraZoClient.connect(URI.create("http://127.0.0.1:" + server.port())));
        } catch (RuntimeException e) {
            server.close();
            throw e;
        }
    }

    /** Starts a headless server on 127.0.0.1:{@code port} (0 = ephemeral), for {@code --server}. */
    public static LanraZoServer serve(int port, Path libraryDb) {
        return LanraZoServer.start(port, libraryDb);
    }

    public LanraZoClient client() {
        return client;
    }

    public Library library() {
        return library;
    }

    /** True when the server runs in this process. */
    public boolean isEmbedded() {
        return server != null;
    }

    /** Closes the client and, when embedded, the server. Idempotent. */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        client.close();
        if (server != null) {
            server.close();
        }
    }
}
