// Stand-in for the LanraZo API (server): toolpath engine, written from the application's callers.
package ca.lanrazo.server.toolpath;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.ValidationIssueDto;
import ca.lanrazo.api.dto.ValidationReportDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathGeometryDto;
import ca.lanrazo.api.dto.geometry.PathRefDto;
import ca.lanrazo.api.dto.geometry.PolygonDto;
import ca.lanrazo.api.dto.geometry.PolygonSetDto;
import ca.lanrazo.api.dto.geometry.SurfaceGeometryDto;
import ca.lanrazo.api.dto.geometry.TabMarkerDto;
import ca.lanrazo.api.dto.geometry.TabPositionsDto;
import ca.lanrazo.api.dto.geometry.TabsSpecDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.library.MachineDto;
import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;
import ca.lanrazo.api.dto.toolpath.GcodeExportRequest;
import ca.lanrazo.api.dto.toolpath.SvgExportRequest;
import ca.lanrazo.api.dto.toolpath.ToolMoveDto;
import ca.lanrazo.api.dto.toolpath.ToolpathStatsDto;
import ca.lanrazo.api.dto.toolpath.VoxelGridDto;
import ca.lanrazo.client.error.LanraZoException;
import ca.lanrazo.server.toolpath.Geom.Node;
import ca.lanrazo.server.toolpath.Geom.P;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/**
 * A plain toolpath generator: each enabled operation follows its target paths (offset by the tool
 * radius to its cut side) at each depth pass, pockets and fills add parallel passes at the
 * stepover, drills peck at each path's centre, laser types cut with their power, each pass a Z step lower.
 */
public final class ToolpathEngine {

    public record Input(ProjectStateDto state, Map<String, PathGeometryDto> geometry, List<ToolDto> tools,
                        List<ToolPresetDto> presets, MachineDto machine, Map<String, SurfaceGeometryDto> surfaces) {}

    public record Result(List<ToolMoveDto> moves, Map<String, PolygonSetDto> regions, Map<String, TabPositionsDto> tabs,
                         PolygonSetDto overcut, ToolpathStatsDto stats) {}

    static final double DEFAULT_TOOL_DIAMETER = 3;
    static final double DEFAULT_RAPID_RATE = 5000;
    private static final Set<String> SIDED = Set.of("contour", "helical_contour", "chamfer", "laser_contour");
    private static final Set<String> TABBED = Set.of("contour", "helical_contour", "laser_contour");

    private ToolpathEngine() {}

    // ---- operation context ---------------------------------------------------------------

    /** An operation with its preset, tool and resolved machining values. */
    record Op(OperationDto op, ToolPresetDto preset, ToolDto tool, double diameter, double startDepth, double endDepth,
              double depthOfCut, double stepover, double hFeed, double vFeed, int rpm, Integer power, int passes,
              double zStep, String cutSide, boolean climb, double rampAngle) {
        boolean laser() {
            return op.type() != null && op.type().startsWith("laser_");
        }

        double radius() {
            return diameter / 2;
        }

        String toolKey() {
            return tool != null ? tool.id() : preset != null ? "preset:" + preset.id() : null;
        }

        /** Cutting Z of each depth pass. */
        List<Double> levels() {
            List<Double> z = new ArrayList<>();
            if (laser()) {
                for (int i = 0; i < Math.max(1, passes); i++) {
                    z.add(-i * zStep);
                }
                return z;
            }
            if (depthOfCut <= 0 || endDepth <= startDepth) {
                z.add(-endDepth);
                return z;
            }
            for (int k = 1; ; k++) {
                double d = Math.min(startDepth + k * depthOfCut, endDepth);
                z.add(-d);
                if (d >= endDepth - 1e-9) {
                    return z;
                }
            }
        }
    }

