package ca.lanrazo.application;

import ca.lanrazo.application.backend.CamBackend;
import ca.lanrazo.application.diagnostics.UncaughtExceptionLogger;
import ca.lanrazo.server.LanraZoServer;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import javafx.application.Application;

/**
 * Launcher. A plain class (not a JavaFX {@code Application}): with JavaFX on the class path the
 * main class must not extend {@code Application}. Parses the command line with no toolkit, then
 * runs the headless server or hands over to {@link LanraZoApp} for the two GUI modes.
 */
public final class Main {

    private Main() {}

    public static void main(String[] args) {
        LaunchOptions options;
        try {
            options = LaunchOptions.parse(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.err.println();
            System.err.print(LaunchOptions.usage());
            System.exit(2);
            return;
        }
        if (options.help()) {
            System.out.print(LaunchOptions.usage());
            return;
        }
        UncaughtExceptionLogger.install();
        CamBackend.configure(options.mode(), options.port(), options.serverUrl());
        if (options.mode() == LaunchOptions.Mode.SERVER) {
            System.exit(serve(options));
        }
        LanraZoApp.options = options;
        Application.launch(LanraZoApp.class, args);
    }

    /** Runs the headless API server until the process is killed; returns the exit code. */
    private static int serve(LaunchOptions options) {
        Path db = options.libraryDb() != null ? options.libraryDb() : CamBackend.defaultLibraryPath();
        LanraZoServer server;
        try {
            server = CamBackend.serve(options.port(), db);
        } catch (RuntimeException e) {
            System.err.println("Could not start the server on port " + options.port() + ": " + e.getMessage());
            return 1;
        }
        System.out.println("LanraZo server listening on http://127.0.0.1:" + server.port());
        System.out.println("Library: " + db.toAbsolutePath());
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.close();
            stopped.countDown();
        }));
        try {
            stopped.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }
}
