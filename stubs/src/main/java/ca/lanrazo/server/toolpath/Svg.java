// Stand-in for the LanraZo API (server): SVG export of parts and toolpaths, written from the application's callers.
package ca.lanrazo.server.toolpath;

import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathGeometryDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.toolpath.SvgExportRequest;
import ca.lanrazo.server.toolpath.Geom.P;
import ca.lanrazo.server.toolpath.ToolpathEngine.Input;
import ca.lanrazo.server.toolpath.ToolpathEngine.Result;

import java.util.ArrayList;
import java.util.List;

/** An SVG in mm: one group per part with its paths, one group with the cutting moves as polylines. Y points down. */
final class Svg {

    private Svg() {
    }

    static String write(Input in, Result r, SvgExportRequest req) {
        boolean toolpaths = req == null || req.includeToolpaths() == null || req.includeToolpaths();
        boolean parts = req == null || req.includeParts() == null || req.includeParts();
        double stroke = req == null || req.strokeWidthMm() == null ? 0.2 : req.strokeWidthMm();

        List<PartPaths> partPaths = new ArrayList<>();
        if (parts && in.state().parts() != null) {
            for (ProjectStateDto.PartStateDto part : in.state().parts()) {
                List<List<P>> lines = new ArrayList<>();
                for (PathDto path : part.paths()) {
                    PathGeometryDto g = in.geometry() == null ? null : in.geometry().get(path.id());
                    if (g != null && g.segments() != null && !g.segments().isEmpty()) {
                        lines.add(Geom.flatten(Geom.nodes(g)));
                    }
                }
                partPaths.add(new PartPaths(part.part().id(), part.part().name(), lines));
            }
        }
        List<List<P>> cuts = new ArrayList<>();
        if (toolpaths && r != null) {
            boolean[] broken = {true};
            Stats.walk(r.moves(), (opId, m, x0, y0, z0, x1, y1, z1) -> {
                if (!Stats.cutting(m) || (m.power() != null && m.power() <= 0)) {
                    broken[0] = true;
                    return;
                }
                if (Geom.dist(x0, y0, x1, y1) < 1e-9) {
                    return;
                }
                if (broken[0]) {
                    cuts.add(new ArrayList<>(List.of(new P(x0, y0))));
                    broken[0] = false;
                }
                cuts.get(cuts.size() - 1).add(new P(x1, y1));
            });
        }

        Vec3 stock = in.state().project() == null ? null : in.state().project().stock();
        double minX;
        double minY;
        double maxX;
        double maxY;
        if (stock != null && stock.x() > 0 && stock.y() > 0) {
            minX = 0;
            minY = 0;
            maxX = stock.x();
            maxY = stock.y();
        } else {
            List<P> all = new ArrayList<>();
            partPaths.forEach(p -> p.lines().forEach(all::addAll));
            cuts.forEach(all::addAll);
            if (all.isEmpty()) {
                all.add(new P(0, 0));
                all.add(new P(100, 100));
            }
            double[] b = Geom.bounds(all);
            minX = b[0];
            minY = b[1];
            maxX = b[2];
            maxY = b[3];
        }
        double w = Math.max(maxX - minX, 1e-3);
        double h = Math.max(maxY - minY, 1e-3);
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(Gcode.num(w)).append("mm\" height=\"")
                .append(Gcode.num(h)).append("mm\" viewBox=\"0 0 ").append(Gcode.num(w)).append(' ').append(Gcode.num(h))
                .append("\">\n");
        for (PartPaths part : partPaths) {
            sb.append("  <g id=\"part-").append(escape(part.id())).append("\" data-name=\"").append(escape(part.name()))
                    .append("\" fill=\"none\" stroke=\"#000000\" stroke-width=\"").append(Gcode.num(stroke)).append("\">\n");
            for (List<P> line : part.lines()) {
                sb.append("    <path d=\"");
                for (int i = 0; i < line.size(); i++) {
                    P p = line.get(i);
                    sb.append(i == 0 ? "M" : " L").append(Gcode.num(p.x() - minX)).append(' ').append(Gcode.num(maxY - p.y()));
                }
                sb.append("\"/>\n");
            }
            sb.append("  </g>\n");
        }
        if (toolpaths) {
            sb.append("  <g id=\"toolpaths\" fill=\"none\" stroke=\"#1e88e5\" stroke-width=\"").append(Gcode.num(stroke))
                    .append("\">\n");
            for (List<P> chain : cuts) {
                sb.append("    <polyline points=\"");
                for (int i = 0; i < chain.size(); i++) {
                    P p = chain.get(i);
                    sb.append(i == 0 ? "" : " ").append(Gcode.num(p.x() - minX)).append(',').append(Gcode.num(maxY - p.y()));
                }
                sb.append("\"/>\n");
            }
            sb.append("  </g>\n");
        }
        sb.append("</svg>\n");
        return sb.toString();
    }

    private record PartPaths(String id, String name, List<List<P>> lines) {
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