    static Op context(Input in, OperationDto op) {
        ToolPresetDto preset = op.toolPresetId() == null || in.presets() == null ? null
                : in.presets().stream().filter(p -> op.toolPresetId().equals(p.id())).findFirst().orElse(null);
        ToolDto tool = preset == null || preset.toolId() == null || in.tools() == null ? null
                : in.tools().stream().filter(t -> preset.toolId().equals(t.id())).findFirst().orElse(null);
        double diameter = width(tool);
        Map<String, Object> res = op.resolved() == null ? Map.of() : op.resolved();
        double fallbackStepover = 0.4 * (diameter > 0 ? diameter : DEFAULT_TOOL_DIAMETER);
        double stepover = num(res, "stepover", preset == null ? null : preset.stepover(), fallbackStepover);
        if (stepover <= 0) {
            stepover = fallbackStepover;
        }
        Object side = res.get("cutSide");
        EntryStrategyDto entry = op.opEntryStrategy() != null ? op.opEntryStrategy()
                : preset != null && preset.entryStrategy() != null ? preset.entryStrategy()
                : in.state().project() == null ? null : in.state().project().entryStrategy();
        return new Op(op, preset, tool, diameter,
                num(res, "startDepth", null, 0),
                num(res, "endDepth", null, 3),
                num(res, "depthOfCut", preset == null ? null : preset.depthOfCut(), 1),
                stepover,
                num(res, "hFeedRate", preset == null ? null : preset.hFeedRate(), 1000),
                num(res, "vFeedRate", preset == null ? null : preset.vFeedRate(), 300),
                (int) num(res, "rpm", preset == null || preset.rpm() == null ? null : preset.rpm().doubleValue(), 12000),
                (int) num(res, "power", preset == null || preset.power() == null ? null : preset.power().doubleValue(), 500),
                (int) num(res, "numPasses", preset == null || preset.numPasses() == null ? null
                        : preset.numPasses().doubleValue(), 1),
                num(res, "zStep", preset == null ? null : preset.zStep(), 0),
                side == null ? "outside" : side.toString().toLowerCase(Locale.ROOT),
                preset == null || !"conventional".equals(preset.direction()),
                "ramp".equals(res.get("opEntryStrategy")) && entry != null && entry.rampAngle() != null
                        ? entry.rampAngle() : 0);
    }

    /** The cutting width: a laser's spot size (0, on the line, without one), else the diameter or the fallback. */
    private static double width(ToolDto tool) {
        if (tool == null) {
            return DEFAULT_TOOL_DIAMETER;
        }
        if ("laser".equals(tool.kind())) {
            Double spot = tool.geometry() == null ? null : tool.geometry().spotSizeX();
            return spot == null ? 0 : Math.max(0, spot);
        }
        return tool.diameter() > 0 ? tool.diameter() : DEFAULT_TOOL_DIAMETER;
    }

