package ca.lanrazo.application;

import ca.lanrazo.application.backend.CamBackend;

import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

/** Runs test steps on the JavaFX Application Thread, where the program makes its calls. */
public final class FxTestThread {

    private FxTestThread() {
    }

    /** Starts the toolkit once per JVM. */
    public static void start() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException _) {
            // already running (another test class started it)
        }
        Platform.setImplicitExit(false);
    }

    /** Starts the toolkit and an embedded backend (its own server on a free port) with its library in {@code dir}. */
    public static CamBackend embeddedBackend(Path dir) {
        start();
        CamBackend.configure(LaunchOptions.Mode.EMBEDDED, 0, null);
        return CamBackend.open(dir.resolve("library.db"));
    }

    /** Runs {@code step} on the FX thread and returns its result; fails after 30 s (e.g. a dialog left open). */
    public static <T> T call(Callable<T> step) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(step.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        try {
            return result.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception cause) throw cause;
            throw e;
        }
    }

    /** Runs {@code step} on the FX thread. */
    public static void run(Runnable step) throws Exception {
        call(() -> {
            step.run();
            return null;
        });
    }

    /** Waits (up to 10 s) until {@code condition}, checked on the FX thread, holds. */
    public static void waitUntil(String what, BooleanSupplier condition) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!call(condition::getAsBoolean)) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("Timed out waiting until " + what);
            }
            Thread.sleep(20);
        }
    }
}
