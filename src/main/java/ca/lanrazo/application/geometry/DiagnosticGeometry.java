package ca.lanrazo.application.geometry;

import ca.lanrazo.api.dto.geometry.PolygonDto;
import ca.lanrazo.api.dto.geometry.PolygonSetDto;
import ca.lanrazo.api.dto.geometry.Vec2;
import ca.lanrazo.api.dto.geometry.Vec3;

import java.util.List;

/**
 * Distance, sweep and containment helpers for the render-diagnostics sections. All measures are
 * planar (XY, world mm); z is ignored.
 */
final class DiagnosticGeometry {

    private DiagnosticGeometry() {}

    /**
     * Signed sweep in radians from start to end around center, by the same rule PathPolyline uses
     * to tessellate: clockwise lies in [−2π, 0), counterclockwise in (0, 2π], equal angles a full turn.
     */
    static double arcSweep(Vec3 start, Vec3 end, Vec3 center, boolean clockwise) {
        double a0 = Math.atan2(start.y() - center.y(), start.x() - center.x());
        double a1 = Math.atan2(end.y() - center.y(), end.x() - center.x());
        double sweep = a1 - a0;
        if (clockwise) {
            if (sweep >= 0) sweep -= 2 * Math.PI;
        } else {
            if (sweep <= 0) sweep += 2 * Math.PI;
        }
        return sweep;
    }

    static double dist2d(double x1, double y1, double x2, double y2) {
        return Math.hypot(x2 - x1, y2 - y1);
    }

    static double edgeLength(Vec2 a, Vec2 b) {
        return dist2d(a.x(), a.y(), b.x(), b.y());
    }

    /** Distance from (px,py) to the segment a-b, projecting onto the segment rather than the line. */
    static double distanceToSegment(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax;
        double dy = by - ay;
        double lengthSq = dx * dx + dy * dy;
        // A zero-length segment is a point.
        if (lengthSq == 0) {
            return Math.hypot(px - ax, py - ay);
        }
        double t = ((px - ax) * dx + (py - ay) * dy) / lengthSq;
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(px - (ax + t * dx), py - (ay + t * dy));
    }

    /**
     * Distance to an open polyline of consecutive points. No points gives Double.MAX_VALUE, so the
     * polyline is never near anything; a single point is measured as a point.
     */
    static double distanceToPolyline(double px, double py, List<Vec3> pts) {
        if (pts == null || pts.isEmpty()) return Double.MAX_VALUE;
        if (pts.size() == 1) return dist2d(px, py, pts.get(0).x(), pts.get(0).y());
        double best = Double.MAX_VALUE;
        for (int i = 1; i < pts.size(); i++) {
            Vec3 a = pts.get(i - 1);
            Vec3 b = pts.get(i);
            best = Math.min(best, distanceToSegment(px, py, a.x(), a.y(), b.x(), b.y()));
        }
        return best;
    }

    /**
     * Even-odd containment over every ring's vertices, as the cut-area overlay fills them: a point
     * inside an inner ring (a hole) is outside the region. Arc edges count as their chords.
     */
    static boolean regionContainsPoint(PolygonSetDto region, double x, double y) {
        if (region == null || region.polygons() == null) return false;
        boolean inside = false;
        for (PolygonDto ring : region.polygons()) {
            List<Vec2> vs = ring.vertices();
            int n = vs == null ? 0 : vs.size();
            // Ray cast towards +x: each edge that straddles y to the right of the point flips the state.
            for (int i = 0, j = n - 1; i < n; j = i++) {
                Vec2 a = vs.get(i);
                Vec2 b = vs.get(j);
                if ((a.y() > y) != (b.y() > y)
                        && x < (b.x() - a.x()) * (y - a.y()) / (b.y() - a.y()) + a.x()) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    /** Smallest distance to any ring edge (vertex i to i+1, the last back to the first); none gives Double.MAX_VALUE. */
    static double distanceToRegionEdges(PolygonSetDto region, double x, double y) {
        double best = Double.MAX_VALUE;
        if (region == null || region.polygons() == null) return best;
        for (PolygonDto ring : region.polygons()) {
            List<Vec2> vs = ring.vertices();
            int n = vs == null ? 0 : vs.size();
            for (int i = 0; i < n; i++) {
                Vec2 a = vs.get(i);
                Vec2 b = vs.get((i + 1) % n);
                best = Math.min(best, distanceToSegment(x, y, a.x(), a.y(), b.x(), b.y()));
            }
        }
        return best;
    }
}