    private static double num(Map<String, Object> map, String key, Double fallback, double def) {
        Object v = map.get(key);
        if (v instanceof Number n) {
            return n.doubleValue();
        }
        if (v instanceof String s && !s.isBlank()) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException ignored) {
                // falls through to the preset or default
            }
        }
        return fallback != null ? fallback : def;
    }

    /**
     * The enabled operations that generate, groups left out, in the state's order: the project model already keeps
     * each group's operations right after the group.
     */
    static List<OperationDto> active(ProjectStateDto state) {
        List<OperationDto> ops = state.operations() == null ? List.of() : state.operations();
        return ops.stream().filter(op -> !"group".equals(op.type()) && op.effectiveEnabled()).toList();
    }

    // ---- targets ---------------------------------------------------------------------------

    record Target(String pathId, boolean closed, List<Node> nodes) {
        List<P> ring() {
            return Geom.ccw(Geom.ring(nodes));
        }
    }

    static List<PathRefDto> refs(OperationDto op) {
        List<PathRefDto> refs = new ArrayList<>();
        if (op.edge() != null) {
            refs.add(op.edge());
        }
        if (op.islands() != null) {
            refs.addAll(op.islands());
        }
        if (refs.isEmpty() && op.matchedPaths() != null) {
            refs.addAll(op.matchedPaths());
        }
        return List.copyOf(new LinkedHashSet<>(refs));
    }

    private static Target target(Input in, PathRefDto ref) {
        if (ref == null || ref.pathId() == null || in.geometry() == null) {
            return null;
        }
        PathGeometryDto g = in.geometry().get(ref.pathId());
        if (g == null || g.segments() == null || g.segments().isEmpty()) {
            return null;
        }
        boolean closed = Geom.closedGeometry(g);
        if (!closed && in.state().parts() != null) {
            for (ProjectStateDto.PartStateDto part : in.state().parts()) {
                for (PathDto p : part.paths()) {
                    if (p.id().equals(ref.pathId()) && p.closed()) {
                        closed = true;
                    }
                }
            }
        }
        List<Node> nodes = new ArrayList<>(Geom.nodes(g));
        if (closed && Geom.dist(nodes.get(0).x(), nodes.get(0).y(), nodes.get(nodes.size() - 1).x(),
                nodes.get(nodes.size() - 1).y()) > 1e-6) {
            nodes.add(Node.line(nodes.get(0).x(), nodes.get(0).y()));
        }
        if (closed && Geom.ring(nodes).size() < 3) {
            closed = false;
        }
        return new Target(ref.pathId(), closed, nodes);
    }

    private static List<Target> targets(Input in, List<PathRefDto> refs) {
        List<Target> out = new ArrayList<>();
        for (PathRefDto ref : refs) {
            Target t = target(in, ref);
            if (t != null) {
                out.add(t);
            }
        }
        return out;
    }

    // ---- generation ------------------------------------------------------------------------

    /** Per-run state of one generation. */
    private static final class Run {
        final Input in;
        final Moves moves;
        final BooleanSupplier cancelled;
        final Map<String, PolygonSetDto> regions = new LinkedHashMap<>();
        final Map<String, TabPositionsDto> tabs = new LinkedHashMap<>();
        final Map<String, Op> ops = new HashMap<>();

        Run(Input in, BooleanSupplier cancelled) {
            this.in = in;
            this.cancelled = cancelled;
            double safeZ = in.state().project() == null ? 5 : in.state().project().safeZ();
            double clearance = in.state().project() == null ? 1 : in.state().project().clearance();
            moves = new Moves(safeZ, clearance);
        }

        void checkCancelled() {
            if (cancelled != null && cancelled.getAsBoolean()) {
                throw new LanraZoException("Cancelled");
            }
        }
    }

    /**
     * Generates the moves of every enabled operation. Throws {@code LanraZoException("Cancelled")}
     * when {@code cancelled} turns true between operations or passes, or while the statistics are counted.
     */
    public static Result generate(Input in, BooleanSupplier cancelled, BiConsumer<Integer, String> progress) {
        Run run = new Run(in, cancelled);
        List<OperationDto> ops = active(in.state());
        for (int i = 0; i < ops.size(); i++) {
            run.checkCancelled();
            OperationDto op = ops.get(i);
            if (progress != null) {
                progress.accept(i * 100 / ops.size(), op.name());
            }
            Op c = context(in, op);
            run.ops.put(op.id(), c);
            run.moves.operation(op.id(), c.laser() ? c.power() : null);
            generate(run, c);
            run.moves.retract();
        }
        run.checkCancelled();
        if (progress != null) {
            progress.accept(100, null);
        }
        Stats stats = Stats.of(in, run.moves.list, run.ops, run.regions, run::checkCancelled);
        return new Result(List.copyOf(run.moves.list), run.regions, run.tabs, stats.overcut(), stats.dto());
    }

    private static void generate(Run run, Op c) {
        String type = c.op().type() == null ? "" : c.op().type();
        List<Target> targets = targets(run.in, refs(c.op()));
        switch (type) {
            case "contour", "helical_contour", "chamfer", "laser_contour" -> profile(run, c, targets, true);
            case "engrave", "vcarve", "laser_engrave" -> profile(run, c, targets, false);
            case "pocket", "laser_fill" -> pocket(run, c);
            case "facing" -> facing(run, c, targets);
            case "drill" -> drill(run, c, targets);
            case "laser_raster" -> raster(run, c, targets);
            case "surface_roughing", "surface_finish" -> surface(run, c);
            default -> profile(run, c, targets, false);
        }
    }

    /** The offset of the tool centre from a closed path for the operation's cut side. */
    private static double sideOffset(Op c) {
        return switch (c.cutSide()) {
            case "inside" -> -c.radius();
            case "on" -> 0;
            default -> c.radius();
        };
    }

    private static void profile(Run run, Op c, List<Target> targets, boolean sided) {
        double d = sided && SIDED.contains(c.op().type()) ? sideOffset(c) : 0;
        boolean helical = "helical_contour".equals(c.op().type());
        List<Double> levels = "vcarve".equals(c.op().type()) ? List.of(-c.endDepth()) : c.levels();
        TabsPlan tabs = TABBED.contains(c.op().type()) ? tabsPlan(run, c, targets) : null;
        List<List<P>> regionRings = new ArrayList<>();
        for (Target t : targets) {
            if (!t.closed()) {
                for (double z : levels) {
                    run.checkCancelled();
                    run.moves.travelTo(t.nodes().get(0).x(), t.nodes().get(0).y(), z);
                    for (Node n : t.nodes().subList(1, t.nodes().size())) {
                        run.moves.to(n, z);
                    }
                    run.moves.retract();
                }
                continue;
            }
            List<P> ring = t.ring();
            List<Node> loop = d == 0 ? t.nodes() : Geom.offset(ring, d);
            if (loop == null) {
                continue;
            }
            if (d != 0) {
                boolean wantCcw = d > 0 ? !c.climb() : c.climb();
                if (Geom.isCcw(loop) != wantCcw) {
                    loop = Geom.reverse(loop);
                }
            }
            loop = startNear(loop, c.op().entryPoint());
            band(ring, d, c.radius(), regionRings);
            List<double[]> spans = tabs == null ? List.of() : tabs.spans(loop, Math.abs(d) + c.radius(), c.radius());
            double tabZ = tabs == null ? 0 : -(c.endDepth() - tabs.height);
            double prevZ = -c.startDepth();
            for (double z : levels) {
                run.checkCancelled();
                Node first = loop.get(0);
                if (helical && z < prevZ) {
                    run.moves.travelTo(first.x(), first.y(), prevZ);
                    ramp(run.moves, loop, prevZ, z);
                } else if (c.rampAngle() > 0 && z < prevZ) {
                    rampInto(run.moves, loop, prevZ, z, (prevZ - z) / Math.tan(Math.toRadians(c.rampAngle())));
                } else {
                    run.moves.travelTo(first.x(), first.y(), z);
                }
                around(run.moves, loop, z, tabZ, spans, c.laser());
                prevZ = z;
            }
            if (helical && !levels.isEmpty()) {
                around(run.moves, loop, levels.get(levels.size() - 1), tabZ, spans, c.laser());
            }
        }
        if (!regionRings.isEmpty()) {
            run.regions.put(c.op().id(), polygons(regionRings));
        }
        if (tabs != null) {
            run.tabs.put(c.op().id(), new TabPositionsDto(c.op().id(), tabs.markers, tabs.width, tabs.height));
        }
    }

    /** The band a tool of radius r sweeps with its centre offset d from the ring. */
    private static void band(List<P> ring, double d, double r, List<List<P>> out) {
        List<Node> outer = Geom.offset(ring, d + r);
        if (outer == null) {
            return;
        }
        out.add(Geom.ring(outer));
        List<Node> inner = d - r == 0 ? Geom.loopOf(ring) : Geom.offset(ring, d - r);
        if (inner != null) {
            out.add(Geom.ring(inner));
        }
    }

    private static PolygonSetDto polygons(List<List<P>> rings) {
        List<PolygonDto> polys = new ArrayList<>();
        for (List<P> r : rings) {
            polys.add(Geom.polygon(r));
        }
        return new PolygonSetDto(polys);
    }

    /** Once round the loop with Z going from z0 to z1 in proportion to the distance travelled. */
    private static void ramp(Moves moves, List<Node> loop, double z0, double z1) {
        double total = 0;
        double[] lengths = new double[loop.size()];
        for (int i = 1; i < loop.size(); i++) {
            Node p = loop.get(i - 1);
            Node n = loop.get(i);
            lengths[i] = n.arc() ? Geom.dist(p.x(), p.y(), n.cx(), n.cy()) * Geom.sweep(p.x(), p.y(), n)
                    : Geom.dist(p.x(), p.y(), n.x(), n.y());
            total += lengths[i];
        }
        double acc = 0;
        for (int i = 1; i < loop.size(); i++) {
            acc += lengths[i];
            moves.to(loop.get(i), total == 0 ? z1 : z0 + (z1 - z0) * acc / total);
        }
    }

    /** The closed loop started at its vertex nearest the entry point; as it is without one. */
    private static List<Node> startNear(List<Node> loop, Vec3 entry) {
        int k = 0;
        for (int i = 1; entry != null && i < loop.size() - 1; i++) {
            if (Geom.dist(loop.get(i).x(), loop.get(i).y(), entry.x(), entry.y())
                    < Geom.dist(loop.get(k).x(), loop.get(k).y(), entry.x(), entry.y())) {
                k = i;
            }
        }
        List<Node> out = new ArrayList<>();
        out.add(Node.line(loop.get(k).x(), loop.get(k).y()));
        out.addAll(loop.subList(k + 1, loop.size()));
        out.addAll(loop.subList(1, k + 1));
        return out;
    }

    /**
     * The ramp entry: from the loop's start back along its last {@code length} mm at z0 (round it again when longer),
     * then down along them to z1, arriving at the start.
     */
    private static void rampInto(Moves moves, List<Node> loop, double z0, double z1, double length) {
        List<P> pts = Geom.flatten(loop);
        List<P> back = new ArrayList<>(List.of(pts.get(pts.size() - 1)));
        List<Double> at = new ArrayList<>(List.of(0.0));
        for (int i = pts.size() - 2; at.getLast() < length; i = i == 0 ? pts.size() - 2 : i - 1) {
            P a = back.getLast();
            double seg = Geom.dist(a, pts.get(i));
            double f = seg <= length - at.getLast() ? 1 : (length - at.getLast()) / seg;
            back.add(new P(a.x() + (pts.get(i).x() - a.x()) * f, a.y() + (pts.get(i).y() - a.y()) * f));
            at.add(f < 1 ? length : at.getLast() + seg);
        }
        moves.travelTo(back.getFirst().x(), back.getFirst().y(), z0);
        for (P p : back.subList(1, back.size())) {
            moves.cut(p.x(), p.y(), z0);
        }
        for (int k = back.size() - 2; k >= 0; k--) {
            moves.cut(back.get(k).x(), back.get(k).y(), z1 + (z0 - z1) * at.get(k) / length);
        }
    }

    /** Once round the loop at z, over the tabs where they stand above z (a laser goes dark across them). */
    private static void around(Moves moves, List<Node> loop, double z, double tabZ, List<double[]> spans,
                               boolean laser) {
        if (!spans.isEmpty() && (laser || z < tabZ - 1e-9)) {
            loopWithTabs(moves, loop, z, tabZ, spans, laser);
        } else {
            for (Node n : loop.subList(1, loop.size())) {
                moves.to(n, z);
            }
        }
    }

    /** Once round the loop at z, lifted to tabZ (or dark, for a laser) across the tab spans. */
    private static void loopWithTabs(Moves moves, List<Node> loop, double z, double tabZ, List<double[]> spans,
                                     boolean laser) {
        List<P> pts = Geom.flatten(loop);
        double acc = 0;
        for (int i = 1; i < pts.size(); i++) {
            P a = pts.get(i - 1);
            P b = pts.get(i);
            double len = Geom.dist(a, b);
            List<Double> cuts = new ArrayList<>();
            cuts.add(0.0);
            for (double[] s : spans) {
                for (double e : s) {
                    if (e > acc && e < acc + len) {
                        cuts.add(e - acc);
                    }
                }
            }
            cuts.add(len);
            cuts.sort(Double::compare);
            for (int k = 1; k < cuts.size(); k++) {
                double t0 = cuts.get(k - 1);
                double t1 = cuts.get(k);
                if (t1 - t0 < 1e-9) {
                    continue;
                }
                boolean inTab = inSpan(spans, acc + (t0 + t1) / 2);
                double x = len == 0 ? b.x() : a.x() + (b.x() - a.x()) * t1 / len;
                double y = len == 0 ? b.y() : a.y() + (b.y() - a.y()) * t1 / len;
                if (laser) {
                    if (inTab) {
                        moves.dark(x, y, z);
                    } else {
                        moves.cut(x, y, z);
                    }
                } else {
                    double pz = inTab ? Math.max(z, tabZ) : z;
                    moves.tabZ(pz);
                    moves.cut(x, y, pz);
                }
            }
            acc += len;
        }
        if (!laser) {
            moves.tabZ(z);
        }
    }

    private static boolean inSpan(List<double[]> spans, double s) {
        for (double[] sp : spans) {
            if (s >= sp[0] && s <= sp[1]) {
                return true;
            }
        }
        return false;
    }

    /** Tab markers of an operation, with its tab width and height. */
    private static final class TabsPlan {
        final List<TabMarkerDto> markers = new ArrayList<>();
        double width;
        double height;

        /** Arc-length spans on the loop where a tab stands: each marker within {@code reach} (plus a width) of the loop. */
        List<double[]> spans(List<Node> loop, double reach, double radius) {
            List<P> pts = Geom.flatten(loop);
            double len = Geom.length(pts);
            // The tool lifts a radius early and late, so the tab keeps its width.
            double half = width / 2 + radius;
            List<double[]> out = new ArrayList<>();
            for (TabMarkerDto m : markers) {
                double[] pr = Geom.project(pts, m.position().x(), m.position().y());
                if (pr[1] > reach + width) {
                    continue;
                }
                double s0 = pr[0] - half;
                double s1 = pr[0] + half;
                if (s0 < 0) {
                    out.add(new double[] {s0 + len, len});
                    s0 = 0;
                }
                if (s1 > len) {
                    out.add(new double[] {0, s1 - len});
                    s1 = len;
                }
                out.add(new double[] {s0, s1});
            }
            return out;
        }
    }

    private static TabsPlan tabsPlan(Run run, Op c, List<Target> targets) {
        TabsSpecDto spec = c.op().tabs();
        if (spec == null || spec.mode() == null || "off".equals(spec.mode())) {
            return null;
        }
        TabsPlan plan = new TabsPlan();
        plan.width = spec.width() != null && spec.width() > 0 ? spec.width() : 5;
        plan.height = spec.height() != null && spec.height() > 0 ? spec.height() : 2;
        if ("manual".equals(spec.mode())) {
            if (spec.positions() != null) {
                for (Vec3 p : spec.positions()) {
                    plan.markers.add(new TabMarkerDto(p, "manual"));
                }
            }
        } else {
            int count = spec.count() != null && spec.count() > 0 ? spec.count() : 4;
            for (Target t : targets) {
                if (!t.closed()) {
                    continue;
                }
                List<P> pts = Geom.flatten(t.nodes());
                double len = Geom.length(pts);
                for (int k = 0; k < count; k++) {
                    P p = Geom.pointAt(pts, (k + 0.5) * len / count);
                    plan.markers.add(new TabMarkerDto(new Vec3(p.x(), p.y(), 0), "auto"));
                }
            }
        }
        return plan;
    }

    /** Pocket and laser fill: zig-zag lines at the stepover inside the boundary, then the boundary itself. */
    private static void pocket(Run run, Op c) {
        OperationDto op = c.op();
        List<List<Target>> areas = new ArrayList<>();
        Target edge = op.edge() == null ? null : target(run.in, op.edge());
        if (edge != null && edge.closed()) {
            List<Target> area = new ArrayList<>();
            area.add(edge);
            for (Target t : targets(run.in, op.islands() == null ? List.of() : op.islands())) {
                if (t.closed()) {
                    area.add(t);
                }
            }
            areas.add(area);
        } else if (edge == null) {
            for (Target t : targets(run.in, refs(op))) {
                if (t.closed()) {
                    areas.add(List.of(t));
                }
            }
        }
        List<List<P>> regionRings = new ArrayList<>();
        double r = c.radius();
        for (List<Target> area : areas) {
            List<Node> boundary = Geom.offset(area.get(0).ring(), -r);
            if (boundary == null) {
                continue;
            }
            // Climb milling keeps the material on the right: counter-clockwise inside the boundary,
            // clockwise round the islands.
            List<List<Node>> walls = new ArrayList<>();
            walls.add(startNear(c.climb() ? boundary : Geom.reverse(boundary), op.entryPoint()));
            regionRings.add(area.get(0).ring());
            List<List<P>> scanRings = new ArrayList<>();
            scanRings.add(Geom.ring(boundary));
            for (Target island : area.subList(1, area.size())) {
                List<Node> around = Geom.offset(island.ring(), r);
                regionRings.add(island.ring());
                if (around != null) {
                    walls.add(startNear(c.climb() ? Geom.reverse(around) : around, op.entryPoint()));
                    scanRings.add(Geom.ring(around));
                }
            }
            for (double z : c.levels()) {
                run.checkCancelled();
                zigzag(run.moves, scanRings, c.stepover(), z);
                for (List<Node> wall : walls) {
                    run.moves.travelTo(wall.get(0).x(), wall.get(0).y(), z);
                    for (Node n : wall.subList(1, wall.size())) {
                        run.moves.to(n, z);
                    }
                }
            }
        }
        if (!regionRings.isEmpty()) {
            run.regions.put(op.id(), polygons(regionRings));
        }
    }

    /**
     * Parallel lines along X at the stepover inside the rings (even-odd). A line joins the next
     * one at depth when both are single spans and the link crosses no ring; else the tool travels.
     */
    private static void zigzag(Moves moves, List<List<P>> rings, double stepover, double z) {
        double[] b = Geom.bounds(rings.get(0));
        int n = Math.max(1, (int) Math.ceil((b[3] - b[1]) / stepover));
        double step = (b[3] - b[1]) / n;
        boolean forward = true;
        P last = null;
        int lastSpans = 0;
        for (int i = 1; i < n; i++) {
            double y = b[1] + i * step;
            List<double[]> spans = Geom.scan(rings, y);
            if (spans.isEmpty()) {
                continue;
            }
            if (!forward) {
                java.util.Collections.reverse(spans);
            }
            for (double[] s : spans) {
                P start = new P(forward ? s[0] : s[1], y);
                P end = new P(forward ? s[1] : s[0], y);
                if (last != null && lastSpans == 1 && spans.size() == 1 && !Geom.crosses(rings, last, start)) {
                    moves.cut(start.x(), start.y(), z);
                } else {
                    moves.travelTo(start.x(), start.y(), z);
                }
                moves.cut(end.x(), end.y(), z);
                last = end;
            }
            lastSpans = spans.size();
            forward = !forward;
        }
    }

    /** Facing: zig-zag over the closed targets (or the whole stock) with the tool centre out to their edges. */
    private static void facing(Run run, Op c, List<Target> targets) {
        List<List<P>> areas = new ArrayList<>();
        for (Target t : targets) {
            if (t.closed()) {
                areas.add(t.ring());
            }
        }
        Vec3 stock = run.in.state().project() == null ? null : run.in.state().project().stock();
        if (areas.isEmpty() && stock != null) {
            areas.add(Geom.rect(0, 0, stock.x(), stock.y()));
        }
        for (List<P> area : areas) {
            double[] b = Geom.bounds(area);
            List<List<P>> rings = List.of(area);
            for (double z : c.levels()) {
                run.checkCancelled();
                // Lines at the edges too: the tool overhangs them by its radius.
                double y = b[1];
                boolean forward = true;
                P last = null;
                while (true) {
                    double yy = Math.min(Math.max(y, b[1] + 1e-6), b[3] - 1e-6);
                    for (double[] s : Geom.scan(rings, yy)) {
                        P start = new P(forward ? s[0] : s[1], yy);
                        P end = new P(forward ? s[1] : s[0], yy);
                        if (last != null && !Geom.crosses(rings, last, start)) {
                            run.moves.cut(start.x(), start.y(), z);
                        } else {
                            run.moves.travelTo(start.x(), start.y(), z);
                        }
                        run.moves.cut(end.x(), end.y(), z);
                        last = end;
                        forward = !forward;
                    }
                    if (y >= b[3] - 1e-6) {
                        break;
                    }
                    y = Math.min(y + c.stepover(), b[3]);
                }
            }
            List<List<P>> region = new ArrayList<>();
            List<Node> grown = Geom.offset(area, c.radius());
            region.add(grown == null ? area : Geom.ring(grown));
            run.regions.merge(c.op().id(), polygons(region), (a, b2) -> {
                List<PolygonDto> all = new ArrayList<>(a.polygons());
                all.addAll(b2.polygons());
                return new PolygonSetDto(all);
            });
        }
    }

    /** Drill: pecks down to each depth level at each target's bounding-box centre, back to safe Z between them. */
    private static void drill(Run run, Op c, List<Target> targets) {
        List<List<P>> regionRings = new ArrayList<>();
        for (Target t : targets) {
            run.checkCancelled();
            double[] b = Geom.bounds(Geom.flatten(t.nodes()));
            double cx = (b[0] + b[2]) / 2;
            double cy = (b[1] + b[3]) / 2;
            for (double z : c.levels()) {
                run.moves.travelTo(cx, cy, z);
                run.moves.retract();
            }
            regionRings.add(Geom.circle(cx, cy, c.radius()));
        }
        if (!regionRings.isEmpty()) {
            run.regions.put(c.op().id(), polygons(regionRings));
        }
    }

    /** Laser raster: left-to-right lines across each closed target at the stepover, beam on inside it. */
    private static void raster(Run run, Op c, List<Target> targets) {
        List<List<P>> rings = new ArrayList<>();
        for (Target t : targets) {
            if (t.closed()) {
                rings.add(t.ring());
            }
        }
        if (rings.isEmpty()) {
            return;
        }
        double[] b = Geom.bounds(rings.stream().flatMap(List::stream).toList());
        for (double z : c.levels()) {
            run.checkCancelled();
            for (double y = b[1] + c.stepover() / 2; y < b[3]; y += c.stepover()) {
                List<double[]> spans = Geom.scan(rings, y);
                if (spans.isEmpty()) {
                    continue;
                }
                run.moves.travelTo(spans.get(0)[0], y, z);
                double x = spans.get(0)[0];
                for (double[] s : spans) {
                    if (s[0] > x) {
                        run.moves.dark(s[0], y, z);
                    }
                    run.moves.cut(s[1], y, z);
                    x = s[1];
                }
            }
        }
        run.regions.put(c.op().id(), polygons(rings));
    }

    /** Surface roughing (each depth pass clamped to the surface) or finishing (on the surface) along grid rows. */
    private static void surface(Run run, Op c) {
        SurfaceGeometryDto s = run.in.surfaces() == null ? null : run.in.surfaces().get(c.op().id());
        if (s == null || s.rows() < 2 || s.cols() < 2 || s.heights() == null) {
            return;
        }
        double dx = (s.max().x() - s.min().x()) / (s.cols() - 1);
        double dy = (s.max().y() - s.min().y()) / (s.rows() - 1);
        boolean finish = "surface_finish".equals(c.op().type());
        List<Double> levels = finish ? List.of(-c.endDepth()) : c.levels();
        int rowStep = Math.max(1, (int) Math.round(c.stepover() / Math.max(dy, 1e-9)));
        for (double floor : levels) {
            run.checkCancelled();
            boolean forward = true;
            for (int row = 0; row < s.rows(); row += rowStep) {
                double y = s.min().y() + row * dy;
                for (int k = 0; k < s.cols(); k++) {
                    int col = forward ? k : s.cols() - 1 - k;
                    double x = s.min().x() + col * dx;
                    Double h = s.heights().get(row).get(col);
                    double surfaceZ = h == null ? 0 : h - s.zMax();
                    double z = Math.max(floor, surfaceZ);
                    if (k == 0) {
                        run.moves.travelTo(x, y, z);
                    } else {
                        run.moves.cut(x, y, z);
                    }
                }
                forward = !forward;
            }
        }
        run.regions.put(c.op().id(), polygons(List.of(Geom.rect(s.min().x(), s.min().y(), s.max().x(), s.max().y()))));
    }

    // ---- validation --------------------------------------------------------------------------

    public static ValidationReportDto validate(Input in) {
        List<ValidationIssueDto> issues = new ArrayList<>();
        Vec3 stock = in.state().project() == null ? null : in.state().project().stock();
        MachineDto machine = in.machine();
        for (OperationDto op : active(in.state())) {
            String name = "'" + op.name() + "'";
            Op c = context(in, op);
            String type = op.type() == null ? "" : op.type();
            if (op.toolPresetId() == null) {
                issues.add(new ValidationIssueDto("critical", "tool", "Operation " + name + " has no tool preset",
                        "Assign a tool preset to the operation."));
            } else if (c.preset() == null) {
                issues.add(new ValidationIssueDto("critical", "tool", "Operation " + name
                        + " uses a tool preset that no longer exists", "Choose another tool preset."));
            }
            if (type.startsWith("surface_")) {
                if (in.surfaces() == null || in.surfaces().get(op.id()) == null) {
                    issues.add(new ValidationIssueDto("warning", "target", "Operation " + name + " has no surface attached",
                            "Attach a surface (STL or STEP) to the operation."));
                }
            } else if (!"facing".equals(type) && targets(in, refs(op)).isEmpty()) {
                issues.add(new ValidationIssueDto("warning", "target", "Operation " + name + " has no target paths",
                        "Pick an edge or set a path selector that matches paths."));
            }
            if (!c.laser() && stock != null && c.endDepth() > stock.z() + 1e-9) {
                issues.add(new ValidationIssueDto("warning", "depth", String.format(Locale.ROOT,
                        "Operation %s cuts to %s mm, below the stock thickness of %s mm", name,
                        Gcode.num(c.endDepth()), Gcode.num(stock.z())),
                        "Reduce the end depth or check the stock thickness."));
            }
            if (machine != null && c.laser() && !machine.supportsLaser()) {
                issues.add(new ValidationIssueDto("critical", "machine", "Operation " + name
                        + " is a laser operation but machine '" + machine.name() + "' has no laser",
                        "Choose a laser machine or a spindle operation."));
            }
            if (machine != null && !c.laser() && !machine.supportsSpindle() && machine.supportsLaser()) {
                issues.add(new ValidationIssueDto("critical", "machine", "Operation " + name
                        + " needs a spindle but machine '" + machine.name() + "' only has a laser",
                        "Choose a spindle machine or a laser operation."));
            }
        }
        return new ValidationReportDto(issues);
    }

    // ---- voxels, export ---------------------------------------------------------------------------

    /**
     * The stock as columns of voxels, each column's top lowered to the deepest cut passing over it.
     * {@code bbox} ("minX,minY,maxX,maxY", optional) limits the grid.
     */
    public static VoxelGridDto voxels(Input in, Result r, Double resolutionMm, String bbox) {
        return Stats.voxels(in, r, resolutionMm, bbox);
    }

    public static String gcode(Input in, Result r, GcodeExportRequest req) {
        return Gcode.write(in, r, req);
    }

    public static String svg(Input in, Result r, SvgExportRequest req) {
        return Svg.write(in, r, req);
    }
}
