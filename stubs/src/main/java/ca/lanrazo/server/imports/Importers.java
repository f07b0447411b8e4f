// Stand-in for the LanraZo API server: file importers, written from the application's callers.
package ca.lanrazo.server.imports;

import ca.lanrazo.api.dto.geometry.PathSegmentDto;
import ca.lanrazo.api.dto.geometry.SurfaceGeometryDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.client.error.LanraZoException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads part files into paths (mm, Y up) and surface files into height grids. */
public final class Importers {
    private Importers() {}

    public static List<ImportedPath> svg(Path file) {
        List<ImportedPath> paths = SvgReader.read(file, false).getFirst();
        if (paths.isEmpty()) throw new LanraZoException("No shapes found in SVG file: " + file.getFileName());
        return paths;
    }

    /** One list per top-level group; shapes outside groups are left out. */
    public static List<List<ImportedPath>> svgSplit(Path file) {
        return SvgReader.read(file, true);
    }

    public static List<ImportedPath> dxf(Path file) {
        return DxfReader.read(file);
    }

    /** The closed outline of the XY extent of the file's Cartesian points. */
    public static List<ImportedPath> step(Path file) {
        List<double[]> points = stepPoints(file);
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (double[] p : points) {
            minX = Math.min(minX, p[0]);
            minY = Math.min(minY, p[1]);
            maxX = Math.max(maxX, p[0]);
            maxY = Math.max(maxY, p[1]);
        }
        if (maxX - minX <= 0 || maxY - minY <= 0) {
            throw new LanraZoException("STEP file has no extent in X and Y: " + file.getFileName());
        }
        return List.of(rect(null, minX, minY, maxX, maxY));
    }

    public static List<ImportedPath> gerber(Path file) {
        return GerberReader.read(file);
    }

    private static final Pattern EXCELLON_TOOL = Pattern.compile("T(\\d+)[^C]*C([0-9.]+)");
    private static final Pattern EXCELLON_HIT = Pattern.compile("(?:X([+-]?[0-9.]+))?(?:Y([+-]?[0-9.]+))?");
    private static final Pattern EXCELLON_FORMAT = Pattern.compile("(0+)\\.(0+)");

    /** A closed circle of the tool's diameter at each drill hit. */
    public static List<ImportedPath> excellon(Path file) {
        boolean metric = false;
        boolean leadingZeros = false;
        int intDigits = 2;
        int decDigits = 4;
        Map<Integer, Double> diameters = new HashMap<>();
        Integer tool = null;
        double x = 0, y = 0;
        List<ImportedPath> out = new ArrayList<>();
        for (String raw : text(file).split("\\R")) {
            String line = raw.trim().toUpperCase(Locale.ROOT);
            if (line.isEmpty() || line.startsWith(";")) continue;
            if (line.startsWith("METRIC") || line.startsWith("INCH") || line.equals("M71") || line.equals("M72")) {
                metric = line.startsWith("METRIC") || line.equals("M71");
                intDigits = metric ? 3 : 2;
                decDigits = metric ? 3 : 4;
                leadingZeros = line.contains("LZ");
                Matcher f = EXCELLON_FORMAT.matcher(line);
                if (f.find()) {
                    intDigits = f.group(1).length();
                    decDigits = f.group(2).length();
                }
                continue;
            }
            Matcher t = EXCELLON_TOOL.matcher(line);
            if (t.lookingAt()) {
                tool = Integer.parseInt(t.group(1));
                diameters.put(tool, Double.parseDouble(t.group(2)) * (metric ? 1 : 25.4));
                continue;
            }
            if (line.matches("T\\d+")) {
                tool = Integer.parseInt(line.substring(1));
                continue;
            }
            if (line.startsWith("X") || line.startsWith("Y")) {
                Matcher h = EXCELLON_HIT.matcher(line);
                if (!h.lookingAt()) continue;
                double scale = metric ? 1 : 25.4;
                if (h.group(1) != null) x = fixedPoint(h.group(1), leadingZeros, intDigits, decDigits) * scale;
                if (h.group(2) != null) y = fixedPoint(h.group(2), leadingZeros, intDigits, decDigits) * scale;
                Double d = tool == null ? null : diameters.get(tool);
                if (d == null) {
                    throw new LanraZoException("Excellon file drills with a tool of unknown diameter: " + file.getFileName());
                }
                out.add(circle(null, x, y, d / 2));
            }
        }
        if (out.isEmpty()) throw new LanraZoException("No drill hits found in Excellon file: " + file.getFileName());
        return out;
    }

