package ca.lanrazo.application.controller.canvas;

import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.geometry.EdgeArcDto;
import ca.lanrazo.api.dto.geometry.PolygonDto;
import ca.lanrazo.api.dto.geometry.PolygonSetDto;
import ca.lanrazo.api.dto.geometry.Vec2;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Opt-in diagnostics for fetched operation regions. The filter is an operation-name substring
 *  (case-insensitive) or "all"; a null filter disables the dump. Matching regions are logged at info level. */
public final class RegionDebugDump {

    private static final Logger LOG = LoggerFactory.getLogger(RegionDebugDump.class);

    /**
     * Null disables the dump; "all" matches every operation.
     */
    private final String filter;

    public RegionDebugDump(String filter) {
        this.filter = filter;
    }

    public boolean matches(String opName) {
        if (filter == null) {
            return false;
        }
        // "all" is matched exactly; any other case, such as "ALL", is treated as a substring.
        // opName must be non-null.
        return "all".equals(filter)
                || opName.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT));
    }

    public void dump(OperationDto op, PolygonSetDto region) {
        // The text is built only for matching ops, so a disabled dump costs no formatting.
        if (matches(op.name())) {
            LOG.info("{}", describe(op, region));
        }
    }

    /** The per-edge arc/straight breakdown of a fetched region; returns the dump text rather than
     *  printing it. */
    public static String describe(OperationDto op, PolygonSetDto region) {
        StringBuilder sb = new StringBuilder(128);
        sb.append("REGION op='").append(op.name()).append("' id=").append(op.id())
                .append(": ").append(region.polygons().size()).append(" polygon(s)");
        int index = 0;
        for (PolygonDto poly : region.polygons()) {
            sb.append("\n  ").append(describePolygon(index++, poly));
        }
        return sb.toString();
    }

    public static String describePolygon(int index, PolygonDto poly) {
        List<Vec2> verts = poly.vertices();
        List<EdgeArcDto> arcs = poly.edgeArcs();
        int straight = 0;
        double maxMismatch = 0.0;
        StringBuilder straightIdx = new StringBuilder();
        for (int i = 0; i < verts.size(); i++) {
            // Edge i runs from vertex i to vertex i+1. A missing or null arc entry counts as
            // straight, so edgeArcs may be shorter than vertices.
            EdgeArcDto arc = i < arcs.size() ? arcs.get(i) : null;
            if (arc == null) {
                straight++;
                if (straightIdx.length() > 0) {
                    straightIdx.append(',');
                }
                straightIdx.append(i); // index of the FROM vertex that opens the straight edge
            } else {
                // A real arc's radius is constant end to end — measure its self-consistency.
                Vec2 from = verts.get(i);
                // Wraps so the last edge closes the ring: with 4 vertices, edge 3 runs from vertex
                // 3 to vertex 0.
                Vec2 to = verts.get((i + 1) % verts.size());
                double rf = Math.hypot(from.x() - arc.center().x(), from.y() - arc.center().y());
                double rt = Math.hypot(to.x() - arc.center().x(), to.y() - arc.center().y());
                // E.g. from at radius 5.00 and to at 5.02 gives a mismatch of 0.02; only the
                // largest across arc edges is kept.
                maxMismatch = Math.max(maxMismatch, Math.abs(rf - rt));
            }
        }
        // Arc count is vertices minus straight edges; arc entries beyond the vertex count are
        // ignored. An empty polygon reports all zeros.
        return "poly[" + index + "]: " + verts.size() + " verts, " + (verts.size() - straight)
                + " arc edges, " + straight + " straight edges"
                + (straight > 0 ? " at [" + straightIdx + "]" : "")
                + "; maxArcRadiusMismatch=" + maxMismatch;
    }
}
