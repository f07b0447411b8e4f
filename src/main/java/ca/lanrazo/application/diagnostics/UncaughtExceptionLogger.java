package ca.lanrazo.application.diagnostics;

import java.util.Objects;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wires process-wide uncaught-exception logging.
 *
 * <p>{@link #install()} routes everything reaching
 * {@link Thread#getDefaultUncaughtExceptionHandler()} into SLF4J; individual
 * tasks can instead be wrapped with {@link #logging(Runnable)}.</p>
 */
public final class UncaughtExceptionLogger {

    private static final Logger LOG = LoggerFactory.getLogger(UncaughtExceptionLogger.class);

    private UncaughtExceptionLogger() {}

    /** Installs the SLF4J LoggingHandler as the JVM default uncaught-exception handler. */
    public static void install() {
        // Replaces any previously installed default handler. Threads that have their own handler
        // bypass it.
        Thread.setDefaultUncaughtExceptionHandler(new LoggingHandler(handler((t, e) ->
                LOG.error("Uncaught exception on thread \"{}\"", t.getName(), e))));
    }

    /**
     * Adapts a sink into an uncaught-exception handler that forwards the
     * thread and throwable to it.
     */
    public static Thread.UncaughtExceptionHandler handler(BiConsumer<Thread, Throwable> sink) {
        // A null sink fails here, at setup, rather than later when an exception arrives.
        Objects.requireNonNull(sink, "sink");
        return sink::accept;
    }

    /**
     * Wraps a task so a runtime exception is logged on the executing thread.
     * Other throwables are not caught.
     */
    public static Runnable logging(Runnable task) {
        return loggingWith(task, (t, e) ->
                LOG.error("Uncaught exception in background task on thread \"{}\"", t.getName(), e));
    }

    /**
     * Catches only RuntimeException and then returns normally, so an executor running the wrapper
     * sees the task as completed. Errors still propagate.
     */
    static Runnable loggingWith(Runnable task, BiConsumer<Thread, Throwable> sink) {
        Objects.requireNonNull(task, "task");
        Objects.requireNonNull(sink, "sink");
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                // Reports the thread that ran the task, not the one that built the wrapper.
                sink.accept(Thread.currentThread(), e);
            }
        };
    }

    /**
     * Default handler type that delegates to the logging handler; its type
     * identifies the installed handler as the logging one.
     */
    public static final class LoggingHandler implements Thread.UncaughtExceptionHandler {

        private final Thread.UncaughtExceptionHandler delegate;

        LoggingHandler(Thread.UncaughtExceptionHandler delegate) {
            this.delegate = Objects.requireNonNull(delegate, "delegate");
        }

        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            delegate.uncaughtException(thread, error);
        }
    }
}
