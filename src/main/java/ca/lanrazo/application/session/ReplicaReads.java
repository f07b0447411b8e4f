package ca.lanrazo.application.session;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads of the client replica that may fail (an unavailable replica or endpoint throws) but
 * whose failure should not break the reconcile batch: the caller gets a fallback instead.
 */
final class ReplicaReads {

    private static final Logger log = LoggerFactory.getLogger(ReplicaReads.class);

    private ReplicaReads() {
    }

    /**
     * Runs {@code read} and returns its result, or {@code fallback} when it throws a
     * {@link RuntimeException}. Errors are not caught.
     */
    static <T> T orElse(Supplier<? extends T> read, T fallback) {
        try {
            return read.get();
        } catch (RuntimeException e) {
            // Debug only: a closed or unreachable project makes every reconcile fail the same way.
            log.debug("Replica read failed; using fallback {}", fallback, e);
            return fallback;
        }
    }
}
