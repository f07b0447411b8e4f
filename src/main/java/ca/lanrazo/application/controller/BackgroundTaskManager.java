package ca.lanrazo.application.controller;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The window's off-FX-thread worker for file work (imports, exports, saves), so that blocking
 * project calls never run on the JavaFX Application Thread. Tasks run one at a time, in
 * submission order, on a virtual thread; callers hand results back to the FX thread themselves.
 */
public class BackgroundTaskManager {

    private static final Logger log = LoggerFactory.getLogger(BackgroundTaskManager.class);

    private final ExecutorService executor =
            Executors.newSingleThreadExecutor(Thread.ofVirtual().name("lanrazo-task").factory());

    /**
     * Runs {@code work} off the FX thread. The returned future completes when it has run; a
     * failure completes it exceptionally and is logged under {@code name}. After
     * {@link #shutdown()} the future fails at once.
     */
    public CompletableFuture<Void> run(String name, Runnable work) {
        try {
            return CompletableFuture.runAsync(work, executor).whenComplete((ok, error) -> {
                if (error != null) {
                    log.warn("Background task '{}' failed", name, error);
                }
            });
        } catch (RejectedExecutionException e) {
            log.warn("Background task '{}' rejected: task manager is shut down", name);
            return CompletableFuture.failedFuture(e);
        }
    }

    /** Stops the worker, interrupting a running task. Idempotent. */
    public void shutdown() {
        executor.shutdownNow();
    }
}
