// Stand-in for the LanraZo API server: part and path geometry with their modifiers, written from the application's callers.
package ca.lanrazo.server;

import ca.lanrazo.api.dto.PartDto;
import ca.lanrazo.api.dto.PartModifierDto;
import ca.lanrazo.api.dto.ProjectStateDto.PartStateDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathGeometryDto;
import ca.lanrazo.api.dto.geometry.PathGroupDto;
import ca.lanrazo.api.dto.geometry.PathModifierDto;
import ca.lanrazo.api.dto.geometry.PathSegmentDto;
import ca.lanrazo.api.dto.geometry.PivotDto;
import ca.lanrazo.api.dto.geometry.Vec3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds a part's DTO chains from its raw segments. Part modifiers (transform, flip) apply to the whole part, innermost
 * first; each path's dogbone modifiers apply after them, to the transformed path. Coordinates are mm, Y up.
 */
final class PartGeometry {

    private static final double EPS = 1e-9;
    /** Corners turning less than this (radians) are not corners for a dogbone. */
    private static final double MIN_CORNER_TURN = Math.toRadians(30);

    /** A path as the model keeps it: its identity, and its dogbone layers innermost first. */
    record PathSpec(String id, String name, boolean closed, List<PathModifierDto> modifiers) {}

    private PartGeometry() {
    }

    /** The part with its modifier chain, each level's width/height and each path's chain. */
    static PartStateDto build(String partId, String name, List<PathGroupDto> groups, List<PartModifierDto> partMods,
                              List<PathSpec> paths, Map<String, List<PathSegmentDto>> raw) {
        List<String> pathIds = paths.stream().map(PathSpec::id).toList();
        List<Map<String, List<PathSegmentDto>>> levels = partLevels(pathIds, raw, partMods);
        PartDto part = null;
        for (int i = 0; i < levels.size(); i++) {
            double[] b = bounds(levels.get(i).values());
            part = new PartDto(partId, name, b[2] - b[0], b[3] - b[1], pathIds, List.copyOf(groups),
                    i == 0 ? null : partMods.get(i - 1), part);
        }
        Map<String, List<PathSegmentDto>> placed = levels.get(levels.size() - 1);
        List<PathDto> pathDtos = new ArrayList<>();
        for (PathSpec spec : paths) {
            List<PathSegmentDto> segs = placed.get(spec.id());
            PathDto path = pathDto(spec, segs, null, null);
            for (PathModifierDto m : spec.modifiers()) {
                segs = dogbones(segs, spec.closed(), m);
                path = pathDto(spec, segs, m, path);
            }
            pathDtos.add(path);
        }
        return new PartStateDto(part, List.copyOf(pathDtos));
    }

    /** The part's paths as the GUI draws them, every modifier applied, by path id in part order. */
    static Map<String, PathGeometryDto> geometry(PartStateDto part, Map<String, List<PathSegmentDto>> raw) {
        List<Map<String, List<PathSegmentDto>>> levels = partLevels(part.part().pathIds(), raw, partModifiers(part));
        Map<String, List<PathSegmentDto>> placed = levels.get(levels.size() - 1);
        Map<String, PathGeometryDto> out = new LinkedHashMap<>();
        for (PathDto path : part.paths()) {
            List<PathSegmentDto> segs = placed.get(path.id());
            for (PathModifierDto m : pathModifiers(path)) {
                segs = dogbones(segs, path.closed(), m);
            }
            out.put(path.id(), new PathGeometryDto(path.id(), segs));
        }
        return out;
    }

    static List<PartModifierDto> partModifiers(PartStateDto part) {
        List<PartModifierDto> mods = new ArrayList<>();
        for (PartDto p = part.part(); p != null && p.modifier() != null; p = p.base()) {
            mods.add(p.modifier());
        }
        Collections.reverse(mods);
        return mods;
    }

    static List<PathModifierDto> pathModifiers(PathDto path) {
        List<PathModifierDto> mods = new ArrayList<>();
        for (PathDto p = path; p != null && p.modifier() != null; p = p.base()) {
            mods.add(p.modifier());
        }
        Collections.reverse(mods);
        return mods;
    }

    static List<PathSpec> pathSpecs(PartStateDto part) {
        return part.paths().stream()
                .map(p -> new PathSpec(p.id(), p.name(), p.closed(), pathModifiers(p)))
                .toList();
    }

