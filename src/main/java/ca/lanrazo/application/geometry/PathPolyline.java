/*
 * Turns a path's cached segments into the vertex list used for drawing and for point counts. The
 * first segment's start seeds the list, and each segment then appends only the vertices after its
 * start, so segments are taken to chain end to start. An arc lacking a center or direction is
 * emitted as a straight segment.
 */
package ca.lanrazo.application.geometry;

import ca.lanrazo.api.dto.geometry.PathGeometryDto;
import ca.lanrazo.api.dto.geometry.PathSegmentDto;
import ca.lanrazo.api.dto.geometry.Vec3;

import java.util.ArrayList;
import java.util.List;

/**
 * Tessellates a path's cached geometry into a polyline: a straight segment
 * contributes its end vertex; an arc is sampled at
 * {@link #MAX_SEGMENT_ANGLE_RAD} steps, interpolating radius and z.
 */
public final class PathPolyline {

    /** Fixed arc sampling angle. */
    private static final double MAX_SEGMENT_ANGLE_RAD = Math.toRadians(3.0);

    private PathPolyline() {}

    public static List<Vec3> tessellate(PathGeometryDto geometry) {
        List<Vec3> out = new ArrayList<>();
        if (geometry == null) return out;
        for (PathSegmentDto seg : geometry.segments()) {
            // Only the very first start is added; a later segment whose start differs from the
            // previous end is joined by a straight line.
            if (out.isEmpty()) out.add(seg.start());
            if ("arc".equals(seg.type()) && seg.center() != null && seg.clockwise() != null) {
                appendArc(out, seg);
            } else {
                out.add(seg.end());
            }
        }
        return out;
    }

    private static void appendArc(List<Vec3> out, PathSegmentDto seg) {
        Vec3 c = seg.center();
        double px = seg.start().x(), py = seg.start().y();
        double tx = seg.end().x(), ty = seg.end().y();
        // Radius is interpolated between the start and end distances, so an arc whose endpoints
        // lie at different distances from the center is drawn as a spiral rather than snapped to
        // one circle.
        double startRadius = Math.hypot(px - c.x(), py - c.y());
        double endRadius = Math.hypot(tx - c.x(), ty - c.y());
        double startAngle = Math.atan2(py - c.y(), px - c.x());
        double endAngle = Math.atan2(ty - c.y(), tx - c.x());
        double sweep = endAngle - startAngle;
        if (Boolean.TRUE.equals(seg.clockwise())) {
            if (sweep >= 0) sweep -= 2 * Math.PI;
        } else {
            if (sweep <= 0) sweep += 2 * Math.PI;
        }
        double startZ = seg.start().z();
        double endZ = seg.end().z();
        // A 90° sweep gives ceil(90/3)=30 steps, that is 29 interior points plus the end; a sweep
        // of 3° or less gives one step and only the end, a chord.
        int segments = Math.max(1, (int) Math.ceil(Math.abs(sweep) / MAX_SEGMENT_ANGLE_RAD));
        // Starting at 1 and stopping before segments leaves both endpoints out of the loop; the
        // start is already present and the exact end is appended after.
        for (int i = 1; i < segments; i++) {
            double f = i / (double) segments;
            double angle = startAngle + sweep * f;
            double radius = startRadius + (endRadius - startRadius) * f;
            double z = startZ + (endZ - startZ) * f;
            out.add(new Vec3(c.x() + radius * Math.cos(angle), c.y() + radius * Math.sin(angle), z));
        }
        out.add(seg.end());
    }
}
