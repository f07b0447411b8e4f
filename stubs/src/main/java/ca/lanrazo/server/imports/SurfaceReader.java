// Stand-in for the LanraZo API server: the surface importer, written from the application's callers.
package ca.lanrazo.server.imports;

import ca.lanrazo.api.dto.geometry.SurfaceGeometryDto;
import ca.lanrazo.api.dto.geometry.Vec2;
import ca.lanrazo.client.error.LanraZoException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** STL facets (ASCII or binary) or STEP points sampled into a grid of the highest Z per cell. */
final class SurfaceReader {
    private static final int MAX_CELLS = 1000;

    private SurfaceReader() {}

    static SurfaceGeometryDto read(Path file, Double chord) {
        byte[] data = Importers.bytes(file);
        String head = new String(data, 0, Math.min(data.length, 1024), StandardCharsets.ISO_8859_1);
        List<double[]> triangles = new ArrayList<>();  // x0 y0 z0 x1 y1 z1 x2 y2 z2
        List<double[]> points = new ArrayList<>();
        if (head.toUpperCase(Locale.ROOT).contains("ISO-10303-21")) {
            points = Importers.stepPoints(file);
        } else if (data.length >= 84 && 84 + 50L * Integer.toUnsignedLong(le(data).getInt(80)) == data.length) {
            ByteBuffer bb = le(data);
            int n = bb.getInt(80);
            for (int t = 0; t < n; t++) {
                double[] tri = new double[9];
                for (int k = 0; k < 9; k++) tri[k] = bb.getFloat(84 + 50 * t + 12 + 4 * k);
                triangles.add(tri);
            }
        } else if (head.stripLeading().startsWith("solid") && head.contains("facet")) {
            String[] tokens = new String(data, StandardCharsets.ISO_8859_1).trim().split("\\s+");
            List<Double> v = new ArrayList<>();
            for (int k = 0; k + 3 < tokens.length; k++) {
                if (!tokens[k].equals("vertex")) continue;
                for (int c = 1; c <= 3; c++) v.add(Double.parseDouble(tokens[k + c]));
                if (v.size() == 9) {
                    triangles.add(v.stream().mapToDouble(Double::doubleValue).toArray());
                    v.clear();
                }
            }
        } else {
            throw new LanraZoException("Not an STL or STEP file: " + file.getFileName());
        }
        for (double[] t : triangles) for (int k = 0; k < 9; k += 3) points.add(Arrays.copyOfRange(t, k, k + 3));
        if (points.isEmpty()) throw new LanraZoException("No facets found in STL file: " + file.getFileName());

        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (double[] p : points) {
            minX = Math.min(minX, p[0]);
            minY = Math.min(minY, p[1]);
            minZ = Math.min(minZ, p[2]);
            maxX = Math.max(maxX, p[0]);
            maxY = Math.max(maxY, p[1]);
            maxZ = Math.max(maxZ, p[2]);
        }
        double ex = maxX - minX, ey = maxY - minY;
        if (ex <= 0 || ey <= 0) throw new LanraZoException("Surface has no extent in X and Y: " + file.getFileName());
        double cell = chord != null && chord > 0 ? chord : Math.max(ex, ey) / 64;
        int cols = (int) Math.min(MAX_CELLS, Math.max(1, Math.ceil(ex / cell)));
        int rows = (int) Math.min(MAX_CELLS, Math.max(1, Math.ceil(ey / cell)));
        double cw = ex / cols, ch = ey / rows;
        Double[][] grid = new Double[rows][cols];

        // Every vertex or point marks its own cell; facets fill the cells whose centre they cover.
        for (double[] p : points) {
            int c = Math.min(cols - 1, (int) ((p[0] - minX) / cw)), r = Math.min(rows - 1, (int) ((p[1] - minY) / ch));
            put(grid, r, c, p[2]);
        }
        for (double[] t : triangles) {
            double det = (t[4] - t[7]) * (t[0] - t[6]) + (t[6] - t[3]) * (t[1] - t[7]);
            if (det == 0) continue;
            int c0 = (int) Math.max(0, Math.floor((Math.min(t[0], Math.min(t[3], t[6])) - minX) / cw - 0.5));
            int c1 = (int) Math.min(cols - 1, Math.ceil((Math.max(t[0], Math.max(t[3], t[6])) - minX) / cw - 0.5));
            int r0 = (int) Math.max(0, Math.floor((Math.min(t[1], Math.min(t[4], t[7])) - minY) / ch - 0.5));
            int r1 = (int) Math.min(rows - 1, Math.ceil((Math.max(t[1], Math.max(t[4], t[7])) - minY) / ch - 0.5));
            for (int r = r0; r <= r1; r++) {
                double y = minY + (r + 0.5) * ch;
                for (int c = c0; c <= c1; c++) {
                    double x = minX + (c + 0.5) * cw;
                    double a = ((t[4] - t[7]) * (x - t[6]) + (t[6] - t[3]) * (y - t[7])) / det;
                    double b = ((t[7] - t[1]) * (x - t[6]) + (t[0] - t[6]) * (y - t[7])) / det;
                    double g = 1 - a - b;
                    if (a < -1e-9 || b < -1e-9 || g < -1e-9) continue;
                    put(grid, r, c, a * t[2] + b * t[5] + g * t[8]);
                }
            }
        }
        List<List<Double>> heights = new ArrayList<>();
        for (Double[] row : grid) heights.add(Arrays.asList(row));
        return new SurfaceGeometryDto(rows, cols, new Vec2(minX, minY), new Vec2(maxX, maxY), minZ, maxZ, heights);
    }

    private static void put(Double[][] grid, int r, int c, double z) {
        if (grid[r][c] == null || grid[r][c] < z) grid[r][c] = z;
    }

    private static ByteBuffer le(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }
}
