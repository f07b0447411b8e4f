// Stand-in for the LanraZo API (server): plane geometry for the toolpath engine, written from the application's callers.
package ca.lanrazo.server.toolpath;

import ca.lanrazo.api.dto.geometry.PathGeometryDto;
import ca.lanrazo.api.dto.geometry.PathSegmentDto;
import ca.lanrazo.api.dto.geometry.PolygonDto;
import ca.lanrazo.api.dto.geometry.Vec2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Polylines, loops and their offsets in the XY plane. */
final class Geom {

    /** Largest distance between a flattened arc and its chords, mm. */
    static final double TOLERANCE = 0.01;
    private static final double EPS = 1e-9;
    /** Turns below this angle join offset edges with a mitre instead of an arc. */
    private static final double ARC_TURN = Math.toRadians(15);

    private Geom() {
    }

    record P(double x, double y) {
    }

    /** A point of a tool path; the move arriving at it is an arc around (cx, cy) when {@code arc}. */
    record Node(double x, double y, boolean arc, double cx, double cy, boolean cw) {
        static Node line(double x, double y) {
            return new Node(x, y, false, 0, 0, false);
        }
    }

    /** The path as nodes: its start, then one node per segment end (arcs kept). */
    static List<Node> nodes(PathGeometryDto g) {
        List<Node> out = new ArrayList<>();
        for (PathSegmentDto s : g.segments()) {
            if (out.isEmpty()) {
                out.add(Node.line(s.start().x(), s.start().y()));
            }
            if ("arc".equals(s.type()) && s.center() != null) {
                out.add(new Node(s.end().x(), s.end().y(), true, s.center().x(), s.center().y(),
                        Boolean.TRUE.equals(s.clockwise())));
            } else {
                out.add(Node.line(s.end().x(), s.end().y()));
            }
        }
        return out;
    }

    static boolean closedGeometry(PathGeometryDto g) {
        List<PathSegmentDto> s = g.segments();
        if (s.isEmpty()) {
            return false;
        }
        return dist(s.get(0).start().x(), s.get(0).start().y(), s.get(s.size() - 1).end().x(),
                s.get(s.size() - 1).end().y()) < 1e-6;
    }

