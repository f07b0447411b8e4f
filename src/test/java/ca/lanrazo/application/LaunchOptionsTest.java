/*
 * Checks how LaunchOptions.parse turns command-line arguments into a mode, a port, a server URL, a
 * library path, an initial file and a list of experimental features, and how the Main launcher
 * reports the result. The first three tests call parse directly. The last one starts Main in a
 * separate JVM through run, so it sees the real exit code and what the launcher writes to standard
 * output and standard error.
 */
package ca.lanrazo.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

class LaunchOptionsTest {

  @Test
  void modePrecedenceAndServerUrlImplyingClient() {
    // With no arguments the mode is EMBEDDED, and --server-only gives SERVER. A --server-url on
    // its own is enough to select CLIENT, and the URL is kept exactly as given.
    assertEquals(LaunchOptions.Mode.EMBEDDED, LaunchOptions.parse(new String[0]).mode());
    assertEquals(LaunchOptions.Mode.SERVER, LaunchOptions.parse(new String[] {"--server-only"}).mode());
    LaunchOptions client = LaunchOptions.parse(new String[] {"--server-url", "http://127.0.0.1:9000"});
    assertEquals(LaunchOptions.Mode.CLIENT, client.mode());
    assertEquals(URI.create("http://127.0.0.1:9000"), client.serverUrl());
    assertEquals(URI.create("http://localhost:9001"),
        LaunchOptions.parse(new String[] {"--port", "9001", "--client"}).serverUrl());
    assertThrows(IllegalArgumentException.class,
        () -> LaunchOptions.parse(new String[] {"--client", "--server"}));
  }

  @Test
  void portRangeAndValues() {
    // Port 0 is accepted and flagged as ephemeral. The range is inclusive, so 65535 passes, while
    // 70000 fails with a message that names both the range and the value.
    assertTrue(LaunchOptions.parse(new String[] {"--port=0"}).ephemeralPort());
    assertEquals(65535, LaunchOptions.parse(new String[] {"--port", "65535"}).port());
    assertEquals("--port must be in [0, 65535], got: 70000",
        assertThrows(IllegalArgumentException.class,
            () -> LaunchOptions.parse(new String[] {"--port", "70000"})).getMessage());
    // Each of these throws IllegalArgumentException: a non-numeric port, a value option given last
    // with nothing after it, and an unknown option.
    assertThrows(IllegalArgumentException.class, () -> LaunchOptions.parse(new String[] {"--port", "abc"}));
    assertThrows(IllegalArgumentException.class, () -> LaunchOptions.parse(new String[] {"--library-db"}));
    assertThrows(IllegalArgumentException.class, () -> LaunchOptions.parse(new String[] {"--bogus"}));
  }

  @Test
  void valuesFilesAndExperimentalFlags() {
    // Options and positional files may be interleaved, and --enable-experimental may be repeated.
    LaunchOptions o = LaunchOptions.parse(new String[] {
        "--library-db", "lib.db", "a.mcam", "--enable-experimental=surface, engraving",
        "--enable-experimental=inverted-pattern", "b.mcam"});
    assertEquals(Path.of("lib.db"), o.libraryDb());
    // Of the two positional files, the later one (b.mcam) becomes the initial file.
    assertEquals(Path.of("b.mcam"), o.initialFile());
    // Repeated --enable-experimental values accumulate in argument order. A comma-separated value
    // is split and trimmed, so "surface, engraving" gives two entries.
    assertEquals(List.of("surface", "engraving", "inverted-pattern"), o.experimentalFeatures());
  }

  @Test
  void launcherExitCodes() throws Exception {
    // --help exits with 0 and prints the usage to standard output. A bad option exits with 2 and
    // writes the error first on standard error, with the usage after it.
    Result help = run("--help");
    assertEquals(0, help.code);
    assertTrue(help.out.contains("Usage:"));
    Result bad = run("--port", "70000");
    assertEquals(2, bad.code);
    assertTrue(bad.err.startsWith("--port must be in [0, 65535], got: 70000"));
    assertTrue(bad.err.contains("Usage:"));
    assertEquals(2, run("--server", "--client").code);
  }

  private record Result(int code, String out, String err) {}

  private static Result run(String... args) throws IOException, InterruptedException {
    // Launches Main with the test JVM's own java executable and class path, so the launcher under
    // test is the one just built.
    List<String> cmd = new java.util.ArrayList<>(List.of(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), Main.class.getName()));
    cmd.addAll(List.of(args));
    Process p = new ProcessBuilder(cmd).start();
    // Both streams are read to their end before waitFor, so the exit code is taken after the
    // process has closed its output.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
    return new Result(p.waitFor(), out, err);
  }
}