    /** The segments' XY bounds {minX, minY, maxX, maxY}; all zero when there are none. */
    static double[] bounds(Iterable<List<PathSegmentDto>> paths) {
        double[] b = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (List<PathSegmentDto> segs : paths) {
            for (PathSegmentDto s : segs) {
                include(b, s.start().x(), s.start().y());
                include(b, s.end().x(), s.end().y());
                if (isArc(s)) {
                    double r = radius(s);
                    double a0 = angle(s.center(), s.start());
                    double sweep = sweep(s);
                    for (int k = 0; k < 4; k++) {
                        double a = k * Math.PI / 2;
                        double along = Boolean.TRUE.equals(s.clockwise()) ? norm(a0 - a) : norm(a - a0);
                        if (along <= sweep) {
                            include(b, s.center().x() + r * Math.cos(a), s.center().y() + r * Math.sin(a));
                        }
                    }
                }
            }
        }
        return b[0] > b[2] ? new double[4] : b;
    }

    static double length(List<PathSegmentDto> segs) {
        double total = 0;
        for (PathSegmentDto s : segs) {
            total += isArc(s) ? radius(s) * sweep(s) : dist(s.start(), s.end());
        }
        return total;
    }

    /** Twice the signed area of the path (arcs flattened); positive = counter-clockwise. */
    static double signedArea(List<PathSegmentDto> segs) {
        List<double[]> pts = new ArrayList<>();
        for (PathSegmentDto s : segs) {
            pts.add(new double[] {s.start().x(), s.start().y()});
            if (isArc(s)) {
                double r = radius(s);
                double a0 = angle(s.center(), s.start());
                double sweep = sweep(s);
                double dir = Boolean.TRUE.equals(s.clockwise()) ? -1 : 1;
                int n = Math.max(2, (int) Math.ceil(sweep / (Math.PI / 16)));
                for (int k = 1; k < n; k++) {
                    double a = a0 + dir * sweep * k / n;
                    pts.add(new double[] {s.center().x() + r * Math.cos(a), s.center().y() + r * Math.sin(a)});
                }
            }
        }
        double area = 0;
        for (int i = 0; i < pts.size(); i++) {
            double[] p = pts.get(i);
            double[] q = pts.get((i + 1) % pts.size());
            area += p[0] * q[1] - q[0] * p[1];
        }
        return area;
    }

    // ---- part modifiers ----

    /** The part's paths at each modifier level: level 0 is the raw geometry, level k has modifiers 1..k applied. */
    private static List<Map<String, List<PathSegmentDto>>> partLevels(List<String> pathIds,
            Map<String, List<PathSegmentDto>> raw, List<PartModifierDto> mods) {
        List<Map<String, List<PathSegmentDto>>> levels = new ArrayList<>();
        Map<String, List<PathSegmentDto>> current = new LinkedHashMap<>();
        for (String id : pathIds) {
            current.put(id, raw.getOrDefault(id, List.of()));
        }
        levels.add(current);
        for (PartModifierDto m : mods) {
            if (m.enabled()) {
                double[] affine = affine(m, bounds(current.values()));
                Map<String, List<PathSegmentDto>> next = new LinkedHashMap<>();
                current.forEach((id, segs) -> next.put(id, apply(affine, segs)));
                current = next;
            }
            levels.add(current);
        }
        return levels;
    }

    /** The modifier as {a, b, c, d, tx, ty}: x' = a x + b y + tx, y' = c x + d y + ty. */
    private static double[] affine(PartModifierDto m, double[] bounds) {
        double[] pivot = pivot(m.pivot(), bounds);
        double px = pivot[0];
        double py = pivot[1];
        if ("flip".equals(m.type())) {
            // "Across X axis" mirrors Y about the pivot; "Across Y axis" mirrors X.
            return m.axis() == PartModifierDto.Axis.Y
                    ? new double[] {-1, 0, 0, 1, 2 * px, 0}
                    : new double[] {1, 0, 0, -1, 0, 2 * py};
        }
        double s = m.scale() == null ? 1 : m.scale();
        double rad = Math.toRadians(m.rotation() == null ? 0 : m.rotation());
        double a = s * Math.cos(rad);
        double b = -s * Math.sin(rad);
        double c = s * Math.sin(rad);
        double d = s * Math.cos(rad);
        double tx = m.translateX() == null ? 0 : m.translateX();
        double ty = m.translateY() == null ? 0 : m.translateY();
        // p' = pivot + R s (p - pivot) + t
        return new double[] {a, b, c, d, px - a * px - b * py + tx, py - c * px - d * py + ty};
    }

    private static double[] pivot(PivotDto pivot, double[] b) {
        double cx = (b[0] + b[2]) / 2;
        double cy = (b[1] + b[3]) / 2;
        if (pivot == null) {
            return new double[] {cx, cy};
        }
        if (pivot.anchor() == null) {
            return new double[] {pivot.x() == null ? cx : pivot.x(), pivot.y() == null ? cy : pivot.y()};
        }
        return switch (pivot.anchor()) {
            case CENTER -> new double[] {cx, cy};
            case TOP_LEFT -> new double[] {b[0], b[3]};
            case TOP_RIGHT -> new double[] {b[2], b[3]};
            case BOTTOM_LEFT -> new double[] {b[0], b[1]};
            case BOTTOM_RIGHT -> new double[] {b[2], b[1]};
        };
    }

