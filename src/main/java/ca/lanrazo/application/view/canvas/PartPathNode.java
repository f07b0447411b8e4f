package ca.lanrazo.application.view.canvas;

import ca.lanrazo.api.dto.geometry.PathGeometryDto;
import ca.lanrazo.api.dto.geometry.PathSegmentDto;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

/**
 * Builds a part's wireframe outline as a single {@link Path}: line segments
 * become {@link LineTo}, arc segments become true arcs via {@link WorldArc}.
 */
final class PartPathNode {

    private PartPathNode() {}

    /** Builds the outline Path for the given part path geometry. */
    static Path build(PathGeometryDto geometry) {
        List<PathSegmentDto> segments = geometry.segments();
        List<PathElement> elements = new ArrayList<>();
        // Requires at least one segment. Only the first start point is emitted, so each later
        // segment must start where the previous one ended.
        PathSegmentDto first = segments.get(0);
        elements.add(new MoveTo(first.start().x(), first.start().y()));
        for (PathSegmentDto seg : segments) {
            // An "arc" segment without a center or a direction is drawn as a straight chord to its
            // end.
            if ("arc".equals(seg.type())
                    && seg.center() != null && seg.clockwise() != null) {
                // The bulge handedness is left-normal (CCW in the canvas's
                // Y-up world), so invert the swept direction.
                WorldArc.appendTo(elements,
                        seg.start().x(), seg.start().y(),
                        seg.end().x(), seg.end().y(),
                        seg.center().x(), seg.center().y(),
                        !seg.clockwise());
            } else {
                elements.add(new LineTo(seg.end().x(), seg.end().y()));
            }
        }
        Path path = new Path(elements);
        // Outline only. ROUND caps and joins smooth the corners where segments meet.
        path.setFill(null);
        path.setStrokeLineCap(StrokeLineCap.ROUND);
        path.setStrokeLineJoin(StrokeLineJoin.ROUND);
        path.setManaged(false);
        return path;
    }
}
