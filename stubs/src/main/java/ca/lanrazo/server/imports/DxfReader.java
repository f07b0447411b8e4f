// Stand-in for the LanraZo API server: the DXF importer, written from the application's callers.
package ca.lanrazo.server.imports;

import ca.lanrazo.api.dto.geometry.PathSegmentDto;
import ca.lanrazo.client.error.LanraZoException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** ASCII DXF: LINE, LWPOLYLINE, POLYLINE/VERTEX, CIRCLE and ARC of the ENTITIES section, each its own path. */
final class DxfReader {
    /** $INSUNITS codes to mm; anything else is taken as mm. */
    private static final Map<Integer, Double> UNITS = Map.of(1, 25.4, 2, 304.8, 4, 1.0, 5, 10.0, 6, 1000.0);

    private DxfReader() {}

    private record Pair(int code, String value) {
        double number() {
            return Double.parseDouble(value);
        }
    }

    /** An entity: its type and group pairs, in file order. */
    private record Entity(String type, List<Pair> pairs) {
        double get(int code) {
            for (Pair p : pairs) if (p.code() == code) return p.number();
            return 0;
        }

        int flags() {
            return (int) get(70);
        }
    }

    static List<ImportedPath> read(Path file) {
        String[] lines = Importers.text(file).split("\\r?\\n");
        List<Pair> pairs = new ArrayList<>();
        for (int i = 0; i + 1 < lines.length; i += 2) {
            try {
                pairs.add(new Pair(Integer.parseInt(lines[i].trim()), lines[i + 1].trim()));
            } catch (NumberFormatException e) {
                throw new LanraZoException("Not an ASCII DXF file: " + file.getFileName() + " (line " + (i + 1) + ")");
            }
        }
        double scale = 1;
        List<Entity> entities = new ArrayList<>();
        boolean inEntities = false;
        for (int i = 0; i < pairs.size(); i++) {
            Pair p = pairs.get(i);
            if (p.code() == 9 && p.value().equals("$INSUNITS") && i + 1 < pairs.size()) {
                scale = UNITS.getOrDefault((int) pairs.get(i + 1).number(), 1.0);
            } else if (p.code() == 2 && p.value().equals("ENTITIES")) {
                inEntities = true;
            } else if (p.code() == 0 && inEntities) {
                if (p.value().equals("ENDSEC")) inEntities = false;
                else entities.add(new Entity(p.value(), new ArrayList<>()));
            } else if (inEntities && !entities.isEmpty()) {
                entities.getLast().pairs().add(p);
            }
        }
        if (entities.isEmpty()) throw new LanraZoException("No entities found in DXF file: " + file.getFileName());

        List<ImportedPath> out = new ArrayList<>();
        for (int i = 0; i < entities.size(); i++) {
            Entity e = entities.get(i);
            switch (e.type()) {
                case "LINE" -> out.add(new ImportedPath(null, false, List.of(Importers.line(
                        e.get(10) * scale, e.get(20) * scale, e.get(11) * scale, e.get(21) * scale))));
                case "CIRCLE" -> out.add(Importers.circle(null, e.get(10) * scale, e.get(20) * scale, e.get(40) * scale));
                case "ARC" -> {
                    double cx = e.get(10) * scale, cy = e.get(20) * scale, r = e.get(40) * scale;
                    double a0 = Math.toRadians(e.get(50)), a1 = Math.toRadians(e.get(51));
                    out.add(new ImportedPath(null, false, List.of(Importers.arc(cx + r * Math.cos(a0), cy + r * Math.sin(a0),
                            cx + r * Math.cos(a1), cy + r * Math.sin(a1), cx, cy, false))));
                }
                case "LWPOLYLINE" -> {
                    List<double[]> vertices = new ArrayList<>();  // x, y, bulge
                    for (Pair p : e.pairs()) {
                        if (p.code() == 10) vertices.add(new double[] {p.number() * scale, 0, 0});
                        else if (p.code() == 20 && !vertices.isEmpty()) vertices.getLast()[1] = p.number() * scale;
                        else if (p.code() == 42 && !vertices.isEmpty()) vertices.getLast()[2] = p.number();
                    }
                    polyline(vertices, (e.flags() & 1) != 0, out);
                }
                case "POLYLINE" -> {
                    boolean closed = (e.flags() & 1) != 0;
                    List<double[]> vertices = new ArrayList<>();
                    for (i++; i < entities.size() && entities.get(i).type().equals("VERTEX"); i++) {
                        Entity v = entities.get(i);
                        vertices.add(new double[] {v.get(10) * scale, v.get(20) * scale, v.get(42)});
                    }
                    polyline(vertices, closed, out);  // i now points at SEQEND
                }
                default -> { }
            }
        }
        if (out.isEmpty()) {
            throw new LanraZoException("No LINE, LWPOLYLINE, POLYLINE, CIRCLE or ARC entities found in DXF file: "
                    + file.getFileName());
        }
        return out;
    }

    /** Straight or bulged (bulge = tan(sweep / 4), positive counterclockwise) segments between the vertices. */
    private static void polyline(List<double[]> v, boolean closed, List<ImportedPath> out) {
        List<PathSegmentDto> segs = new ArrayList<>();
        int n = closed ? v.size() : v.size() - 1;
        for (int k = 0; k < n; k++) {
            double[] a = v.get(k), b = v.get((k + 1) % v.size());
            double dx = b[0] - a[0], dy = b[1] - a[1], d = Math.hypot(dx, dy);
            if (d == 0) continue;
            if (a[2] == 0) {
                segs.add(Importers.line(a[0], a[1], b[0], b[1]));
                continue;
            }
            // The centre lies off the chord's midpoint along its left normal by (d / 2) / tan(sweep / 2).
            double sweep = 4 * Math.atan(a[2]);
            double off = d / 2 / Math.tan(sweep / 2);
            double cx = (a[0] + b[0]) / 2 - dy / d * off, cy = (a[1] + b[1]) / 2 + dx / d * off;
            segs.add(Importers.arc(a[0], a[1], b[0], b[1], cx, cy, a[2] < 0));
        }
        if (!segs.isEmpty()) out.add(new ImportedPath(null, closed, segs));
    }
}