    private static List<PathSegmentDto> apply(double[] m, List<PathSegmentDto> segs) {
        boolean mirrored = m[0] * m[3] - m[1] * m[2] < 0;
        List<PathSegmentDto> out = new ArrayList<>(segs.size());
        for (PathSegmentDto s : segs) {
            Boolean cw = s.clockwise() == null || !mirrored ? s.clockwise() : Boolean.valueOf(!s.clockwise());
            out.add(new PathSegmentDto(s.type(), map(m, s.start()), map(m, s.end()),
                    s.center() == null ? null : map(m, s.center()), cw));
        }
        return List.copyOf(out);
    }

    private static Vec3 map(double[] m, Vec3 p) {
        return new Vec3(m[0] * p.x() + m[1] * p.y() + m[4], m[2] * p.x() + m[3] * p.y() + m[5], p.z());
    }

    // ---- dogbones ----

    /**
     * Adds a circular notch of the modifier's diameter at each eligible corner between two straight segments of a
     * closed path: convex corners for an inside cut, reflex ones for an outside cut; with corner markers, only the
     * eligible corner nearest each marker. The notch circle passes through the corner point; its centre lies along
     * the corner's bisector (CORNER) or on one of the two walls (the T-bone styles). The fillet ratio is not used.
     */
    static List<PathSegmentDto> dogbones(List<PathSegmentDto> path, boolean closed, PathModifierDto m) {
        List<PathSegmentDto> segs = path.stream().filter(s -> isArc(s) || dist(s.start(), s.end()) > EPS).toList();
        int n = segs.size();
        if (!closed || n < 2 || m.diameter() <= 0 || dist(segs.get(n - 1).end(), segs.get(0).start()) > 1e-6) {
            return path;
        }
        double r = m.diameter() / 2;
        boolean ccw = signedArea(segs) > 0;
        boolean inside = m.cutSide() != PathModifierDto.CutSide.OUTSIDE;
        // Corner j lies between segment j-1 (incoming) and segment j (outgoing).
        List<Integer> eligible = new ArrayList<>();
        for (int j = 0; j < n; j++) {
            PathSegmentDto in = segs.get((j + n - 1) % n);
            PathSegmentDto out = segs.get(j);
            if (isArc(in) || isArc(out)) {
                continue;
            }
            double[] a = dir(in);
            double[] b = dir(out);
            double cross = a[0] * b[1] - a[1] * b[0];
            double turn = Math.abs(Math.atan2(cross, a[0] * b[0] + a[1] * b[1]));
            boolean convex = (cross > 0) == ccw;
            if (turn >= MIN_CORNER_TURN && turn < Math.PI - 1e-3 && convex == inside) {
                eligible.add(j);
            }
        }
        Set<Integer> chosen = new HashSet<>();
        if (m.cornerMarkers() == null || m.cornerMarkers().isEmpty()) {
            chosen.addAll(eligible);
        } else {
            for (Vec3 marker : m.cornerMarkers()) {
                eligible.stream()
                        .min((x, y) -> Double.compare(dist(segs.get(x).start(), marker), dist(segs.get(y).start(), marker)))
                        .ifPresent(chosen::add);
            }
        }
        double[] trimStart = new double[n];
        double[] trimEnd = new double[n];
        Map<Integer, PathSegmentDto> notches = new LinkedHashMap<>();
        for (int j = 0; j < n; j++) {
            if (!chosen.contains(j)) {
                continue;
            }
            int i = (j + n - 1) % n;
            PathSegmentDto in = segs.get(i);
            PathSegmentDto out = segs.get(j);
            double[] a = dir(in);
            double[] b = dir(out);
            double[] w = notchDirection(m.style(), a, b, dist(in.start(), in.end()), dist(out.start(), out.end()));
            double ta = 2 * r * (a[0] * w[0] + a[1] * w[1]);
            double tb = 2 * r * (b[0] * w[0] + b[1] * w[1]);
            if (ta > EPS || tb < -EPS) {
                // This T-bone would leave the walls: fall back to the bisector.
                w = bisector(a, b);
                ta = 2 * r * (a[0] * w[0] + a[1] * w[1]);
                tb = 2 * r * (b[0] * w[0] + b[1] * w[1]);
            }
            if (trimStart[i] - ta > dist(in.start(), in.end()) + EPS
                    || trimEnd[j] + tb > dist(out.start(), out.end()) + EPS) {
                continue;
            }
            trimEnd[i] = -ta;
            trimStart[j] = tb;
            Vec3 p = out.start();
            Vec3 from = new Vec3(p.x() + ta * a[0], p.y() + ta * a[1], p.z());
            Vec3 to = new Vec3(p.x() + tb * b[0], p.y() + tb * b[1], p.z());
            Vec3 centre = new Vec3(p.x() + r * w[0], p.y() + r * w[1], p.z());
            double cross = a[0] * b[1] - a[1] * b[0];
            notches.put(j, new PathSegmentDto("arc", from, to, centre, cross < 0));
        }
        if (notches.isEmpty()) {
            return path;
        }
        List<PathSegmentDto> result = new ArrayList<>();
        for (int j = 0; j < n; j++) {
            PathSegmentDto s = segs.get(j);
            if (notches.containsKey(j)) {
                result.add(notches.get(j));
            }
            if (isArc(s)) {
                result.add(s);
                continue;
            }
            double[] d = dir(s);
            Vec3 start = new Vec3(s.start().x() + trimStart[j] * d[0], s.start().y() + trimStart[j] * d[1], s.start().z());
            Vec3 end = new Vec3(s.end().x() - trimEnd[j] * d[0], s.end().y() - trimEnd[j] * d[1], s.end().z());
            if (dist(start, end) > 1e-6) {
                result.add(new PathSegmentDto(s.type(), start, end, null, null));
            }
        }
        return List.copyOf(result);
    }

