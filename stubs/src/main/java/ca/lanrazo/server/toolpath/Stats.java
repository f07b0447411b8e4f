// Stand-in for the LanraZo API (server): toolpath statistics, overcut and voxels, written from the application's callers.
package ca.lanrazo.server.toolpath;

import ca.lanrazo.api.dto.geometry.PolygonDto;
import ca.lanrazo.api.dto.geometry.PolygonSetDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.toolpath.ToolMoveDto;
import ca.lanrazo.api.dto.toolpath.ToolpathStatsDto;
import ca.lanrazo.api.dto.toolpath.VoxelGridDto;
import ca.lanrazo.server.toolpath.Geom.Node;
import ca.lanrazo.server.toolpath.Geom.P;
import ca.lanrazo.server.toolpath.ToolpathEngine.Input;
import ca.lanrazo.server.toolpath.ToolpathEngine.Op;
import ca.lanrazo.server.toolpath.ToolpathEngine.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Statistics, overcut and remaining material, all computed from the moves. */
record Stats(ToolpathStatsDto dto, PolygonSetDto overcut) {

    /** One straight piece of a move (arcs come as their chords). */
    interface Visitor {
        void piece(String opId, ToolMoveDto move, double x0, double y0, double z0, double x1, double y1, double z1);
    }

    static boolean cutting(ToolMoveDto m) {
        return "linear".equals(m.type()) || "arc_cw".equals(m.type()) || "arc_ccw".equals(m.type());
    }

    /** An arc move with its centre. */
    static boolean arc(ToolMoveDto m) {
        return m.arcCenter() != null && ("arc_cw".equals(m.type()) || "arc_ccw".equals(m.type()));
    }

    /** Walks the positional moves from one target to the next; non-positional moves set the operation. */
    static void walk(List<ToolMoveDto> moves, Visitor v) {
        String op = null;
        Vec3 prev = null;
        for (ToolMoveDto m : moves) {
            if (!m.positional()) {
                if (Moves.OPERATION.equals(m.type())) {
                    op = m.comment();
                }
                continue;
            }
            Vec3 t = m.target();
            if (prev != null) {
                if (arc(m)) {
                    List<P> pts = Geom.arcPoints(prev.x(), prev.y(), new Node(t.x(), t.y(), true,
                            m.arcCenter().x(), m.arcCenter().y(), "arc_cw".equals(m.type())));
                    double x = prev.x();
                    double y = prev.y();
                    double z = prev.z();
                    for (int i = 0; i < pts.size(); i++) {
                        double nz = prev.z() + (t.z() - prev.z()) * (i + 1) / pts.size();
                        v.piece(op, m, x, y, z, pts.get(i).x(), pts.get(i).y(), nz);
                        x = pts.get(i).x();
                        y = pts.get(i).y();
                        z = nz;
                    }
                } else {
                    v.piece(op, m, prev.x(), prev.y(), prev.z(), t.x(), t.y(), t.z());
                }
            }
            prev = t;
        }
    }

