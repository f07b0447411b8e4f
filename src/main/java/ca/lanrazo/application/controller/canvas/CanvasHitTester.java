/*
 * Answers geometric questions about a CanvasModel for canvas input: nearest-path picking within a
 * tolerance, marquee rectangle selection, lookups by id of parts, paths, islands and manual tabs,
 * and marker picking. Picking skips parts the VisibilityManager reports hidden; a null manager
 * counts every part as visible. Point distance comes from PathArcGeometry, while rectangle tests
 * flatten paths with PathPolyline and clip each segment against the rectangle. All methods are
 * static and share no state.
 */
package ca.lanrazo.application.controller.canvas;

import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.PartDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathGeometryDto;
import ca.lanrazo.api.dto.geometry.PathRefDto;
import ca.lanrazo.api.dto.geometry.TabsSpecDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.application.controller.VisibilityManager;
import ca.lanrazo.application.geometry.PathArcGeometry;
import ca.lanrazo.application.geometry.PathPolyline;
import ca.lanrazo.application.view.canvas.CanvasModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class CanvasHitTester {

    private CanvasHitTester() {}

    /**
     * Pairs a hit path's id with the id of the part that owns it.
     */
    public record CanvasHit(String partId, String pathId) {}

    public static Optional<CanvasHit> hitTest(
            CanvasModel model,
            VisibilityManager visibility,
            double worldX,
            double worldY,
            double worldTolerance) {

        // A null model yields no hit.
        if (model == null) return Optional.empty();

        // Starting the best distance at the tolerance lets only paths at or within it win. Because
        // the comparison is <=, a tie goes to the path met later: with tolerance 2 and two paths
        // both at 1.5, the second one is returned.
        double bestDistance = worldTolerance;
        CanvasHit best = null;

        for (ProjectStateDto.PartStateDto part : model.parts()) {
            String partId = part.part().id();
            if (!isPartVisible(visibility, partId)) continue;
            for (PathDto path : part.paths()) {
                PathGeometryDto geometry = model.geometryOf(path.id());
                // Paths with no geometry in the model can never be hit.
                if (geometry == null) continue;
                double distance = PathArcGeometry.distance(geometry, worldX, worldY);
                if (distance <= bestDistance) {
                    bestDistance = distance;
                    best = new CanvasHit(partId, path.id());
                }
            }
        }

        return Optional.ofNullable(best);
    }

    public static List<String> pathsInRect(
            CanvasModel model,
            VisibilityManager visibility,
            double minX, double minY, double maxX, double maxY) {

        List<String> hits = new ArrayList<>();

        // Hits keep part order, then path order within each part.
        for (ProjectStateDto.PartStateDto part : model.parts()) {
            if (!isPartVisible(visibility, part.part().id())) continue;
            for (PathDto path : part.paths()) {
                PathGeometryDto geometry = model.geometryOf(path.id());
                if (geometry == null) continue;
                if (polylineIntersectsRect(geometry, minX, minY, maxX, maxY)) {
                    hits.add(path.id());
                }
            }
        }

        return hits;
    }

    /**
     * Returns the live {@link PartDto} for {@code partId}, or null when absent.
     */
    public static PartDto findPart(CanvasModel model, String partId) {
        for (ProjectStateDto.PartStateDto part : model.parts()) {
            // Returns the first matching part and ignores visibility; a null partId matches
            // nothing.
            if (part.part().id().equals(partId)) return part.part();
        }
        return null;
    }

    public static PathDto pathDtoOf(CanvasModel model, String pathId) {
        for (ProjectStateDto.PartStateDto part : model.parts()) {
            for (PathDto path : part.paths()) {
                // Searches every part regardless of visibility and returns the first path with
                // this id.
                if (path.id().equals(pathId)) return path;
            }
        }
        return null;
    }

    public static List<PathRefDto> currentIslands(CanvasModel model, String operationId) {
        for (OperationDto op : model.operations()) {
            // Returns the operation's islands list as stored; an unknown operation id gives an
            // empty list.
            if (op.id().equals(operationId)) return op.islands();
        }
        return List.of();
    }

    public static List<Vec3> currentManualTabs(CanvasModel model, String operationId) {
        for (OperationDto op : model.operations()) {
            if (op.id().equals(operationId)) {
                TabsSpecDto tabs = op.tabs();
                // Only tabs in "manual" mode with a positions list count. Other modes, missing
                // tabs or an unknown operation all give an empty list.
                return (tabs != null && "manual".equals(tabs.mode()) && tabs.positions() != null)
                        ? tabs.positions() : List.of();
            }
        }
        return List.of();
    }

    public static int indexOfMarkerNear(
            List<Vec3> markers, double worldX, double worldY, double tolerance) {
        // Returns the first marker within tolerance in list order, not the nearest one, and
        // ignores z. With markers (0,0) and (0.5,0), a click at (0.4,0) and tolerance 1, the
        // result is 0.
        for (int i = 0; i < markers.size(); i++) {
            Vec3 m = markers.get(i);
            if (Math.hypot(m.x() - worldX, m.y() - worldY) <= tolerance) return i;
        }
        return -1;
    }

    private static boolean isPartVisible(VisibilityManager visibility, String partId) {
        // UUID.fromString throws IllegalArgumentException for a part id that is not in UUID form,
        // but only when a manager is present.
        return visibility == null || visibility.isVisible(UUID.fromString(partId));
    }

    /**
     * Rect-vs-polyline test. Returns true when any segment of the tessellated
     * path touches the rect; a single-point path counts when it lies inside.
     * Arcs are flattened via {@link PathPolyline}.
     */
    private static boolean polylineIntersectsRect(
            PathGeometryDto geometry, double minX, double minY, double maxX, double maxY) {
        List<Vec3> points = PathPolyline.tessellate(geometry);
        if (points.isEmpty()) return false;
        // A single point counts only if it lies inside the rect, bounds included.
        if (points.size() == 1) {
            Vec3 p = points.get(0);
            return p.x() >= minX && p.x() <= maxX && p.y() >= minY && p.y() <= maxY;
        }
        // Tests consecutive point pairs only; no segment is added from the last point back to the
        // first.
        for (int i = 0; i + 1 < points.size(); i++) {
            if (segmentIntersectsRect(points.get(i), points.get(i + 1), minX, minY, maxX, maxY)) {
                return true;
            }
        }
        return false;
    }

    private static boolean segmentIntersectsRect(
            Vec3 a, Vec3 b, double minX, double minY, double maxX, double maxY) {
        // Liang-Barsky parametric clip: t0..t1 cover the portion of the segment
        // inside the rect; if t0 <= t1 they overlap.
        double dx = b.x() - a.x();
        double dy = b.y() - a.y();
        // Each (p, q) pair encodes one edge: left, right, bottom, top. The point at parameter t
        // lies inside that edge when t*p <= q.
        double[] p = { -dx,  dx, -dy,  dy };
        double[] q = {
                a.x() - minX, maxX - a.x(),
                a.y() - minY, maxY - a.y(),
        };
        double t0 = 0.0, t1 = 1.0;
        for (int i = 0; i < 4; i++) {
            // When the segment is parallel to this edge, it is rejected if it lies wholly outside
            // the edge; otherwise the edge sets no limit. A zero-length segment reduces to a
            // point-in-rect test.
            if (p[i] == 0.0) {
                if (q[i] < 0.0) return false;
                continue;
            }
            // Example: segment (-1,0) to (1,0) against rect [0,2]x[-1,1]. The left edge gives r =
            // -1 / -2 = 0.5, so t0 = 0.5. The right edge gives 3 / 2 = 1.5, so t1 stays 1. The y
            // edges are parallel and inside, and since 0.5 <= 1 the result is true.
            double r = q[i] / p[i];
            // A negative p means the segment enters across this edge, which raises t0. A positive
            // p means it leaves, which lowers t1.
            if (p[i] < 0.0) {
                t0 = Math.max(t0, r);
            } else {
                t1 = Math.min(t1, r);
            }
            if (t0 > t1) return false;
        }
        return true;
    }
}