    /** The unit vector from the corner to the notch circle's centre. */
    private static double[] notchDirection(PathModifierDto.Style style, double[] a, double[] b, double lenIn,
                                           double lenOut) {
        if (style == null || style == PathModifierDto.Style.CORNER) {
            return bisector(a, b);
        }
        // A T-bone is cut into one wall: its centre lies on that wall's line.
        boolean intoIncoming = switch (style) {
            case LONG_WALL -> lenIn >= lenOut;
            case SHORT_WALL -> lenIn < lenOut;
            // The notch runs horizontally, so it is cut into the more vertical wall (and the reverse).
            case HORIZONTAL -> Math.abs(a[1]) >= Math.abs(b[1]);
            case VERTICAL -> Math.abs(a[0]) >= Math.abs(b[0]);
            case CORNER -> false;
        };
        return intoIncoming ? new double[] {-a[0], -a[1]} : b;
    }

    private static double[] bisector(double[] a, double[] b) {
        double x = b[0] - a[0];
        double y = b[1] - a[1];
        double len = Math.hypot(x, y);
        return new double[] {x / len, y / len};
    }

    // ---- segment helpers ----

    private static PathDto pathDto(PathSpec spec, List<PathSegmentDto> segs, PathModifierDto m, PathDto base) {
        String direction = spec.closed() ? (signedArea(segs) >= 0 ? "ccw" : "cw") : null;
        return new PathDto(spec.id(), spec.name(), spec.closed(), direction, length(segs), m, base);
    }

    private static boolean isArc(PathSegmentDto s) {
        return "arc".equals(s.type()) && s.center() != null;
    }

    private static double radius(PathSegmentDto s) {
        return dist(s.center(), s.start());
    }

    /** The arc's swept angle in (0, 2pi]; an arc ending where it starts is a full circle. */
    private static double sweep(PathSegmentDto s) {
        if (dist(s.start(), s.end()) < 1e-9) {
            return 2 * Math.PI;
        }
        double a0 = angle(s.center(), s.start());
        double a1 = angle(s.center(), s.end());
        double sweep = Boolean.TRUE.equals(s.clockwise()) ? norm(a0 - a1) : norm(a1 - a0);
        return sweep == 0 ? 2 * Math.PI : sweep;
    }

    private static double angle(Vec3 c, Vec3 p) {
        return Math.atan2(p.y() - c.y(), p.x() - c.x());
    }

    /** The angle in [0, 2pi). */
    private static double norm(double a) {
        double two = 2 * Math.PI;
        double v = a % two;
        return v < 0 ? v + two : v;
    }

    private static double[] dir(PathSegmentDto s) {
        double dx = s.end().x() - s.start().x();
        double dy = s.end().y() - s.start().y();
        double len = Math.hypot(dx, dy);
        return new double[] {dx / len, dy / len};
    }

    private static double dist(Vec3 p, Vec3 q) {
        return Math.hypot(q.x() - p.x(), q.y() - p.y());
    }

    private static void include(double[] b, double x, double y) {
        b[0] = Math.min(b[0], x);
        b[1] = Math.min(b[1], y);
        b[2] = Math.max(b[2], x);
        b[3] = Math.max(b[3], y);
    }
}
