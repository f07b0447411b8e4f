/*
 * Writes the cut-area regions section: one line per operation with polygon and edge counts, plus
 * samples of straight edges that run diagonally. Edge i of a polygon runs from vertex i to vertex
 * i+1, wrapping to vertex 0, and is an arc when edgeArcs holds a non-null entry at i. Tallies for
 * each operation are gathered in a RegionStats, and the number of diagonal samples kept is
 * returned for the summary.
 */
package ca.lanrazo.application.geometry;

import ca.lanrazo.api.dto.geometry.EdgeArcDto;
import ca.lanrazo.api.dto.geometry.PolygonDto;
import ca.lanrazo.api.dto.geometry.PolygonSetDto;
import ca.lanrazo.api.dto.geometry.Vec2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class RegionsSection {

    /** Straight edges whose endpoints differ by more than this on BOTH axes are flagged as diagonals. */
    private static final double DIAGONAL_MIN_OFF_AXIS_MM = 0.5;
    /**
     * At most this many diagonals are kept per operation, so the count returned for one region
     * never exceeds 8 even when more edges qualify.
     */
    private static final int DIAGONAL_SAMPLE_CAP = 8;

    private RegionsSection() {}

    /** Appends the regions section; returns the total diagonal-edge count across all ops. */
    static int append(StringBuilder sb, Map<String, PolygonSetDto> regions) {
        sb.append("\n--- cut-area regions ---\n");
        // An empty map prints a placeholder and the method returns 0.
        if (regions.isEmpty()) sb.append("(none cached)\n");
        int diagonalTotal = 0;
        for (Map.Entry<String, PolygonSetDto> e : regions.entrySet()) {
            diagonalTotal += appendRegion(sb, e.getKey(), e.getValue());
        }
        return diagonalTotal;
    }

    private static int appendRegion(StringBuilder sb, String opId, PolygonSetDto set) {
        RegionStats stats = new RegionStats();
        for (PolygonDto poly : set.polygons()) {
            accumulatePolygon(stats, poly);
        }
        sb.append(String.format(Locale.ROOT,
                "  op %s: polygons=%d arcEdges=%d straightEdges=%d polysWithShortEdgeArcs=%d%s%n",
                opId, set.polygons().size(), stats.arcEdges, stats.straightEdges, stats.shortArcArrays,
                stats.diagonals.isEmpty() ? "" : " DIAGONAL-EDGES=" + stats.diagonals));
        return stats.diagonals.size();
    }

    private static void accumulatePolygon(RegionStats stats, PolygonDto poly) {
        List<Vec2> vs = poly.vertices();
        int n = vs.size();
        List<EdgeArcDto> ea = poly.edgeArcs();
        // A shorter edgeArcs list is counted here, and its missing trailing entries are read as
        // straight edges below.
        if (ea.size() < n) stats.shortArcArrays++;
        for (int i = 0; i < n; i++) {
            EdgeArcDto arc = i < ea.size() ? ea.get(i) : null;
            if (arc == null) {
                stats.straightEdges++;
                // The modulo closes the polygon by linking the last vertex back to the first.
                maybeFlagDiagonal(stats, vs.get(i), vs.get((i + 1) % n));
            } else {
                stats.arcEdges++;
            }
        }
    }

    private static void maybeFlagDiagonal(RegionStats stats, Vec2 a, Vec2 b) {
        double dx = Math.abs(a.x() - b.x());
        double dy = Math.abs(a.y() - b.y());
        // For (0,0)->(2,1), min(2,1)=1 exceeds 0.5 and is flagged; a nearly horizontal
        // (0,0)->(5,0.3) has min 0.3 and is not.
        if (Math.min(dx, dy) > DIAGONAL_MIN_OFF_AXIS_MM && stats.diagonals.size() < DIAGONAL_SAMPLE_CAP) {
            stats.diagonals.add(String.format(Locale.ROOT, "(%.2f,%.2f)->(%.2f,%.2f) len=%.2fmm",
                    a.x(), a.y(), b.x(), b.y(), DiagnosticGeometry.edgeLength(a, b)));
        }
    }

    /**
     * Mutable tally created fresh for each operation's region.
     */
    private static final class RegionStats {
        private int arcEdges;
        private int straightEdges;
        private int shortArcArrays;
        private final List<String> diagonals = new ArrayList<>();
    }
}
