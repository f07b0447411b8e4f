/*
 * Computes the axis-aligned bounding box of a path's cached segments and the shortest planar
 * distance from a point to them, treating arcs as true circular arcs rather than chords. Both
 * public methods walk the segments and fold per-segment bounds or distances together with min and
 * max. Arc handling shares one signed-sweep convention and one angle-membership test, and only x
 * and y are used. A segment counts as an arc only with type arc, a center and a direction;
 * otherwise its straight start-to-end line is used.
 */
package ca.lanrazo.application.geometry;

import ca.lanrazo.api.dto.geometry.PathGeometryDto;
import ca.lanrazo.api.dto.geometry.PathSegmentDto;
import ca.lanrazo.api.dto.geometry.Vec3;

public final class PathArcGeometry {

    private PathArcGeometry() {}

    /** Bounds in world mm: {minX, minY, maxX, maxY}, or null when there is no geometry. */
    public static double[] bounds(PathGeometryDto geometry) {
        // Null marks no geometry; otherwise the infinities are replaced by the first segment's
        // values, so the result is always finite.
        if (geometry == null || geometry.segments().isEmpty()) return null;
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;

        for (PathSegmentDto seg : geometry.segments()) {
            double[] b = segmentBounds(seg);
            minX = Math.min(minX, b[0]);
            minY = Math.min(minY, b[1]);
            maxX = Math.max(maxX, b[2]);
            maxY = Math.max(maxY, b[3]);
        }
        return new double[] {minX, minY, maxX, maxY};
    }

    /** Distance in world mm from (px,py) to the cached path geometry. */
    public static double distance(PathGeometryDto geometry, double px, double py) {
        // MAX_VALUE stands for no geometry and loses every min comparison against a real distance.
        if (geometry == null || geometry.segments().isEmpty()) return Double.MAX_VALUE;
        double best = Double.MAX_VALUE;
        for (PathSegmentDto seg : geometry.segments()) {
            double d = isArc(seg)
                    ? distanceToArc(seg, px, py)
                    : distanceToSegment(px, py, seg.start(), seg.end());
            best = Math.min(best, d);
        }
        return best;
    }

    private static boolean isArc(PathSegmentDto seg) {
        return "arc".equals(seg.type()) && seg.center() != null && seg.clockwise() != null;
    }

    private static double[] segmentBounds(PathSegmentDto seg) {
        Vec3 s = seg.start();
        Vec3 e = seg.end();
        double minX = Math.min(s.x(), e.x());
        double minY = Math.min(s.y(), e.y());
        double maxX = Math.max(s.x(), e.x());
        double maxY = Math.max(s.y(), e.y());
        if (isArc(seg)) {
            Vec3 c = seg.center();
            // The radius is taken from the start point alone; the end point's distance from the
            // center is not used.
            double r = Math.hypot(s.x() - c.x(), s.y() - c.y());
            double a0 = Math.atan2(s.y() - c.y(), s.x() - c.x());
            double a1 = Math.atan2(e.y() - c.y(), e.x() - c.x());
            double sweep = sweep(a0, a1, seg.clockwise());
            // Check cardinal extremes inside the arc's sweep (0, 90, 180, 270 degrees)
            double[] cardinals = {0, Math.PI / 2, Math.PI, 3 * Math.PI / 2};
            // Endpoints alone miss an arc's bulge: a counter-clockwise half circle of radius 1
            // about the origin from (1,0) to (-1,0) has endpoint maxY 0, but π/2 lies in its sweep
            // and raises maxY to 1.
            for (double theta : cardinals) {
                if (angleInSweep(a0, sweep, theta)) {
                    minX = Math.min(minX, c.x() + r * Math.cos(theta));
                    minY = Math.min(minY, c.y() + r * Math.sin(theta));
                    maxX = Math.max(maxX, c.x() + r * Math.cos(theta));
                    maxY = Math.max(maxY, c.y() + r * Math.sin(theta));
                }
            }
        }
        return new double[] {minX, minY, maxX, maxY};
    }

    private static double distanceToArc(PathSegmentDto seg, double px, double py) {
        Vec3 s = seg.start();
        Vec3 e = seg.end();
        Vec3 c = seg.center();
        double r = Math.hypot(s.x() - c.x(), s.y() - c.y());
        double a0 = Math.atan2(s.y() - c.y(), s.x() - c.x());
        double a1 = Math.atan2(e.y() - c.y(), e.x() - c.x());
        double sweep = sweep(a0, a1, seg.clockwise());
        double ap = Math.atan2(py - c.y(), px - c.x());
        if (angleInSweep(a0, sweep, ap)) {
            // Inside the sweep the nearest arc point lies on the ray from the center through the
            // point, so the distance is the radial gap; for r=5 and a point 7 from the center it
            // is 2.
            return Math.abs(Math.hypot(px - c.x(), py - c.y()) - r);
        }
        // Outside the sweep the nearest arc point is one of the two endpoints.
        return Math.min(Math.hypot(px - s.x(), py - s.y()), Math.hypot(px - e.x(), py - e.y()));
    }

    /**
     * Returns a signed sweep, in [-2π,0) for clockwise and (0,2π] for counter-clockwise;
     * coincident start and end give a full turn. For a0=0 and a1=π/2, counter-clockwise gives π/2
     * and clockwise gives -3π/2.
     */
    private static double sweep(double a0, double a1, boolean clockwise) {
        double sweep = a1 - a0;
        if (clockwise) {
            if (sweep >= 0) sweep -= 2 * Math.PI;
        } else {
            if (sweep <= 0) sweep += 2 * Math.PI;
        }
        return sweep;
    }

    private static boolean angleInSweep(double a0, double sweep, double theta) {
        // Delta is brought into [0,2π) for a positive sweep, or up to 0 for a negative one, so
        // membership is one comparison; the 1e-12 slack keeps the end angle itself inside despite
        // rounding.
        double delta = theta - a0;
        if (sweep >= 0) {
            while (delta < 0) delta += 2 * Math.PI;
            while (delta >= 2 * Math.PI) delta -= 2 * Math.PI;
            return delta <= sweep + 1e-12;
        }
        while (delta > 0) delta -= 2 * Math.PI;
        return delta >= sweep - 1e-12;
    }

    private static double distanceToSegment(double px, double py, Vec3 a, Vec3 b) {
        double dx = b.x() - a.x();
        double dy = b.y() - a.y();
        double lengthSq = dx * dx + dy * dy;
        // A zero-length segment is a single point; returning its distance avoids dividing by zero
        // below.
        if (lengthSq == 0) {
            return Math.hypot(px - a.x(), py - a.y());
        }
        // t projects the point onto line a-b and is clamped to the segment; for a=(0,0), b=(10,0)
        // and p=(15,3), t=1.5 clamps to 1 and the distance is hypot(5,3).
        double t = ((px - a.x()) * dx + (py - a.y()) * dy) / lengthSq;
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(px - (a.x() + t * dx), py - (a.y() + t * dy));
    }
}
