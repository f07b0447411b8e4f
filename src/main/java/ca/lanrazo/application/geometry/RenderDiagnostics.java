package ca.lanrazo.application.geometry;

import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.geometry.PathGeometryDto;
import ca.lanrazo.api.dto.geometry.PathSegmentDto;
import ca.lanrazo.api.dto.geometry.PolygonSetDto;
import ca.lanrazo.api.dto.toolpath.ToolMoveDto;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Read-only diagnostic report over cached render geometry.
 *
 * <p>Examines part {@link PathGeometryDto} segments, cut-area
 * {@link PolygonSetDto} regions, toolpath moves and the current mouse
 * position to flag cases where a straight line is produced where an arc is
 * expected.</p>
 */
public final class RenderDiagnostics {

    private RenderDiagnostics() {}

    /**
     * Builds the multi-section report, in the order
     * parts then toolpath then regions then under-cursor then summary.
     */
    public static String report(List<ProjectStateDto.PartStateDto> parts,
                                GeometryLookup geom,
                                Map<String, PolygonSetDto> regions,
                                Map<String, String> operationLabels,
                                List<ToolMoveDto> toolpathMoves,
                                double panX, double panY, double zoom,
                                double width, double height,
                                double mouseWorldX, double mouseWorldY) {
        // This is an initial capacity only; the builder grows as needed.
        StringBuilder sb = new StringBuilder(4096);
        sb.append("=== LanraZo render report ===\n");
        // Locale.ROOT keeps '.' as the decimal separator regardless of the default locale.
        sb.append(String.format(Locale.ROOT,
                "view: panX=%.3f panY=%.3f zoom=%.5f canvas=%.0fx%.0f%n",
                panX, panY, zoom, width, height));

        // Each section writes into sb in call order, so this order is the report order.
        int chordTotal = PartsSection.append(sb, parts, geom);
        // The indices follow the summary labels: [0] arcs without a center, [1] chorded arcs, [2]
        // entry moves.
        int[] toolpathCounts = ToolpathSection.append(sb, toolpathMoves);
        int diagonalTotal = RegionsSection.append(sb, regions);
        UnderCursorSection.append(sb, parts, geom, regions, operationLabels, toolpathMoves, zoom,
                mouseWorldX, mouseWorldY);

        sb.append("\nSUMMARY: chordedArcSegments=").append(chordTotal)
                .append(" regionDiagonalEdges=").append(diagonalTotal)
                .append(" toolpathArcNoCenter=").append(toolpathCounts[0])
                .append(" toolpathArcChorded=").append(toolpathCounts[1])
                .append(" entryMoves=").append(toolpathCounts[2])
                .append('\n');
        return sb.toString();
    }

    /** Looks up the cached geometry of a path by its id. */
    @FunctionalInterface
    public interface GeometryLookup {
        /**
         * May return null. PartsSection then prints a placeholder line for that path.
         */
        PathGeometryDto geometryOf(String pathId);
    }

    /** Package-visible classification predicates. */
    static boolean arcTessellatesToChord(PathSegmentDto s) {
        return PartsSection.arcTessellatesToChord(s);
    }

    static String chordDetail(PathSegmentDto s) {
        return PartsSection.chordDetail(s);
    }
}
