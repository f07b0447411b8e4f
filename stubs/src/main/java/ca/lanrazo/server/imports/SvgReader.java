// Stand-in for the LanraZo API server: the SVG importer, written from the application's callers.
package ca.lanrazo.server.imports;

import ca.lanrazo.api.dto.geometry.PathSegmentDto;
import ca.lanrazo.client.error.LanraZoException;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/** SVG shapes and path data to paths in mm with Y up; curves and elliptical arcs are flattened. */
final class SvgReader {
    private static final double PX = 25.4 / 96;
    private static final Pattern TRANSFORM = Pattern.compile("(matrix|translate|scale|rotate|skewX|skewY)\\s*\\(([^)]*)\\)");
    private static final Pattern LENGTH = Pattern.compile("\\s*([+-]?[0-9.]+(?:[eE][+-]?\\d+)?)\\s*([a-z%]*)\\s*");

    private SvgReader() {}

    /** Split: one list per top-level group; otherwise a single list of everything. */
    static List<List<ImportedPath>> read(Path file, boolean split) {
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = f.newDocumentBuilder();
            db.setErrorHandler(new DefaultHandler());  // errors are thrown, not printed
            root = db.parse(new ByteArrayInputStream(Importers.bytes(file))).getDocumentElement();
        } catch (LanraZoException e) {
            throw e;
        } catch (Exception e) {
            throw new LanraZoException("Not an SVG file: " + file.getFileName() + " (" + e.getMessage() + ")", e);
        }
        if (!"svg".equals(name(root))) throw new LanraZoException("Not an SVG file: " + file.getFileName());
        double[] m = documentMatrix(root);
        List<List<ImportedPath>> result = new ArrayList<>();
        if (!split) {
            List<ImportedPath> out = new ArrayList<>();
            walk(root, m, out);
            result.add(out);
            return result;
        }
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element g && "g".equals(name(g))) {
                List<ImportedPath> out = new ArrayList<>();
                walk(g, multiply(m, transform(g.getAttribute("transform"))), out);
                if (!out.isEmpty()) result.add(out);
            }
        }
        return result;
    }

    /** User units to mm (width/height over viewBox), then y' = height - y. */
    private static double[] documentMatrix(Element root) {
        Double w = length(root.getAttribute("width"));
        Double h = length(root.getAttribute("height"));
        String[] vb = root.getAttribute("viewBox").trim().split("[\\s,]+");
        if (vb.length == 4) {
            double vx = Double.parseDouble(vb[0]), vy = Double.parseDouble(vb[1]);
            double vw = Double.parseDouble(vb[2]), vh = Double.parseDouble(vb[3]);
            double wMm = w != null ? w : vw * PX;
            double hMm = h != null ? h : vh * PX;
            double sx = wMm / vw, sy = hMm / vh;
            double tx = 0, ty = 0;
            if (!root.getAttribute("preserveAspectRatio").startsWith("none") && sx != sy) {
                // The default xMidYMid meet: a uniform scale, centred.
                double s = Math.min(sx, sy);
                tx = (wMm - vw * s) / 2;
                ty = (hMm - vh * s) / 2;
                sx = s;
                sy = s;
            }
            return new double[] {sx, 0, 0, -sy, tx - vx * sx, hMm - ty + vy * sy};
        }
        return new double[] {PX, 0, 0, -PX, 0, h != null ? h : 0};
    }

    /** A length attribute in mm (unitless = px), or null when absent or relative. */
    private static Double length(String s) {
        Matcher m = LENGTH.matcher(s);
        if (!m.matches()) return null;
        double v = Double.parseDouble(m.group(1));
        return switch (m.group(2)) {
            case "", "px" -> v * PX;
            case "mm" -> v;
            case "cm" -> v * 10;
            case "in" -> v * 25.4;
            case "pt" -> v * 25.4 / 72;
            case "pc" -> v * 25.4 / 6;
            default -> null;
        };
    }

    private static void walk(Element parent, double[] m, List<ImportedPath> out) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element e)) continue;
            double[] cm = multiply(m, transform(e.getAttribute("transform")));
            String id = e.getAttribute("id").isEmpty() ? null : e.getAttribute("id");
            switch (name(e)) {
                case "g", "a" -> walk(e, cm, out);
                case "path" -> path(e.getAttribute("d"), cm, id, out);
                case "line" -> path("M" + num(e, "x1") + "," + num(e, "y1") + "L" + num(e, "x2") + "," + num(e, "y2"), cm, id, out);
                case "polyline" -> path("M" + e.getAttribute("points"), cm, id, out);
                case "polygon" -> path("M" + e.getAttribute("points") + "Z", cm, id, out);
                case "rect" -> rect(e, cm, id, out);
                case "circle" -> ellipse(num(e, "cx"), num(e, "cy"), num(e, "r"), num(e, "r"), cm, id, out);
                case "ellipse" -> ellipse(num(e, "cx"), num(e, "cy"), num(e, "rx"), num(e, "ry"), cm, id, out);
                default -> { }
            }
        }
    }

    private static void rect(Element e, double[] m, String id, List<ImportedPath> out) {
        double x = num(e, "x"), y = num(e, "y"), w = num(e, "width"), h = num(e, "height");
        if (w <= 0 || h <= 0) return;
        double rx = e.hasAttribute("rx") ? num(e, "rx") : num(e, "ry");
        double ry = e.hasAttribute("ry") ? num(e, "ry") : rx;
        rx = Math.min(rx, w / 2);
        ry = Math.min(ry, h / 2);
        if (rx <= 0 || ry <= 0) {
            path("M" + x + "," + y + "h" + w + "v" + h + "h" + (-w) + "Z", m, id, out);
            return;
        }
        String a = "a" + rx + "," + ry + " 0 0 1 ";
        path("M" + (x + rx) + "," + y + "h" + (w - 2 * rx) + a + rx + "," + ry + "v" + (h - 2 * ry) + a + (-rx) + "," + ry
                + "h" + (2 * rx - w) + a + (-rx) + "," + (-ry) + "v" + (2 * ry - h) + a + rx + "," + (-ry) + "Z", m, id, out);
    }

    /** A circle that stays a circle becomes two "arc" halves; anything else is flattened. */
    private static void ellipse(double cx, double cy, double rx, double ry, double[] m, String id, List<ImportedPath> out) {
        if (rx <= 0 || ry <= 0) return;
        double sa = m[0] * m[0] + m[1] * m[1], sc = m[2] * m[2] + m[3] * m[3];
        boolean similar = Math.abs(sa - sc) <= 1e-9 * sa && Math.abs(m[0] * m[2] + m[1] * m[3]) <= 1e-9 * sa;
        if (rx == ry && similar) {
            double[] c = apply(m, cx, cy), p0 = apply(m, cx + rx, cy), p1 = apply(m, cx - rx, cy);
            // Increasing angle in user space turns clockwise once the matrix mirrors (the Y flip does).
            boolean cw = m[0] * m[3] - m[1] * m[2] < 0;
            out.add(new ImportedPath(id, true, List.of(
                    Importers.arc(p0[0], p0[1], p1[0], p1[1], c[0], c[1], cw),
                    Importers.arc(p1[0], p1[1], p0[0], p0[1], c[0], c[1], cw))));
            return;
        }
        String a = "A" + rx + "," + ry + " 0 1 0 ";
        path("M" + (cx - rx) + "," + cy + a + (cx + rx) + "," + cy + a + (cx - rx) + "," + cy + "Z", m, id, out);
    }

    private static double num(Element e, String attr) {
        Matcher m = LENGTH.matcher(e.getAttribute(attr));
        return m.matches() ? Double.parseDouble(m.group(1)) : 0;
    }

    private static String name(Element e) {
        return e.getLocalName() != null ? e.getLocalName() : e.getTagName();
    }

    // Affine matrices are {a, b, c, d, e, f}: x' = a x + c y + e, y' = b x + d y + f.
    private static double[] multiply(double[] m, double[] n) {
        return new double[] {
            m[0] * n[0] + m[2] * n[1], m[1] * n[0] + m[3] * n[1],
            m[0] * n[2] + m[2] * n[3], m[1] * n[2] + m[3] * n[3],
            m[0] * n[4] + m[2] * n[5] + m[4], m[1] * n[4] + m[3] * n[5] + m[5]};
    }

    private static double[] apply(double[] m, double x, double y) {
        return new double[] {m[0] * x + m[2] * y + m[4], m[1] * x + m[3] * y + m[5]};
    }

    private static double[] transform(String s) {
        double[] m = {1, 0, 0, 1, 0, 0};
        Matcher t = TRANSFORM.matcher(s);
        while (t.find()) {
            Scanner sc = new Scanner(t.group(2));
            List<Double> v = new ArrayList<>();
            while (sc.hasNumber()) v.add(sc.number());
            double a = v.isEmpty() ? 0 : v.get(0);
            double[] n = switch (t.group(1)) {
                case "matrix" -> new double[] {v.get(0), v.get(1), v.get(2), v.get(3), v.get(4), v.get(5)};
                case "translate" -> new double[] {1, 0, 0, 1, a, v.size() > 1 ? v.get(1) : 0};
                case "scale" -> new double[] {a, 0, 0, v.size() > 1 ? v.get(1) : a, 0, 0};
                case "skewX" -> new double[] {1, 0, Math.tan(Math.toRadians(a)), 1, 0, 0};
                case "skewY" -> new double[] {1, Math.tan(Math.toRadians(a)), 0, 1, 0, 0};
                default -> {
                    double r = Math.toRadians(a), cos = Math.cos(r), sin = Math.sin(r);
                    double cx = v.size() > 2 ? v.get(1) : 0, cy = v.size() > 2 ? v.get(2) : 0;
                    yield new double[] {cos, sin, -sin, cos, cx - cos * cx + sin * cy, cy - sin * cx - cos * cy};
                }
            };
            m = multiply(m, n);
        }
        return m;
    }

    /** Path data: each subpath becomes a path, closed when it ends with Z. */
    private static void path(String d, double[] m, String id, List<ImportedPath> out) {
        Pen pen = new Pen(m, id, out);
        Scanner sc = new Scanner(d);
        double x = 0, y = 0, sx = 0, sy = 0, qx = 0, qy = 0, cx = 0, cy = 0;
        char prev = ' ';
        char cmd;
        while ((cmd = sc.command(prev)) != 0) {
            boolean rel = Character.isLowerCase(cmd);
            double ox = rel ? x : 0, oy = rel ? y : 0;
            char up = Character.toUpperCase(cmd);
            switch (up) {
                case 'M' -> {
                    x = ox + sc.number();
                    y = oy + sc.number();
                    sx = x;
                    sy = y;
                    pen.moveTo(x, y);
                    cmd = rel ? 'l' : 'L';  // further pairs are line-tos
                }
                case 'L' -> {
                    x = ox + sc.number();
                    y = oy + sc.number();
                    pen.lineTo(x, y);
                }
                case 'H' -> {
                    x = ox + sc.number();
                    pen.lineTo(x, y);
                }
                case 'V' -> {
                    y = oy + sc.number();
                    pen.lineTo(x, y);
                }
                case 'C', 'S' -> {
                    double x1 = "CS".indexOf(Character.toUpperCase(prev)) >= 0 ? 2 * x - cx : x;
                    double y1 = "CS".indexOf(Character.toUpperCase(prev)) >= 0 ? 2 * y - cy : y;
                    if (up == 'C') {
                        x1 = ox + sc.number();
                        y1 = oy + sc.number();
                    }
                    cx = ox + sc.number();
                    cy = oy + sc.number();
                    double ex = ox + sc.number(), ey = oy + sc.number();
                    pen.cubic(x, y, x1, y1, cx, cy, ex, ey);
                    x = ex;
                    y = ey;
                }
                case 'Q', 'T' -> {
                    if (up == 'Q') {
                        qx = ox + sc.number();
                        qy = oy + sc.number();
                    } else if ("QT".indexOf(Character.toUpperCase(prev)) >= 0) {
                        qx = 2 * x - qx;
                        qy = 2 * y - qy;
                    } else {
                        qx = x;
                        qy = y;
                    }
                    double ex = ox + sc.number(), ey = oy + sc.number();
                    pen.cubic(x, y, x + 2.0 / 3 * (qx - x), y + 2.0 / 3 * (qy - y),
                            ex + 2.0 / 3 * (qx - ex), ey + 2.0 / 3 * (qy - ey), ex, ey);
                    x = ex;
                    y = ey;
                }
                case 'A' -> {
                    double rx = sc.number(), ry = sc.number(), rot = sc.number();
                    boolean large = sc.flag(), sweep = sc.flag();
                    double ex = ox + sc.number(), ey = oy + sc.number();
                    pen.arc(x, y, rx, ry, rot, large, sweep, ex, ey);
                    x = ex;
                    y = ey;
                }
                case 'Z' -> {
                    pen.close();
                    x = sx;
                    y = sy;
                }
                default -> throw new LanraZoException("Bad SVG path data command '" + cmd + "' in: " + d);
            }
            prev = cmd;
        }
        pen.flush(false);
    }

    /** Collects a subpath's segments in output coordinates. */
    private static final class Pen {
        private final double[] m;
        private final String name;
        private final List<ImportedPath> out;
        private List<PathSegmentDto> segs = new ArrayList<>();
        private double[] first = {0, 0};
        private double[] last = {0, 0};

        Pen(double[] m, String name, List<ImportedPath> out) {
            this.m = m;
            this.name = name;
            this.out = out;
        }

        void moveTo(double x, double y) {
            flush(false);
            first = apply(m, x, y);
            last = first;
        }

        void lineTo(double x, double y) {
            to(apply(m, x, y));
        }

        private void to(double[] p) {
            if (segs.isEmpty()) first = last;
            if (Math.hypot(p[0] - last[0], p[1] - last[1]) < 1e-9) return;
            segs.add(Importers.line(last[0], last[1], p[0], p[1]));
            last = p;
        }

        /** Affine maps keep Bezier curves, so the control points are mapped first and the curve flattened in mm. */
        void cubic(double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3) {
            double[] p0 = apply(m, x0, y0), p1 = apply(m, x1, y1), p2 = apply(m, x2, y2), p3 = apply(m, x3, y3);
            double len = Math.hypot(p1[0] - p0[0], p1[1] - p0[1]) + Math.hypot(p2[0] - p1[0], p2[1] - p1[1])
                    + Math.hypot(p3[0] - p2[0], p3[1] - p2[1]);
            int n = (int) Math.max(8, Math.min(200, Math.ceil(len / 0.5)));
            for (int i = 1; i <= n; i++) {
                double t = (double) i / n, u = 1 - t;
                double a = u * u * u, b = 3 * u * u * t, c = 3 * u * t * t, e = t * t * t;
                to(i == n ? p3 : new double[] {
                    a * p0[0] + b * p1[0] + c * p2[0] + e * p3[0], a * p0[1] + b * p1[1] + c * p2[1] + e * p3[1]});
            }
        }

        /** SVG endpoint arc to centre form (SVG 1.1 appendix F.6.5), sampled every 5 degrees. */
        void arc(double x1, double y1, double rx, double ry, double rotDeg, boolean large, boolean sweep, double x2, double y2) {
            rx = Math.abs(rx);
            ry = Math.abs(ry);
            if (rx == 0 || ry == 0 || (x1 == x2 && y1 == y2)) {
                lineTo(x2, y2);
                return;
            }
            double phi = Math.toRadians(rotDeg), cos = Math.cos(phi), sin = Math.sin(phi);
            double dx = (x1 - x2) / 2, dy = (y1 - y2) / 2;
            double px = cos * dx + sin * dy, py = -sin * dx + cos * dy;
            double lambda = px * px / (rx * rx) + py * py / (ry * ry);
            if (lambda > 1) {
                rx *= Math.sqrt(lambda);
                ry *= Math.sqrt(lambda);
            }
            double num = rx * rx * ry * ry - rx * rx * py * py - ry * ry * px * px;
            double k = Math.sqrt(Math.max(0, num / (rx * rx * py * py + ry * ry * px * px)));
            if (large == sweep) k = -k;
            double cpx = k * rx * py / ry, cpy = -k * ry * px / rx;
            double cx = cos * cpx - sin * cpy + (x1 + x2) / 2, cy = sin * cpx + cos * cpy + (y1 + y2) / 2;
            double t1 = Math.atan2((py - cpy) / ry, (px - cpx) / rx);
            double dt = Math.atan2((-py - cpy) / ry, (-px - cpx) / rx) - t1;
            if (sweep && dt < 0) dt += 2 * Math.PI;
            if (!sweep && dt > 0) dt -= 2 * Math.PI;
            int n = (int) Math.max(4, Math.ceil(Math.abs(dt) / Math.toRadians(5)));
            for (int i = 1; i < n; i++) {
                double t = t1 + dt * i / n;
                double ex = rx * Math.cos(t), ey = ry * Math.sin(t);
                lineTo(cos * ex - sin * ey + cx, sin * ex + cos * ey + cy);
            }
            lineTo(x2, y2);
        }

        void close() {
            if (segs.isEmpty()) return;
            to(first);
            flush(true);
        }

        void flush(boolean closed) {
            if (!segs.isEmpty()) out.add(new ImportedPath(name, closed, List.copyOf(segs)));
            segs = new ArrayList<>();
        }
    }

    /** Path data and transform argument tokens. */
    private static final class Scanner {
        private final String s;
        private int i;

        Scanner(String s) {
            this.s = s;
        }

        private void skip() {
            while (i < s.length() && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == ',')) i++;
        }

        boolean hasNumber() {
            skip();
            return i < s.length() && "+-.0123456789".indexOf(s.charAt(i)) >= 0;
        }

        /** The next command letter, the previous one repeated when numbers follow, or 0 at the end. */
        char command(char prev) {
            if (hasNumber()) {
                if (prev == ' ' || Character.toUpperCase(prev) == 'Z') throw new LanraZoException("Bad SVG path data: " + s);
                return prev;
            }
            return i < s.length() ? s.charAt(i++) : 0;
        }

        double number() {
            if (!hasNumber()) throw new LanraZoException("Bad SVG path data (number expected): " + s);
            int start = i;
            if (s.charAt(i) == '+' || s.charAt(i) == '-') i++;
            boolean dot = false;
            while (i < s.length() && (Character.isDigit(s.charAt(i)) || (s.charAt(i) == '.' && !dot))) {
                dot |= s.charAt(i) == '.';
                i++;
            }
            if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                i++;
                if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) i++;
                while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
            }
            try {
                return Double.parseDouble(s.substring(start, i));
            } catch (NumberFormatException e) {
                throw new LanraZoException("Bad SVG path data: " + s, e);
            }
        }

        boolean flag() {
            skip();
            if (i < s.length() && (s.charAt(i) == '0' || s.charAt(i) == '1')) return s.charAt(i++) == '1';
            throw new LanraZoException("Bad SVG arc flag in path data: " + s);
        }
    }
}
