package ca.lanrazo.application.view.canvas;

import ca.lanrazo.api.dto.geometry.EdgeArcDto;
import ca.lanrazo.api.dto.geometry.PolygonDto;
import ca.lanrazo.api.dto.geometry.PolygonSetDto;
import ca.lanrazo.api.dto.geometry.Vec2;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;

/**
 * Builds the cut-area overlay for one operation's region, drawn as a single
 * translucent tinted fill. EVEN_ODD fill makes inner rings holes through the
 * tint.
 *
 * Arc edges render as true circular arcs by delegating to {@link WorldArc}.
 */
final class CutAreaNode {

    /** Translucent tint for the cut-area overlay. */
    private static final Color CUT_AREA_FILL = Color.web("#4fc3f733");

    private CutAreaNode() {}

    /** Builds the overlay Path for the given region. */
    static Path build(PolygonSetDto region) {
        // Each ring becomes its own subpath starting with a MoveTo. Under EVEN_ODD, any area
        // covered an even number of times shows no tint, so inner rings cut holes whatever their
        // winding.
        List<PathElement> elements = new ArrayList<>();
        for (PolygonDto ring : region.polygons()) {
            appendRing(elements, ring);
        }
        Path path = new Path(elements);
        path.setFillRule(FillRule.EVEN_ODD);
        path.setFill(CUT_AREA_FILL);
        // The overlay is fill only, with no outline stroke.
        path.setStroke(null);
        path.setManaged(false);
        return path;
    }

    /** Appends one closed ring, rendering arc edges as true circular arcs. */
    private static void appendRing(List<PathElement> elements, PolygonDto ring) {
        List<Vec2> vertices = ring.vertices();
        int n = vertices.size();
        // An empty ring adds nothing, so no lone MoveTo is left in the path.
        if (n == 0) {
            return;
        }
        List<EdgeArcDto> edgeArcs = ring.edgeArcs();
        Vec2 first = vertices.get(0);
        elements.add(new MoveTo(first.x(), first.y()));
        for (int i = 0; i < n; i++) {
            Vec2 from = vertices.get(i);
            // The modulo wraps the last edge back to vertex 0, so there are n edges for n vertices
            // and the closing edge can also be an arc.
            Vec2 to = vertices.get((i + 1) % n);
            // A missing entry (the list is shorter than the vertices) or a null entry draws a
            // straight edge.
            EdgeArcDto arc = i < edgeArcs.size() ? edgeArcs.get(i) : null;
            if (arc == null) {
                elements.add(new LineTo(to.x(), to.y()));
            } else {
                // Bulge handedness is left-normal (CCW in map) so invert sweep.
                WorldArc.appendTo(elements,
                        from.x(), from.y(), to.x(), to.y(),
                        arc.center().x(), arc.center().y(),
                        !arc.clockwise());
            }
        }
        // The last edge already returns to the first vertex; ClosePath marks the subpath as closed
        // for filling.
        elements.add(new ClosePath());
    }
}