    /** An Excellon or Gerber coordinate; without a decimal point its digits are placed by the file's format. */
    static double fixedPoint(String s, boolean leadingZeros, int intDigits, int decDigits) {
        if (s.contains(".")) return Double.parseDouble(s);
        boolean negative = s.startsWith("-");
        String digits = s.replaceFirst("^[+-]", "");
        // Leading zeros kept: the first intDigits digits are the integer part. Otherwise the last decDigits are decimals.
        int decimals = leadingZeros ? digits.length() - intDigits : decDigits;
        double v = Long.parseLong(digits) / Math.pow(10, decimals);
        return negative ? -v : v;
    }

    /** A height grid of the STL facets or STEP points, cells of about {@code chord} mm (default: extent / 64). */
    public static SurfaceGeometryDto surface(Path file, Double chord) {
        return SurfaceReader.read(file, chord);
    }

    private static final Pattern STEP_POINT =
            Pattern.compile("CARTESIAN_POINT\\s*\\(\\s*'[^']*'\\s*,\\s*\\(([^)]*)\\)");

    /** The x, y, z of every CARTESIAN_POINT, in mm. */
    static List<double[]> stepPoints(Path file) {
        String text = text(file);
        if (!text.toUpperCase(Locale.ROOT).contains("ISO-10303-21")) {
            throw new LanraZoException("Not a STEP (ISO 10303-21) file: " + file.getFileName());
        }
        double scale = text.toUpperCase(Locale.ROOT).contains("'INCH'") ? 25.4 : 1;
        List<double[]> points = new ArrayList<>();
        Matcher m = STEP_POINT.matcher(text);
        while (m.find()) {
            String[] parts = m.group(1).split(",");
            double[] p = new double[3];
            for (int i = 0; i < Math.min(3, parts.length); i++) p[i] = Double.parseDouble(parts[i].trim()) * scale;
            points.add(p);
        }
        if (points.isEmpty()) throw new LanraZoException("No Cartesian points found in STEP file: " + file.getFileName());
        return points;
    }

    static byte[] bytes(Path file) {
        byte[] data;
        try {
            data = Files.readAllBytes(file);
        } catch (NoSuchFileException e) {
            throw new LanraZoException("File not found: " + file, e);
        } catch (IOException e) {
            throw new LanraZoException("Cannot read " + file.getFileName() + ": " + e.getMessage(), e);
        }
        if (data.length == 0) throw new LanraZoException("File is empty: " + file.getFileName());
        return data;
    }

    static String text(Path file) {
        return new String(bytes(file), StandardCharsets.ISO_8859_1);
    }

    static PathSegmentDto line(double x0, double y0, double x1, double y1) {
        return new PathSegmentDto("line", new Vec3(x0, y0, 0), new Vec3(x1, y1, 0), null, null);
    }

    static PathSegmentDto arc(double x0, double y0, double x1, double y1, double cx, double cy, boolean clockwise) {
        return new PathSegmentDto("arc", new Vec3(x0, y0, 0), new Vec3(x1, y1, 0), new Vec3(cx, cy, 0), clockwise);
    }

    /** A closed counterclockwise circle made of two half arcs. */
    static ImportedPath circle(String name, double cx, double cy, double r) {
        return new ImportedPath(name, true, List.of(
                arc(cx + r, cy, cx - r, cy, cx, cy, false),
                arc(cx - r, cy, cx + r, cy, cx, cy, false)));
    }

    static ImportedPath rect(String name, double x0, double y0, double x1, double y1) {
        return new ImportedPath(name, true, List.of(
                line(x0, y0, x1, y0), line(x1, y0, x1, y1), line(x1, y1, x0, y1), line(x0, y1, x0, y0)));
    }
}
