package ca.lanrazo.application.view.canvas;

import ca.lanrazo.api.dto.geometry.SurfaceGeometryDto;

import java.util.List;

import javafx.scene.paint.Color;

/**
 * Converts a surface-probe heightmap into per-cell ARGB pixels for the
 * canvas image fill. Null cells keep alpha 0 (transparent).
 */
final class SurfacePreviewRaster {

    private SurfacePreviewRaster() {}

    /** ARGB pixel grid plus its dimensions. */
    record Pixels(int[] argb, int width, int height) {}

    /**
     * Converts a heightmap to ARGB pixels.
     * Null cells stay 0 (fully transparent).
     */
    static Pixels build(SurfaceGeometryDto geom) {
        int rows = geom.rows();
        int cols = geom.cols();
        // Max(0, ...) keeps a negative rows*cols from sizing the array.
        int[] argb = new int[Math.max(0, rows * cols)];
        List<List<Double>> heights = geom.heights();
        double zMin = geom.zMin();
        double zMax = geom.zMax();
        for (int r = 0; r < rows; r++) {
            List<Double> row = heights.get(r);
            for (int c = 0; c < cols; c++) {
                // Pixels are stored row-major, at index r*cols + c. A null height stays 0, which
                // means alpha 0 and a fully transparent pixel.
                Double z = row.get(c);
                argb[r * cols + c] = z == null
                        ? 0
                        : toArgb(SurfaceHeightPalette.colorForHeight(z, zMin, zMax));
            }
        }
        // Width is the column count and height is the row count.
        return new Pixels(argb, cols, rows);
    }

    private static int toArgb(Color color) {
        int r = (int) Math.round(color.getRed() * 255);
        int g = (int) Math.round(color.getGreen() * 255);
        int b = (int) Math.round(color.getBlue() * 255);
        // Alpha is always forced to 0xFF, so only null cells are transparent.
        return (0xFF << 24) | (r << 16) | (g << 8) | b;
    }
}
