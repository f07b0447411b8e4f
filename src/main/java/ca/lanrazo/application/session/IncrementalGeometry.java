package ca.lanrazo.application.session;

import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathGeometryDto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Incremental path geometry resolution: carries over geometry for paths whose part is unchanged
 * and falls back to a per-part fetch on a miss.
 */
final class IncrementalGeometry {

    private IncrementalGeometry() {}

    /**
     * Builds the new path id -> geometry map. Geometry of an unchanged part is reused from
     * {@code prevGeometry}; any part with a missing path is fetched at most once.
     */
    static Map<String, PathGeometryDto> build(
            List<ProjectStateDto.PartStateDto> parts,
            Map<String, ProjectStateDto.PartStateDto> prevPartsById,
            Map<String, PathGeometryDto> prevGeometry,
            Function<String, Map<String, PathGeometryDto>> partFetcher) {
        // Each build makes a new map, so prevGeometry is never modified, and geometry of parts
        // missing from the parts list drops out.
        Map<String, PathGeometryDto> out = new HashMap<>();
        for (ProjectStateDto.PartStateDto part : parts) {
            // A part that is new since the last build has no previous entry, and equals(null) is
            // false. Such a part counts as changed and is fetched.
            boolean unchanged = part.equals(prevPartsById.get(part.part().id()));
            addPartGeometry(out, part, unchanged, prevGeometry, partFetcher);
        }
        return out;
    }

    private static void addPartGeometry(
            Map<String, PathGeometryDto> out,
            ProjectStateDto.PartStateDto part,
            boolean unchanged,
            Map<String, PathGeometryDto> prevGeometry,
            Function<String, Map<String, PathGeometryDto>> partFetcher) {
        Map<String, PathGeometryDto> fetched = null;
        for (PathDto path : part.paths()) {
            PathGeometryDto geometry = unchanged ? prevGeometry.get(path.id()) : null;
            if (geometry == null) {
                // The fetch is lazy and happens at most once per part. An unchanged part whose
                // paths are all cached costs no fetch, and neither does a part with no paths.
                if (fetched == null) {
                    fetched = fetchPart(partFetcher, part.part().id());
                }
                geometry = fetched.get(path.id());
            }
            // Paths the fetch does not cover are left out of the result rather than mapped to
            // null.
            if (geometry != null) {
                out.put(path.id(), geometry);
            }
        }
    }

    /** Fetches one part's geometry; a null result or a failed fetch yields an empty map. */
    private static Map<String, PathGeometryDto> fetchPart(
            Function<String, Map<String, PathGeometryDto>> partFetcher, String partId) {
        try {
            Map<String, PathGeometryDto> fetched = partFetcher.apply(partId);
            return fetched == null ? Map.of() : fetched;
        } catch (RuntimeException e) {
            return Map.of();
        }
    }

    static Map<String, ProjectStateDto.PartStateDto> indexByPartId(List<ProjectStateDto.PartStateDto> parts) {
        Map<String, ProjectStateDto.PartStateDto> byId = new HashMap<>();
        for (ProjectStateDto.PartStateDto part : parts) {
            // If two parts share an id, the later one wins.
            byId.put(part.part().id(), part);
        }
        return byId;
    }
}
