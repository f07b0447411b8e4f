// Stand-in for the LanraZo API server: the Gerber importer, written from the application's callers.
package ca.lanrazo.server.imports;

import ca.lanrazo.api.dto.geometry.PathSegmentDto;
import ca.lanrazo.client.error.LanraZoException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gerber RS-274X: each run of D01 draws becomes an open path along the track centre (closed when it returns to its
 * start), each D03 flash a closed outline of its C, R, O or P aperture.
 */
final class GerberReader {
    private static final Pattern FORMAT = Pattern.compile("FS([LT])[AI]X(\\d)(\\d)Y(\\d)(\\d)");
    private static final Pattern APERTURE = Pattern.compile("ADD(\\d+)([A-Za-z_$.][^,]*)(?:,(.*))?");
    private static final Pattern WORD = Pattern.compile("([GDXYIJM])([+-]?[0-9.]+)");

    private GerberReader() {}

    static List<ImportedPath> read(Path file) {
        String text = Importers.text(file);
        boolean omitLeading = true;
        int intDigits = 0, decDigits = -1;
        double unit = 25.4;
        Map<Integer, String[]> apertures = new HashMap<>();
        String[] aperture = null;
        int interpolation = 1, dcode = 2;
        boolean singleQuadrant = false;
        double x = 0, y = 0;
        List<ImportedPath> out = new ArrayList<>();
        List<PathSegmentDto> track = new ArrayList<>();

        // Extended commands sit between '%' signs, each ending with '*'; word commands end with '*'.
        String[] blocks = text.split("%", -1);
        for (int b = 0; b < blocks.length; b++) {
            for (String raw : blocks[b].split("\\*")) {
                String cmd = raw.replaceAll("\\s", "");
                if (cmd.isEmpty()) continue;
                if (b % 2 == 1) {
                    Matcher m;
                    if ((m = FORMAT.matcher(cmd)).matches()) {
                        omitLeading = m.group(1).equals("L");
                        intDigits = Integer.parseInt(m.group(2));
                        decDigits = Integer.parseInt(m.group(3));
                    } else if (cmd.equals("MOMM")) {
                        unit = 1;
                    } else if (cmd.equals("MOIN")) {
                        unit = 25.4;
                    } else if ((m = APERTURE.matcher(cmd)).matches()) {
                        String[] mods = m.group(3) == null ? new String[0] : m.group(3).split("X");
                        String[] a = new String[mods.length + 1];
                        a[0] = m.group(2);
                        System.arraycopy(mods, 0, a, 1, mods.length);
                        apertures.put(Integer.parseInt(m.group(1)), a);
                    }
                    continue;
                }
                if (cmd.startsWith("G04")) continue;
                if (decDigits < 0) {
                    throw new LanraZoException("Not a Gerber RS-274X file (no %FS format statement before its first command): "
                            + file.getFileName());
                }
                Double nx = null, ny = null;
                double i = 0, j = 0;
                Matcher w = WORD.matcher(cmd);
                boolean operation = false;
                while (w.find()) {
                    String v = w.group(2);
                    switch (w.group(1)) {
                        case "G" -> {
                            int g = (int) Double.parseDouble(v);
                            if (g >= 1 && g <= 3) interpolation = g;
                            else if (g == 74) singleQuadrant = true;
                            else if (g == 75) singleQuadrant = false;
                            else if (g == 70) unit = 25.4;
                            else if (g == 71) unit = 1;
                        }
                        case "D" -> {
                            int d = Integer.parseInt(v);
                            if (d >= 10) {
                                aperture = apertures.get(d);
                                flush(track, out);
                            } else {
                                dcode = d;
                                operation = true;
                            }
                        }
                        case "X" -> nx = number(v, omitLeading, intDigits, decDigits) * unit;
                        case "Y" -> ny = number(v, omitLeading, intDigits, decDigits) * unit;
                        case "I" -> i = number(v, omitLeading, intDigits, decDigits) * unit;
                        case "J" -> j = number(v, omitLeading, intDigits, decDigits) * unit;
                        default -> { }
                    }
                }
                if (!operation && nx == null && ny == null) continue;
                double tx = nx != null ? nx : x, ty = ny != null ? ny : y;
                if (dcode == 1) {
                    if (tx != x || ty != y || interpolation != 1) {
                        track.add(interpolation == 1 ? Importers.line(x, y, tx, ty)
                                : arc(x, y, tx, ty, i, j, interpolation == 2, singleQuadrant));
                    }
                } else {
                    flush(track, out);
                    if (dcode == 3 && aperture != null) flash(aperture, tx, ty, unit, out);
                }
                x = tx;
                y = ty;
            }
        }
        flush(track, out);
        if (out.isEmpty()) throw new LanraZoException("No draws or flashes found in Gerber file: " + file.getFileName());
        return out;
    }