    /** {@code checkCancelled} runs at each piece of a move and may throw to stop the count. */
    static Stats of(Input in, List<ToolMoveDto> moves, Map<String, Op> ops, Map<String, PolygonSetDto> regions,
                    Runnable checkCancelled) {
        double rapidRate = in.machine() != null && in.machine().maxFeedRate() > 0 ? in.machine().maxFeedRate()
                : ToolpathEngine.DEFAULT_RAPID_RATE;
        Vec3 stock = in.state().project() == null ? null : in.state().project().stock();
        double[] acc = new double[5]; // seconds, cutting mm, rapid mm, cut volume, overcut volume
        List<PolygonDto> overcut = new ArrayList<>();
        Removal removed = new Removal(moves, ops.values().stream().mapToDouble(Op::diameter).max().orElse(0) / 2);
        walk(moves, (opId, m, x0, y0, z0, x1, y1, z1) -> {
            checkCancelled.run();
            double xy = Geom.dist(x0, y0, x1, y1);
            double len = Math.sqrt(xy * xy + (z1 - z0) * (z1 - z0));
            Op c = opId == null ? null : ops.get(opId);
            if (!cutting(m)) {
                acc[0] += len / rapidRate * 60;
                acc[2] += len;
                return;
            }
            double feed = c == null ? 1000 : xy < 1e-9 ? c.vFeed() : c.hFeed();
            acc[0] += len / Math.max(feed, 1e-6) * 60;
            acc[1] += len;
            if (c == null || c.laser() || (m.power() != null && m.power() == 0)) {
                return;
            }
            double z = Math.min(z0, z1);
            double pass = c.depthOfCut() > 0 ? Math.min(c.depthOfCut(), Math.max(0, -z)) : Math.max(0, -z);
            removed.cut(x0, y0, x1, y1, c.diameter() / 2, z);
            if (stock != null) {
                acc[4] += overcut(stock, c, x0, y0, z0, x1, y1, z1, xy, pass, overcut);
            }
        });
        acc[3] = removed.volume();
        long total = moves.stream().filter(ToolMoveDto::positional).count();
        long rapids = moves.stream().filter(m -> m.positional() && !cutting(m)).count();
        int toolChanges = 0;
        String tool = null;
        boolean first = true;
        double opVolume = 0;
        for (ToolMoveDto m : moves) {
            if (!m.positional() && Moves.OPERATION.equals(m.type()) && ops.get(m.comment()) != null) {
                Op c = ops.get(m.comment());
                if (!first && !Objects.equals(tool, c.toolKey())) {
                    toolChanges++;
                }
                first = false;
                tool = c.toolKey();
                PolygonSetDto region = regions.get(c.op().id());
                if (region != null && !c.laser()) {
                    List<List<P>> rings = region.polygons().stream().map(Geom::ring).toList();
                    opVolume += Geom.evenOddArea(rings) * Math.max(0, c.endDepth() - c.startDepth());
                }
            }
        }
        return new Stats(new ToolpathStatsDto(acc[0], acc[1], acc[2], total, rapids, toolChanges, opVolume, acc[3], acc[4]),
                new PolygonSetDto(overcut));
    }

    /** The volume this piece removes outside the stock (beside it or below it); adds its footprint to {@code out}. */
    private static double overcut(Vec3 stock, Op c, double x0, double y0, double z0, double x1, double y1, double z1,
                                  double xy, double pass, List<PolygonDto> out) {
        double r = c.radius();
        double volume = 0;
        double bottom = -stock.z();
        double below = bottom - Math.min(z0, z1);
        if (xy < 1e-9) {
            if (below > 1e-9) {
                out.add(Geom.polygon(Geom.circle(x1, y1, r)));
                return Math.PI * r * r * below;
            }
            return 0;
        }
        if (below > 1e-9) {
            out.add(Geom.polygon(quad(x0, y0, x1, y1, r)));
            volume += xy * c.diameter() * below;
        }
        // Clip the piece to the stock rectangle; the parts before and after the inside stretch are outside.
        double[] t = clip(x0, y0, x1, y1, 0, 0, stock.x(), stock.y());
        List<double[]> outside = new ArrayList<>();
        if (t == null) {
            outside.add(new double[] {0, 1});
        } else {
            if (t[0] > 1e-9) {
                outside.add(new double[] {0, t[0]});
            }
            if (t[1] < 1 - 1e-9) {
                outside.add(new double[] {t[1], 1});
            }
        }
        for (double[] o : outside) {
            double ax = x0 + (x1 - x0) * o[0];
            double ay = y0 + (y1 - y0) * o[0];
            double bx = x0 + (x1 - x0) * o[1];
            double by = y0 + (y1 - y0) * o[1];
            double l = Geom.dist(ax, ay, bx, by);
            if (l > 1e-6 && pass > 0) {
                out.add(Geom.polygon(quad(ax, ay, bx, by, r)));
                volume += l * c.diameter() * pass;
            }
        }
        return volume;
    }

