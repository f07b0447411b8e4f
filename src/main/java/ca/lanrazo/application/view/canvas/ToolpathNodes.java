package ca.lanrazo.application.view.canvas;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.paint.Color;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Shape;

/**
 * Builds the toolpath segments as {@link Shape} nodes for the retained scene
 * graph.
 *
 * <p>Segments are grouped by (cutting, color); each group becomes a single
 * unclosed {@link Path} made of one {@link MoveTo} plus a line or arc per
 * move, stroked in the group's color.
 */
final class ToolpathNodes {

    private ToolpathNodes() {}

    /**
     * A built toolpath Shape plus whether it draws cutting geometry.
     */
    record Built(Shape node, boolean cutting) {}

    /** Grouping key for toolpath batches; relies on record equality over the
     *  color value. */
    private record Style(boolean cutting, Color color) {}

    /**
     * Builds one Path per distinct (cutting, color) style, in first-seen
     * order, drawn in world space.
     */
    static List<Built> build(List<ToolpathSegments.Segment> segments) {
        // LinkedHashMap keeps styles in first-seen order, so the output order, and with it which
        // path paints over which, follows the segment order.
        Map<Style, List<PathElement>> byStyle = new LinkedHashMap<>();
        for (ToolpathSegments.Segment seg : segments) {
            // Equal cutting flag and equal Color share one Path, which keeps the node count at the
            // number of distinct styles instead of the number of moves.
            List<PathElement> elements = byStyle.computeIfAbsent(
                    new Style(seg.cutting(), seg.color()),
                    k -> new ArrayList<>());
            appendSubpath(elements, seg);
        }
        List<Built> out = new ArrayList<>(byStyle.size());
        for (Map.Entry<Style, List<PathElement>> entry : byStyle.entrySet()) {
            Path path = new Path(entry.getValue());
            path.setStroke(entry.getKey().color());
            path.setFill(null);
            path.setManaged(false);
            // The cutting flag travels with the node so callers can tell cutting paths from
            // traverse paths.
            out.add(new Built(path, entry.getKey().cutting()));
        }
        return out;
    }

    /** Appends one toolpath move as {@link MoveTo} + a line or a true circular
     *  arc. Paths stay unclosed. */
    private static void appendSubpath(List<PathElement> elements, ToolpathSegments.Segment seg) {
        // Each move starts its own subpath, so moves in a shared Path never join up. No ClosePath
        // is added, so no closing edge is drawn.
        elements.add(new MoveTo(seg.startX(), seg.startY()));
        if (seg.arc()) {
            // ccw is passed through unchanged here, unlike the part and cut-area outlines, which
            // invert their clockwise flag.
            WorldArc.appendTo(elements,
                    seg.startX(), seg.startY(), seg.endX(), seg.endY(),
                    seg.centerX(), seg.centerY(), seg.ccw());
        } else {
            elements.add(new LineTo(seg.endX(), seg.endY()));
        }
    }
}
