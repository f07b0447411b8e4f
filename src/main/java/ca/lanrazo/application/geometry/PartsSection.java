/*
 * Writes the parts section of the render report: for each part, one line per path with its
 * segment, arc and tessellated point counts, and the indices of arcs that tessellation reduces to
 * a single straight chord. Each path's geometry is fetched through the lookup, and each path's
 * chorded count is summed and returned for the summary line. The chord test repeats PathPolyline's
 * step-count formula, so a flag predicts what the tessellator actually emits.
 */
package ca.lanrazo.application.geometry;

import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathGeometryDto;
import ca.lanrazo.api.dto.geometry.PathSegmentDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class PartsSection {

    /**
     * Same value as PathPolyline's sampling angle; with the same ceiling formula, an arc sweeping
     * 2° gives ceil(2/3)=1 step and can be flagged, while 4° gives 2 steps and is not.
     */
    private static final double MAX_SEGMENT_ANGLE_RAD = Math.toRadians(3.0);

    private PartsSection() {}

    /** Appends the parts section; returns the total chorded-arc count across all paths. */
    static int append(StringBuilder sb, List<ProjectStateDto.PartStateDto> parts,
                      RenderDiagnostics.GeometryLookup geom) {
        int chordTotal = 0;
        sb.append("\n--- parts ---\n");
        for (ProjectStateDto.PartStateDto part : parts) {
            sb.append("part '").append(part.part().name())
                    .append("' id=").append(part.part().id()).append('\n');
            for (PathDto path : part.paths()) {
                // A path without cached geometry adds 0, so it never raises the total.
                chordTotal += appendPath(sb, geom, path);
            }
        }
        return chordTotal;
    }

    private static int appendPath(StringBuilder sb, RenderDiagnostics.GeometryLookup geom,
                                  PathDto path) {
        PathGeometryDto g = geom.geometryOf(path.id());
        if (g == null) {
            sb.append("  path ").append(path.id()).append(": <no cached geometry>\n");
            return 0;
        }
        List<PathSegmentDto> segs = g.segments();
        // Each entry reads as segmentIndex{detail}; the list size is this path's chorded count.
        List<String> chorded = collectChordedArcs(segs);
        // The point count comes from the real tessellator, so chorded arcs show up here as too few
        // points.
        int pts = PathPolyline.tessellate(g).size();
        sb.append(String.format(Locale.ROOT,
                "  path %s '%s': segs=%d arcs=%d points=%d%s%n",
                path.id(), path.name(), segs.size(), countArcs(segs), pts,
                chorded.isEmpty() ? "" : " CHORDED-ARCS@" + chorded));
        return chorded.size();
    }

    private static List<String> collectChordedArcs(List<PathSegmentDto> segs) {
        List<String> chorded = new ArrayList<>();
        for (int i = 0; i < segs.size(); i++) {
            PathSegmentDto s = segs.get(i);
            if ("arc".equals(s.type()) && arcTessellatesToChord(s)) {
                chorded.add(i + "{" + chordDetail(s) + "}");
            }
        }
        return chorded;
    }

    /**
     * Counts every segment typed arc, including those lacking a center or direction, which the
     * tessellator draws as straight.
     */
    private static int countArcs(List<PathSegmentDto> segs) {
        int arcs = 0;
        for (PathSegmentDto s : segs) {
            if ("arc".equals(s.type())) arcs++;
        }
        return arcs;
    }

    /**
     * True when an arc tessellates to a single chord: its sweep fits in one
     * MAX_SEGMENT_ANGLE_RAD step and its radius exceeds 0.05 mm. Arcs without
     * a center or direction always count as chords.
     */
    static boolean arcTessellatesToChord(PathSegmentDto s) {
        // Without a center or direction PathPolyline emits only the end vertex, which is a chord,
        // so these are flagged whatever their sweep.
        if (s.center() == null || s.clockwise() == null) return true;
        double sweep = DiagnosticGeometry.arcSweep(s.start(), s.end(), s.center(),
                Boolean.TRUE.equals(s.clockwise()));
        int segments = Math.max(1, (int) Math.ceil(Math.abs(sweep) / MAX_SEGMENT_ANGLE_RAD));
        double radius = Math.hypot(s.start().x() - s.center().x(), s.start().y() - s.center().y());
        // Both conditions must hold; an arc with a radius of 0.05 mm or less is not reported even
        // when it tessellates to one step.
        return segments <= 1 && radius > 0.05;
    }

    static String chordDetail(PathSegmentDto s) {
        // Same null guard as the predicate, so the detail is no-center exactly when that branch
        // flagged the arc.
        if (s.center() == null || s.clockwise() == null) return "no-center";
        double sweep = DiagnosticGeometry.arcSweep(s.start(), s.end(), s.center(),
                Boolean.TRUE.equals(s.clockwise()));
        double radius = Math.hypot(s.start().x() - s.center().x(), s.start().y() - s.center().y());
        double chord = DiagnosticGeometry.dist2d(s.start().x(), s.start().y(), s.end().x(), s.end().y());
        return String.format(Locale.ROOT, "sweep=%.3f\u00b0 r=%.3fmm chord=%.3fmm center=(%.3f,%.3f)",
                Math.toDegrees(sweep), radius, chord, s.center().x(), s.center().y());
    }
}
