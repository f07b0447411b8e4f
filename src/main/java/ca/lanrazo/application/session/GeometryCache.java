package ca.lanrazo.application.session;

import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.geometry.PathGeometryDto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Cache of per-path geometry, keyed by pathId.
 *
 * <p>The cache has two layers:
 * <ul>
 *   <li>{@code byPathId} — the read-side view, exposed via {@link #geometryOf}.</li>
 *   <li>{@code lastFetchedPartsById/lastFetchedGeometry} — the previous
 *       snapshot, used as the cache-hit baseline for the next incremental build.</li>
 * </ul>
 *
 * <p>{@link #fetch} merges parts but does NOT mutate {@code byPathId}; the
 * caller applies the result via {@link #swap}, so the fetch can run off-FX
 * while the read view is only replaced on FX.
 */
final class GeometryCache {

    private final Map<String, PathGeometryDto> byPathId = new HashMap<>();
    /**
     * Serialises fetches so that reading the baseline and advancing it happen as one step. Without
     * it, two concurrent fetches could build against the same baseline.
     */
    private final Object fetchLock = new Object();
    private Map<String, ProjectStateDto.PartStateDto> lastFetchedPartsById = Map.of();
    private Map<String, PathGeometryDto> lastFetchedGeometry = Map.of();

    /** Returns the freshly-merged catalogue and advances the cache baseline. Does not swap {@code byPathId}. */
    Map<String, PathGeometryDto> fetch(List<ProjectStateDto.PartStateDto> parts,
                                       Function<String, Map<String, PathGeometryDto>> partFetcher) {
        synchronized (fetchLock) {
            Map<String, PathGeometryDto> fresh =
                IncrementalGeometry.build(parts, lastFetchedPartsById, lastFetchedGeometry, partFetcher);
            // The baseline advances here, before the caller swaps. A result that is never swapped
            // still becomes the baseline for the next fetch.
            lastFetchedPartsById = IncrementalGeometry.indexByPartId(parts);
            lastFetchedGeometry  = fresh;
            return fresh;
        }
    }

    /** Replaces the read view with {@code fresh}. Must be called on FX. */
    void swap(Map<String, PathGeometryDto> fresh) {
        // byPathId is an unsynchronised HashMap, so swap and geometryOf must both run on FX.
        // Clearing first drops pathIds that are absent from fresh.
        byPathId.clear();
        byPathId.putAll(fresh);
    }

    /** Returns geometry for the given pathId, or null if absent. */
    PathGeometryDto geometryOf(String pathId) {
        return byPathId.get(pathId);
    }
}
