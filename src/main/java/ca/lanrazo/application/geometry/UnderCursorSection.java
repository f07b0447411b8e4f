/*
 * Builds the under-cursor part of the diagnostics report, listing source paths, toolpath segments
 * and operation regions close to the pointer position. append derives a hit tolerance and a search
 * radius from the zoom. Each category then collects Hit records of distance and text, and emitHits
 * sorts, marks and caps each list. Categories are written in a fixed order: paths, toolpath moves,
 * operations.
 */
package ca.lanrazo.application.geometry;

import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathGeometryDto;
import ca.lanrazo.api.dto.geometry.PolygonSetDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.toolpath.ToolMoveDto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class UnderCursorSection {
    /** Max closest-element lines listed per under-cursor category. */
    private static final int UNDER_CURSOR_CAP = 8;

    private UnderCursorSection() {
    }

    static void append(StringBuilder sb, List<ProjectStateDto.PartStateDto> parts, RenderDiagnostics.GeometryLookup geom,
            Map<String, PolygonSetDto> regions, Map<String, String> operationLabels,
            List<ToolMoveDto> toolpathMoves, double zoom, double mx, double my) {
        sb.append("\n--- under cursor ---\n");
        // A NaN coordinate means there is no pointer position, so none of the three categories is
        // written.
        if (Double.isNaN(mx) || Double.isNaN(my)) {
            sb.append("(no pointer)\n");
            return;
        }
        // A non-positive zoom falls back to 1. Both radii shrink as zoom grows but have floors: at
        // zoom 4, tol = max(0.5, 1.5) = 1.5 mm and near = max(5, 10) = 10 mm; at zoom 20 they
        // bottom out at 0.5 mm and 5 mm.
        double z = zoom <= 0 ? 1.0 : zoom;
        double tol = Math.max(0.5, 6.0 / z);
        double near = Math.max(5.0, 40.0 / z);
        sb.append(String.format(Locale.ROOT, "point=(%.3f,%.3f) tol=%.3fmm nearRadius=%.3fmm%n",
                mx, my, tol, near));
        appendPaths(sb, parts, geom, mx, my, tol, near);
        appendMoves(sb, toolpathMoves, mx, my, tol, near);
        appendOperations(sb, regions, operationLabels == null ? Map.of() : operationLabels, mx, my, near);
    }

    /** A measured element near the cursor, with its distance and one-line description. */
    private record Hit(double dist, String line) {
    }

    private static void appendPaths(StringBuilder sb, List<ProjectStateDto.PartStateDto> parts,
            RenderDiagnostics.GeometryLookup geom, double mx, double my, double tol, double near) {
        sb.append("paths:\n");
        List<Hit> hits = new ArrayList<>();
        for (ProjectStateDto.PartStateDto part : parts) {
            String partName = part.part().name();
            for (PathDto path : part.paths()) {
                PathGeometryDto g = geom.geometryOf(path.id());
                // Paths whose geometry the lookup does not provide are skipped; the others are
                // measured against their tessellated polyline.
                if (g != null) {
                    double d = DiagnosticGeometry.distanceToPolyline(mx, my, PathPolyline.tessellate(g));
                    if (d <= near) {
                        hits.add(new Hit(d, String.format(Locale.ROOT, "  path %s '%s' part '%s' dist=%.3fmm",
                                path.id(), path.name(), partName, d)));
                    }
                }
            }
        }
        emitHits(sb, hits, tol);
    }

    private static void appendMoves(StringBuilder sb, List<ToolMoveDto> toolpathMoves, double mx, double my,
            double tol, double near) {
        sb.append("toolpath moves:\n");
        List<ToolMoveDto> moves = toolpathMoves == null ? List.of() : toolpathMoves;
        List<Hit> hits = new ArrayList<>();
        Vec3 prev = null;
        for (int i = 0; i < moves.size(); i++) {
            ToolMoveDto mv = moves.get(i);
            if (!mv.positional()) {
                continue;
            }
            // Each positional move is measured as a straight segment from the previous positional
            // target, so arcs are treated as their chord and the first positional move adds no
            // hit.
            if (prev != null) {
                double d = DiagnosticGeometry.distanceToSegment(mx, my, prev.x(), prev.y(), mv.target().x(), mv.target().y());
                if (d <= near) {
                    // The index i is the position in the full list, counting skipped
                    // non-positional moves, so it matches the move numbers printed by
                    // ToolpathSection.
                    hits.add(new Hit(d, formatMoveHit(i, prev, mv, d)));
                }
            }
            prev = mv.target();
        }
        emitHits(sb, hits, tol);
    }

    private static String formatMoveHit(int i, Vec3 prev, ToolMoveDto mv, double d) {
        // Repeats the ToolpathSection marker for arcs that have no center.
        String flag = (ToolpathSection.isArcMove(mv.type()) && mv.arcCenter() == null) ? " ARC-NO-CENTER" : "";
        return String.format(Locale.ROOT, "  move %d %s dist=%.3fmm (%.2f,%.2f)->(%.2f,%.2f)%s",
                i, mv.type(), d, prev.x(), prev.y(), mv.target().x(), mv.target().y(), flag);
    }

    private static void appendOperations(StringBuilder sb, Map<String, PolygonSetDto> regions,
            Map<String, String> operationLabels, double mx, double my, double near) {
        sb.append("operations:\n");
        List<Hit> hits = new ArrayList<>();
        for (Map.Entry<String, PolygonSetDto> e : regions.entrySet()) {
            String label = operationLabels.getOrDefault(e.getKey(), e.getKey());
            if (DiagnosticGeometry.regionContainsPoint(e.getValue(), mx, my)) {
                // A dist of -1 sorts containing regions ahead of every measured hit and keeps them
                // from getting [nearest] or [HIT].
                hits.add(new Hit(-1.0, String.format(Locale.ROOT, "  %s op=%s (region contains point)",
                        label, e.getKey())));
            } else {
                double d = DiagnosticGeometry.distanceToRegionEdges(e.getValue(), mx, my);
                if (d <= near) {
                    hits.add(new Hit(d, String.format(Locale.ROOT, "  %s op=%s region dist=%.3fmm",
                            label, e.getKey(), d)));
                }
            }
        }
        // A NaN tolerance turns off [HIT] marks, so operations are only ordered by distance.
        emitHits(sb, hits, Double.NaN);
    }

    /** Sort hits nearest-first, mark the nearest and any within {@code tol}, cap the list. */
    private static void emitHits(StringBuilder sb, List<Hit> hits, double tol) {
        if (hits.isEmpty()) {
            sb.append("  (none nearby)\n");
            return;
        }
        // List.sort is stable, so equal distances keep their collection order.
        hits.sort(Comparator.comparingDouble(Hit::dist));
        int shown = Math.min(hits.size(), UNDER_CURSOR_CAP);
        for (int i = 0; i < shown; i++) {
            Hit h = hits.get(i);
            // If a containing region sorts first, no line gets [nearest], since only index 0 can
            // carry it.
            String mark = i == 0 && h.dist() >= 0 ? " [nearest]" : "";
            // [HIT] needs a non-negative distance within tol, and the nearest line can carry it as
            // well.
            String hit = !Double.isNaN(tol) && h.dist() >= 0 && h.dist() <= tol ? " [HIT]" : "";
            sb.append(h.line()).append(mark).append(hit).append('\n');
        }
        // With 11 hits and a cap of 8, this prints "... 3 more nearby".
        if (hits.size() > shown) {
            sb.append("  ... ").append(hits.size() - shown).append(" more nearby\n");
        }
    }
}
