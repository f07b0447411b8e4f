package ca.lanrazo.application;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Parsed CLI launch configuration. The launcher has three modes:
 *
 * <ul>
 *   <li><b>server-only</b> — headless: start the API server, no GUI.
 *   <li><b>client-only</b> — GUI connected to a running server at a URL (no server in-process).
 *   <li><b>GUI + its own server</b> (default) — GUI plus an embedded server it launches and
 *       connects to.
 * </ul>
 *
 * <p>Parsing does no IO.
 */
public record LaunchOptions(
    Mode mode,
    int port,
    Path libraryDb,
    URI serverUrl,
    Path initialFile,
    List<String> experimentalFeatures,
    boolean help) {

  /** Default server port. */
  public static final int DEFAULT_PORT = 8787;

  /** Which launch shape to use. */
  public enum Mode {
    /** GUI plus its own embedded server (default). */
    EMBEDDED,
    /** API server only. Headless — used by {@code --server}. */
    SERVER,
    /** GUI connected to a running server at {@link #serverUrl}. */
    CLIENT
  }

  /** Whether to bind an ephemeral OS-assigned port (port 0). */
  public boolean ephemeralPort() {
    // parsePort accepts 0, and the OS then picks the port when binding.
    return port == 0;
  }

  /** Parses {@code args} into options. */
  public static LaunchOptions parse(String[] args) {
    Acc acc = new Acc();
    // After each slot, i becomes the last index apply consumed plus one. For ["--port", "9000",
    // "a.nc"], apply(0) returns 1, so the next slot is 2.
    for (int i = 0; i < args.length; i = acc.apply(args, i) + 1) {
      // index advancement (including value-taking flags) happens inside apply()
    }
    return acc.build();
  }

  /** Mutable parse accumulator — collects flags, then freezes into a record. */
  private static final class Acc {
    private boolean server;
    private boolean client;
    private boolean help;
    private int port = DEFAULT_PORT;
    private Path libraryDb;
    private URI serverUrl;
    private Path initialFile;
    private final List<String> features = new ArrayList<>();

    /** Handles one argv slot; returns the last index it consumed (for value-taking flags). */
    private int apply(String[] args, int i) {
      int next = i;
      switch (args[i]) {
        case "--help", "-h" -> help = true;
        case "--server", "--server-only" -> server = true;
        case "--client" -> client = true;
        // ++next moves onto the value; takeValue throws when the flag is the last argument.
        case "--port" -> port = parsePort(takeValue(args, ++next, "--port"));
        case "--library-db" -> libraryDb = Path.of(takeValue(args, ++next, "--library-db"));
        case "--server-url" ->
            serverUrl = URI.create(takeValue(args, ++next, "--server-url"));
        // Anything not matched exactly is tried as "--name=value", then as an unknown option, then
        // as the file to open.
        default -> applyLongForm(args[i]);
      }
      return next;
    }

    private void applyLongForm(String arg) {
      if (arg.startsWith("--port=")) {
        port = parsePort(valueOf(arg));
      } else if (arg.startsWith("--library-db=")) {
        libraryDb = Path.of(valueOf(arg));
      } else if (arg.startsWith("--server-url=")) {
        serverUrl = URI.create(valueOf(arg));
      } else if (arg.startsWith("--enable-experimental=")) {
        // Repeated --enable-experimental= flags accumulate rather than replace each other.
        addFeatures(valueOf(arg));
      } else if (arg.equals("--enable-experimental")) {
        // ignored without a value
      } else if (arg.startsWith("-")) {
        throw new IllegalArgumentException("Unknown option: " + arg);
      } else {
        // Each positional argument replaces the previous one, so only the last file is kept.
        initialFile = Path.of(arg);
      }
    }

    private void addFeatures(String csv) {
      for (String f : csv.split(",")) {
        String trimmed = f.trim();
        if (!trimmed.isEmpty()) {
          features.add(trimmed);
        }
      }
    }

    private LaunchOptions build() {
      // --server-url alone implies client mode, even without --client.
      boolean clientRequested = client || serverUrl != null;
      if (server && clientRequested) {
        throw new IllegalArgumentException(
            "--server cannot be combined with --client or --server-url");
      }
      // Precedence is SERVER, then CLIENT, then EMBEDDED, and it holds regardless of argument
      // order.
      Mode mode = server ? Mode.SERVER : clientRequested ? Mode.CLIENT : Mode.EMBEDDED;
      URI url = serverUrl;
      if (mode == Mode.CLIENT && url == null) {
        url = URI.create("http://localhost:" + port);
      }
      // List.copyOf freezes the features, so the record cannot change after build returns.
      return new LaunchOptions(mode, port, libraryDb, url, initialFile, List.copyOf(features), help);
    }
  }

  private static String valueOf(String arg) {
    return arg.substring(arg.indexOf('=') + 1);
  }

  private static String takeValue(String[] args, int index, String flag) {
    if (index >= args.length) {
      throw new IllegalArgumentException(flag + " requires a value");
    }
    return args[index];
  }

  /** Parses and range-checks a port. Boundary: 0 = ephemeral (allowed), else 1..65535. */
  private static int parsePort(String raw) {
    int value;
    try {
      // trim lets a value such as " 9000" parse.
      value = Integer.parseInt(raw.trim());
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("--port must be an integer, got: " + raw, e);
    }
    if (value < 0 || value > 65_535) {
      throw new IllegalArgumentException("--port must be in [0, 65535], got: " + value);
    }
    return value;
  }

  /** Usage text printed for {@code --help}. */
  public static String usage() {
    // Three %d slots each take DEFAULT_PORT; adding a placeholder needs another formatted
    // argument.
    return """
        LanraZo — desktop CAM, optionally split into a background server + GUI client.

        Usage:
          lanrazo [FILE]                       GUI + its own server on :%d (default); open FILE
          lanrazo --server [options]           Server only, headless, no GUI
          lanrazo --client [options]           Client only — GUI connected to a running server

        Server options (--server):
          --port N           Port to bind (default %d)
          --library-db PATH  Tool/machine library DB (default ~/.lanrazo/library.db)

        Client options (--client):
          --server-url URL   Server to connect to (default http://localhost:%d)
          --port N           Shorthand for --server-url http://localhost:N

        Common:
          --port 0                    Ephemeral (OS-assigned) port — hermetic test/dev launch
          --enable-experimental=a,b   Enable experimental features
          -h, --help                  Show this help

        Examples:
          lanrazo --server                       # start a server for MCP / clients
          lanrazo --server --port 9000
          lanrazo --client --server-url http://localhost:9000
          lanrazo --port 0                       # GUI on a private ephemeral server (testing)
        """
        .formatted(DEFAULT_PORT, DEFAULT_PORT, DEFAULT_PORT);
  }
}
