package ca.lanrazo.application.view.canvas;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-frame stats accumulator. Once a second it rolls up the per-section
 * timings (grid / rulers) plus a cache-stats string into a
 * {@link DrawingCanvas.RenderStats} instance forwarded to the registered
 * listener, and decides whether the log line should fire (verbose mode
 * OR slow-frame fallback at 10 s cadence).
 */
final class CanvasFrameStats {

    private static final Logger log = LoggerFactory.getLogger(CanvasFrameStats.class);

    /** Placeholder cache-stats string reported in stats and logs. */
    private static final String CACHE_STATS = "no cache";

    /**
     * Starts at construction, so the first window is measured from when this object was created.
     */
    private long lastFpsLogTime = System.nanoTime();
    private long lastLogOutputTime;
    private int frameCount;
    private long totalFrameNanos;
    private long accumGridNanos;
    private long accumRulersNanos;

    private Consumer<DrawingCanvas.RenderStats> onRenderStats;
    private boolean verboseLogging;

    void setOnRenderStats(Consumer<DrawingCanvas.RenderStats> listener) {
        this.onRenderStats = listener;
    }

    void setVerboseLogging(boolean enabled) {
        this.verboseLogging = enabled;
    }

    /**
     * Close out one frame. Call AFTER all paint phases have completed so the
     * recorded total frame time captures the full render.
     *
     * @param frameStartNanos timestamp captured before the frame started
     * @param gridNanos       grid paint duration (accumulated into the 1 Hz window)
     * @param rulersNanos     rulers paint duration
     */
    void recordFrame(long frameStartNanos, long gridNanos, long rulersNanos) {
        long frameEnd = System.nanoTime();
        // Frame time runs from the caller's start stamp to now. Callers must invoke this after the
        // last paint phase.
        totalFrameNanos += frameEnd - frameStartNanos;
        frameCount++;
        accumGridNanos += gridNanos;
        accumRulersNanos += rulersNanos;

        long elapsed = frameEnd - lastFpsLogTime;
        // Keep accumulating until at least one second has passed since the last roll-up.
        if (elapsed < 1_000_000_000L) return;

        // Example: 45 frames over 1.5 s gives 30 fps. frameCount is at least 1 here, so the
        // averages below never divide by zero.
        double fps = frameCount / (elapsed / 1_000_000_000.0);
        double avgMs = (double) totalFrameNanos / frameCount / 1_000_000.0;
        double gridMs = (double) accumGridNanos / frameCount / 1_000_000.0;
        double rulersMs = (double) accumRulersNanos / frameCount / 1_000_000.0;

        if (onRenderStats != null) {
            // The zero slots in RenderStats are not measured by this class and are always reported
            // as 0.
            onRenderStats.accept(new DrawingCanvas.RenderStats(
                    fps, avgMs, gridMs,
                    0, 0, 0, 0, 0,
                    rulersMs, CACHE_STATS));
        }

        // Verbose mode logs every window. Otherwise a line is logged only below 30 fps, and at
        // most once every 10 s.
        boolean shouldLog = verboseLogging
                || (fps < 30 && (frameEnd - lastLogOutputTime >= 10_000_000_000L));
        if (shouldLog) {
            log.info("FPS: {}, avg frame: {}ms | grid: {}ms, rulers: {}ms | cache: {}",
                    String.format("%.1f", fps),
                    String.format("%.2f", avgMs),
                    String.format("%.2f", gridMs),
                    String.format("%.2f", rulersMs),
                    CACHE_STATS);
            lastLogOutputTime = frameEnd;
        }

        // The window resets whether or not a log line was written.
        lastFpsLogTime = frameEnd;
        frameCount = 0;
        totalFrameNanos = 0;
        accumGridNanos = 0;
        accumRulersNanos = 0;
    }
}