    /** Nodes with every arc replaced by chords. */
    static List<P> flatten(List<Node> nodes) {
        List<P> out = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            Node n = nodes.get(i);
            if (n.arc() && i > 0) {
                Node prev = nodes.get(i - 1);
                out.addAll(arcPoints(prev.x(), prev.y(), n));
            } else {
                out.add(new P(n.x(), n.y()));
            }
        }
        return out;
    }

    /** The chord points of the arc from (x0, y0) to n, excluding the start. */
    static List<P> arcPoints(double x0, double y0, Node n) {
        double r = dist(x0, y0, n.cx(), n.cy());
        double sweep = sweep(x0, y0, n);
        double a0 = Math.atan2(y0 - n.cy(), x0 - n.cx());
        double step = r <= TOLERANCE ? sweep : 2 * Math.acos(1 - TOLERANCE / r);
        int steps = (int) Math.min(720, Math.max(2, Math.ceil(sweep / step)));
        List<P> out = new ArrayList<>();
        for (int k = 1; k < steps; k++) {
            double a = a0 + (n.cw() ? -1 : 1) * sweep * k / steps;
            out.add(new P(n.cx() + r * Math.cos(a), n.cy() + r * Math.sin(a)));
        }
        out.add(new P(n.x(), n.y()));
        return out;
    }

    /** The arc's sweep in (0, 2pi]; a start equal to the end is a full circle. */
    static double sweep(double x0, double y0, Node n) {
        double a0 = Math.atan2(y0 - n.cy(), x0 - n.cx());
        double a1 = Math.atan2(n.y() - n.cy(), n.x() - n.cx());
        double s = n.cw() ? a0 - a1 : a1 - a0;
        while (s <= 1e-9) {
            s += 2 * Math.PI;
        }
        while (s > 2 * Math.PI + 1e-9) {
            s -= 2 * Math.PI;
        }
        return s;
    }

    /** A closed ring: the flattened loop without its repeated last point. */
    static List<P> ring(List<Node> loop) {
        List<P> pts = flatten(loop);
        if (pts.size() > 1 && dist(pts.get(0), pts.get(pts.size() - 1)) < 1e-6) {
            pts = new ArrayList<>(pts.subList(0, pts.size() - 1));
        }
        return pts;
    }

    static double signedArea(List<P> ring) {
        double a = 0;
        for (int i = 0; i < ring.size(); i++) {
            P p = ring.get(i);
            P q = ring.get((i + 1) % ring.size());
            a += p.x() * q.y() - q.x() * p.y();
        }
        return a / 2;
    }

    static List<P> ccw(List<P> ring) {
        if (signedArea(ring) >= 0) {
            return ring;
        }
        List<P> r = new ArrayList<>(ring);
        Collections.reverse(r);
        return r;
    }

    /** The loop reversed: node order flipped, each arc's winding flipped. */
    static List<Node> reverse(List<Node> loop) {
        List<Node> out = new ArrayList<>();
        for (int i = loop.size() - 1; i >= 0; i--) {
            Node n = loop.get(i);
            if (out.isEmpty()) {
                out.add(Node.line(n.x(), n.y()));
            }
            if (i > 0) {
                Node prev = loop.get(i - 1);
                out.add(n.arc() ? new Node(prev.x(), prev.y(), true, n.cx(), n.cy(), !n.cw())
                        : Node.line(prev.x(), prev.y()));
            }
        }
        return out;
    }

    /** Whether the loop runs counter-clockwise. */
    static boolean isCcw(List<Node> loop) {
        return signedArea(ring(loop)) >= 0;
    }

    /** A closed ring as a loop of line nodes ending where it starts. */
    static List<Node> loopOf(List<P> ring) {
        List<Node> out = new ArrayList<>();
        for (P p : ring) {
            out.add(Node.line(p.x(), p.y()));
        }
        out.add(Node.line(ring.get(0).x(), ring.get(0).y()));
        return out;
    }

    private record Line(double px, double py, double dx, double dy) {
    }

    /**
     * The ring (counter-clockwise) offset by {@code d}: outward when positive, inward when negative.
     * Corners where the offset edges part are joined by arcs around the corner, the others by
     * mitres; edges the offset turns round are dropped. Null when the ring vanishes.
     */
    static List<Node> offset(List<P> ringIn, double d) {
        List<P> ring = ccw(ringIn);
        List<Line> lines = new ArrayList<>();
        for (int i = 0; i < ring.size(); i++) {
            P p = ring.get(i);
            P q = ring.get((i + 1) % ring.size());
            double len = dist(p, q);
            if (len < 1e-7) {
                continue;
            }
            Line l = new Line(p.x(), p.y(), (q.x() - p.x()) / len, (q.y() - p.y()) / len);
            if (!lines.isEmpty()) {
                Line last = lines.get(lines.size() - 1);
                if (Math.abs(cross(last, l)) < 1e-9 && dot(last, l) > 0) {
                    continue;
                }
            }
            lines.add(l);
        }
        if (lines.size() >= 2 && Math.abs(cross(lines.get(lines.size() - 1), lines.get(0))) < 1e-9
                && dot(lines.get(lines.size() - 1), lines.get(0)) > 0) {
            lines.set(0, lines.remove(lines.size() - 1));
        }
        if (d == 0) {
            return loopOf(ring);
        }
        while (lines.size() >= 3) {
            int n = lines.size();
            // Corner i joins line i-1 to line i.
            P[] corner = new P[n];
            boolean[] gap = new boolean[n];
            P[] in = new P[n];
            P[] out = new P[n];
            boolean parallel = false;
            for (int i = 0; i < n; i++) {
                Line a = lines.get((i + n - 1) % n);
                Line b = lines.get(i);
                corner[i] = intersect(a, b);
                if (corner[i] == null) {
                    parallel = true;
                    break;
                }
                double c = cross(a, b);
                double turn = Math.atan2(Math.abs(c), dot(a, b));
                P ea = new P(corner[i].x() + d * a.dy(), corner[i].y() - d * a.dx());
                P eb = new P(corner[i].x() + d * b.dy(), corner[i].y() - d * b.dx());
                if (d * c > 0 && turn > ARC_TURN) {
                    gap[i] = true;
                    in[i] = ea;
                    out[i] = eb;
                } else {
                    double k = 1 + dot(a, b);
                    double mx = corner[i].x() + d * (a.dy() + b.dy()) / k;
                    double my = corner[i].y() - d * (a.dx() + b.dx()) / k;
                    in[i] = new P(mx, my);
                    out[i] = in[i];
                }
            }
            if (parallel) {
                return null;
            }
            int reversed = -1;
            for (int i = 0; i < n; i++) {
                P s = out[i];
                P e = in[(i + 1) % n];
                Line l = lines.get(i);
                if ((e.x() - s.x()) * l.dx() + (e.y() - s.y()) * l.dy() < -1e-9) {
                    reversed = i;
                    break;
                }
            }
            if (reversed >= 0) {
                lines.remove(reversed);
                continue;
            }
            List<Node> loop = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                loop.add(Node.line(in[i].x(), in[i].y()));
                if (gap[i]) {
                    loop.add(new Node(out[i].x(), out[i].y(), true, corner[i].x(), corner[i].y(), d < 0));
                }
            }
            loop.add(Node.line(in[0].x(), in[0].y()));
            double area = signedArea(ring(loop));
            return area > EPS ? loop : null;
        }
        return null;
    }

    private static double cross(Line a, Line b) {
        return a.dx() * b.dy() - a.dy() * b.dx();
    }

    private static double dot(Line a, Line b) {
        return a.dx() * b.dx() + a.dy() * b.dy();
    }

    private static P intersect(Line a, Line b) {
        double c = cross(a, b);
        if (Math.abs(c) < 1e-12) {
            // Collinear and same direction: the corner is the start of b.
            return dot(a, b) > 0 ? new P(b.px(), b.py()) : null;
        }
        double t = ((b.px() - a.px()) * b.dy() - (b.py() - a.py()) * b.dx()) / c;
        return new P(a.px() + t * a.dx(), a.py() + t * a.dy());
    }

    static double dist(P a, P b) {
        return dist(a.x(), a.y(), b.x(), b.y());
    }

    static double dist(double x0, double y0, double x1, double y1) {
        return Math.hypot(x1 - x0, y1 - y0);
    }

    /** Length of a polyline. */
    static double length(List<P> pts) {
        double l = 0;
        for (int i = 1; i < pts.size(); i++) {
            l += dist(pts.get(i - 1), pts.get(i));
        }
        return l;
    }

    /** The point at arc length {@code s} along the polyline. */
    static P pointAt(List<P> pts, double s) {
        double acc = 0;
        for (int i = 1; i < pts.size(); i++) {
            double l = dist(pts.get(i - 1), pts.get(i));
            if (acc + l >= s && l > 0) {
                double t = (s - acc) / l;
                P a = pts.get(i - 1);
                P b = pts.get(i);
                return new P(a.x() + t * (b.x() - a.x()), a.y() + t * (b.y() - a.y()));
            }
            acc += l;
        }
        return pts.get(pts.size() - 1);
    }

    /** Arc length along the polyline of the point on it nearest (x, y), and that distance. */
    static double[] project(List<P> pts, double x, double y) {
        double best = Double.MAX_VALUE;
        double bestS = 0;
        double acc = 0;
        for (int i = 1; i < pts.size(); i++) {
            P a = pts.get(i - 1);
            P b = pts.get(i);
            double l = dist(a, b);
            double t = l == 0 ? 0 : ((x - a.x()) * (b.x() - a.x()) + (y - a.y()) * (b.y() - a.y())) / (l * l);
            t = Math.max(0, Math.min(1, t));
            double dd = dist(x, y, a.x() + t * (b.x() - a.x()), a.y() + t * (b.y() - a.y()));
            if (dd < best) {
                best = dd;
                bestS = acc + t * l;
            }
            acc += l;
        }
        return new double[] {bestS, best};
    }

    /** min x, min y, max x, max y. */
    static double[] bounds(List<P> pts) {
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (P p : pts) {
            b[0] = Math.min(b[0], p.x());
            b[1] = Math.min(b[1], p.y());
            b[2] = Math.max(b[2], p.x());
            b[3] = Math.max(b[3], p.y());
        }
        return b;
    }

    static boolean inside(List<P> ring, double x, double y) {
        boolean in = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            P a = ring.get(i);
            P b = ring.get(j);
            if ((a.y() > y) != (b.y() > y) && x < (b.x() - a.x()) * (y - a.y()) / (b.y() - a.y()) + a.x()) {
                in = !in;
            }
        }
        return in;
    }

    /** The x intervals of the scan line y inside the rings (even-odd), sorted. */
    static List<double[]> scan(List<List<P>> rings, double y) {
        List<Double> xs = new ArrayList<>();
        for (List<P> ring : rings) {
            for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
                P a = ring.get(i);
                P b = ring.get(j);
                if ((a.y() > y) != (b.y() > y)) {
                    xs.add((b.x() - a.x()) * (y - a.y()) / (b.y() - a.y()) + a.x());
                }
            }
        }
        Collections.sort(xs);
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i + 1 < xs.size(); i += 2) {
            if (xs.get(i + 1) - xs.get(i) > 1e-6) {
                out.add(new double[] {xs.get(i), xs.get(i + 1)});
            }
        }
        return out;
    }

    /** Whether the segment crosses an edge of any ring. */
    static boolean crosses(List<List<P>> rings, P s, P e) {
        for (List<P> ring : rings) {
            for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
                if (segmentsCross(s, e, ring.get(j), ring.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean segmentsCross(P a, P b, P c, P d) {
        double d1 = orient(c, d, a);
        double d2 = orient(c, d, b);
        double d3 = orient(a, b, c);
        double d4 = orient(a, b, d);
        return d1 * d2 < -1e-12 && d3 * d4 < -1e-12;
    }

    private static double orient(P a, P b, P c) {
        return (b.x() - a.x()) * (c.y() - a.y()) - (b.y() - a.y()) * (c.x() - a.x());
    }

    static List<P> circle(double cx, double cy, double r) {
        List<P> out = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            double a = 2 * Math.PI * i / 32;
            out.add(new P(cx + r * Math.cos(a), cy + r * Math.sin(a)));
        }
        return out;
    }

    static List<P> rect(double x0, double y0, double x1, double y1) {
        return List.of(new P(x0, y0), new P(x1, y0), new P(x1, y1), new P(x0, y1));
    }

    static PolygonDto polygon(List<P> ring) {
        List<Vec2> v = new ArrayList<>();
        for (P p : ring) {
            v.add(new Vec2(p.x(), p.y()));
        }
        return new PolygonDto(v, new ArrayList<>());
    }

    static List<P> ring(PolygonDto poly) {
        List<P> out = new ArrayList<>();
        for (Vec2 v : poly.vertices()) {
            out.add(new P(v.x(), v.y()));
        }
        return out;
    }

    /** Area of rings under the even-odd rule: a ring inside an odd number of others is a hole. */
    static double evenOddArea(List<List<P>> rings) {
        double total = 0;
        for (int i = 0; i < rings.size(); i++) {
            List<P> r = rings.get(i);
            if (r.size() < 3) {
                continue;
            }
            int depth = 0;
            for (int j = 0; j < rings.size(); j++) {
                if (j != i && rings.get(j).size() >= 3 && inside(rings.get(j), r.get(0).x(), r.get(0).y())) {
                    depth++;
                }
            }
            total += (depth % 2 == 0 ? 1 : -1) * Math.abs(signedArea(r));
        }
        return Math.max(0, total);
    }
}