    private static double number(String s, boolean omitLeading, int intDigits, int decDigits) {
        return Importers.fixedPoint(s, !omitLeading, intDigits, decDigits);
    }

    /** The centre is start + (I, J); in single-quadrant mode I and J are unsigned and the fitting signs are taken. */
    private static PathSegmentDto arc(double x0, double y0, double x1, double y1, double i, double j, boolean cw, boolean single) {
        double cx = x0 + i, cy = y0 + j;
        if (single) {
            double best = Double.MAX_VALUE;
            for (int sx = -1; sx <= 1; sx += 2) {
                for (int sy = -1; sy <= 1; sy += 2) {
                    double px = x0 + sx * Math.abs(i), py = y0 + sy * Math.abs(j);
                    double err = Math.abs(Math.hypot(x0 - px, y0 - py) - Math.hypot(x1 - px, y1 - py));
                    if (err < best) {
                        best = err;
                        cx = px;
                        cy = py;
                    }
                }
            }
        }
        return Importers.arc(x0, y0, x1, y1, cx, cy, cw);
    }

    /** Ends the current track as a path, closed when it ends where it started. */
    private static void flush(List<PathSegmentDto> track, List<ImportedPath> out) {
        if (track.isEmpty()) return;
        var start = track.getFirst().start();
        var end = track.getLast().end();
        out.add(new ImportedPath(null, Math.hypot(end.x() - start.x(), end.y() - start.y()) < 1e-9, List.copyOf(track)));
        track.clear();
    }

    private static void flash(String[] a, double x, double y, double unit, List<ImportedPath> out) {
        double w = a.length > 1 ? Double.parseDouble(a[1]) * unit : 0;
        double h = a.length > 2 ? Double.parseDouble(a[2]) * unit : w;
        switch (a[0]) {
            case "C" -> out.add(Importers.circle(null, x, y, w / 2));
            case "R" -> out.add(Importers.rect(null, x - w / 2, y - h / 2, x + w / 2, y + h / 2));
            case "O" -> {
                // A stadium: two half circles joined by straight sides along the longer axis.
                double r = Math.min(w, h) / 2, dx = w / 2 - r, dy = h / 2 - r;
                if (dx == 0 && dy == 0) {
                    out.add(Importers.circle(null, x, y, r));
                } else if (dx > 0) {
                    out.add(new ImportedPath(null, true, List.of(
                            Importers.line(x - dx, y - r, x + dx, y - r),
                            Importers.arc(x + dx, y - r, x + dx, y + r, x + dx, y, false),
                            Importers.line(x + dx, y + r, x - dx, y + r),
                            Importers.arc(x - dx, y + r, x - dx, y - r, x - dx, y, false))));
                } else {
                    out.add(new ImportedPath(null, true, List.of(
                            Importers.line(x + r, y - dy, x + r, y + dy),
                            Importers.arc(x + r, y + dy, x - r, y + dy, x, y + dy, false),
                            Importers.line(x - r, y + dy, x - r, y - dy),
                            Importers.arc(x - r, y - dy, x + r, y - dy, x, y - dy, false))));
                }
            }
            case "P" -> {
                int n = a.length > 2 ? (int) Double.parseDouble(a[2]) : 3;
                double rot = a.length > 3 ? Math.toRadians(Double.parseDouble(a[3])) : 0;
                List<PathSegmentDto> segs = new ArrayList<>();
                for (int k = 0; k < n; k++) {
                    double t0 = rot + 2 * Math.PI * k / n, t1 = rot + 2 * Math.PI * (k + 1) / n;
                    segs.add(Importers.line(x + w / 2 * Math.cos(t0), y + w / 2 * Math.sin(t0),
                            x + w / 2 * Math.cos(t1), y + w / 2 * Math.sin(t1)));
                }
                out.add(new ImportedPath(null, true, segs));
            }
            default -> { }
        }
    }
}