    /** Liang-Barsky: the parameter range of the segment inside the rectangle, or null. */
    private static double[] clip(double x0, double y0, double x1, double y1, double minX, double minY, double maxX,
                                 double maxY) {
        double t0 = 0;
        double t1 = 1;
        double dx = x1 - x0;
        double dy = y1 - y0;
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {x0 - minX, maxX - x0, y0 - minY, maxY - y0};
        for (int i = 0; i < 4; i++) {
            if (Math.abs(p[i]) < 1e-12) {
                if (q[i] < 0) {
                    return null;
                }
            } else {
                double t = q[i] / p[i];
                if (p[i] < 0) {
                    t0 = Math.max(t0, t);
                } else {
                    t1 = Math.min(t1, t);
                }
            }
        }
        return t0 <= t1 ? new double[] {t0, t1} : null;
    }

    private static List<P> quad(double x0, double y0, double x1, double y1, double r) {
        double l = Geom.dist(x0, y0, x1, y1);
        double nx = -(y1 - y0) / l * r;
        double ny = (x1 - x0) / l * r;
        return List.of(new P(x0 + nx, y0 + ny), new P(x1 + nx, y1 + ny), new P(x1 - nx, y1 - ny), new P(x0 - nx, y0 - ny));
    }

    static VoxelGridDto voxels(Input in, Result r, Double resolutionMm, String bbox) {
        Vec3 stock = in.state().project() == null ? null : in.state().project().stock();
        if (stock == null || stock.x() <= 0 || stock.y() <= 0 || stock.z() <= 0) {
            return new VoxelGridDto(new Vec3(0, 0, 0), 1, new VoxelGridDto.Dims(0, 0, 0), List.of());
        }
        double minX = 0;
        double minY = 0;
        double maxX = stock.x();
        double maxY = stock.y();
        if (bbox != null) {
            String[] f = bbox.split(",");
            try {
                if (f.length == 4) {
                    minX = Math.max(minX, Double.parseDouble(f[0].trim()));
                    minY = Math.max(minY, Double.parseDouble(f[1].trim()));
                    maxX = Math.min(maxX, Double.parseDouble(f[2].trim()));
                    maxY = Math.min(maxY, Double.parseDouble(f[3].trim()));
                }
            } catch (NumberFormatException ignored) {
                // an unreadable box means the whole stock
            }
        }
        double extent = Math.max(maxX - minX, maxY - minY);
        double res = resolutionMm != null && resolutionMm > 0 ? resolutionMm : Math.max(extent, stock.z()) / 64;
        res = Math.max(res, Math.max(extent, stock.z()) / 512);
        int nx = Math.max(1, (int) Math.ceil((maxX - minX) / res));
        int ny = Math.max(1, (int) Math.ceil((maxY - minY) / res));
        int nz = Math.max(1, (int) Math.ceil(stock.z() / res));
        double[][] top = new double[nx][ny];
        double step = res / 2;
        double ox = minX;
        double oy = minY;
        double cellRes = res;
        Map<String, Op> ops = new HashMap<>();
        walk(r.moves(), (opId, m, x0, y0, z0, x1, y1, z1) -> {
            if (!cutting(m) || (m.power() != null)) {
                return;
            }
            Op c = opId == null ? null : ops.computeIfAbsent(opId, id -> in.state().operation(id)
                    .map(o -> ToolpathEngine.context(in, o)).orElse(null));
            double rad = c == null ? ToolpathEngine.DEFAULT_TOOL_DIAMETER / 2 : c.radius();
            double len = Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0) + (z1 - z0) * (z1 - z0));
            int n = Math.max(1, (int) Math.ceil(len / step));
            for (int k = 0; k <= n; k++) {
                double x = x0 + (x1 - x0) * k / n;
                double y = y0 + (y1 - y0) * k / n;
                double z = z0 + (z1 - z0) * k / n;
                int i0 = (int) Math.floor((x - rad - ox) / cellRes);
                int i1 = (int) Math.floor((x + rad - ox) / cellRes);
                int j0 = (int) Math.floor((y - rad - oy) / cellRes);
                int j1 = (int) Math.floor((y + rad - oy) / cellRes);
                for (int i = Math.max(0, i0); i <= Math.min(top.length - 1, i1); i++) {
                    for (int j = Math.max(0, j0); j <= Math.min(top[0].length - 1, j1); j++) {
                        double cx = ox + (i + 0.5) * cellRes;
                        double cy = oy + (j + 0.5) * cellRes;
                        boolean own = i == (int) Math.floor((x - ox) / cellRes) && j == (int) Math.floor((y - oy) / cellRes);
                        if ((own || Geom.dist(cx, cy, x, y) <= rad) && z < top[i][j]) {
                            top[i][j] = z;
                        }
                    }
                }
            }
        });
        List<VoxelGridDto.ZColumn> columns = new ArrayList<>();
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                int height = (int) Math.round((top[i][j] + stock.z()) / res);
                if (height > 0) {
                    List<int[]> runs = new ArrayList<>();
                    runs.add(new int[] {0, Math.min(nz, height)});
                    columns.add(new VoxelGridDto.ZColumn(i, j, runs));
                }
            }
        }
        return new VoxelGridDto(new Vec3(minX, minY, -stock.z()), res, new VoxelGridDto.Dims(nx, ny, nz), columns);
    }

    /** The deepest cut over a grid of cells, so material that overlapping passes cross counts once. */
    private static final class Removal {
        private static final int CELLS = 400;
        private final double minX;
        private final double minY;
        private final double cell;
        private final int nx;
        private final int ny;
        private final double[] depth;

        Removal(List<ToolMoveDto> moves, double margin) {
            double x0 = Double.MAX_VALUE;
            double y0 = Double.MAX_VALUE;
            double x1 = -Double.MAX_VALUE;
            double y1 = -Double.MAX_VALUE;
            for (ToolMoveDto m : moves) {
                if (m.positional() && m.target() != null) {
                    x0 = Math.min(x0, m.target().x());
                    y0 = Math.min(y0, m.target().y());
                    x1 = Math.max(x1, m.target().x());
                    y1 = Math.max(y1, m.target().y());
                }
            }
            minX = x0 - margin;
            minY = y0 - margin;
            cell = Math.max(0.05, Math.max(x1 - x0, y1 - y0) / CELLS);
            nx = x1 < x0 ? 0 : (int) Math.ceil((x1 - x0 + 2 * margin) / cell) + 1;
            ny = y1 < y0 ? 0 : (int) Math.ceil((y1 - y0 + 2 * margin) / cell) + 1;
            depth = new double[nx * ny];
        }

        /** Sweeps a disc of radius {@code r} from (x0, y0) to (x1, y1) at height {@code z}. */
        void cut(double x0, double y0, double x1, double y1, double r, double z) {
            if (z >= 0 || nx == 0) {
                return;
            }
            int steps = Math.max(1, (int) Math.ceil(Geom.dist(x0, y0, x1, y1) / Math.max(cell, r / 2)));
            for (int s = 0; s <= steps; s++) {
                double cx = x0 + (x1 - x0) * s / steps;
                double cy = y0 + (y1 - y0) * s / steps;
                int i0 = Math.max(0, (int) ((cx - r - minX) / cell));
                int i1 = Math.min(nx - 1, (int) ((cx + r - minX) / cell));
                int j0 = Math.max(0, (int) ((cy - r - minY) / cell));
                int j1 = Math.min(ny - 1, (int) ((cy + r - minY) / cell));
                for (int j = j0; j <= j1; j++) {
                    for (int i = i0; i <= i1; i++) {
                        if (Geom.dist(minX + (i + 0.5) * cell, minY + (j + 0.5) * cell, cx, cy) <= r) {
                            depth[j * nx + i] = Math.max(depth[j * nx + i], -z);
                        }
                    }
                }
            }
        }

        double volume() {
            double sum = 0;
            for (double d : depth) {
                sum += d;
            }
            return sum * cell * cell;
        }
    }
}
