package ca.lanrazo.application.view.canvas;

import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathGeometryDto;
import ca.lanrazo.application.geometry.PathArcGeometry;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Pure compute for the canvas-bounds query — unions the project's stock
 * rectangle and the visible parts' path bounding boxes. The caller
 * supplies the visibility predicate so this class doesn't see
 * {@link DrawingCanvas}'s state.
 */
final class CanvasBounds {

    private CanvasBounds() {}

    /**
     * @param project       source of {@link ProjectDto#stock()}; tolerated
     *                      as {@code null} (stock contributes nothing then).
     * @param parts         model's parts list (per-part {@code id} read for
     *                      visibility check + path enumeration).
     * @param geometryOf    {@code pathId → PathGeometryDto} lookup.
     * @param partVisible   predicate gating per-part path contribution.
     * @return {@code [minX, minY, maxX, maxY]} or {@code null} when no
     *         geometry contributes.
     */
    static double[] compute(ProjectDto project,
                            List<ProjectStateDto.PartStateDto> parts,
                            Function<String, PathGeometryDto> geometryOf,
                            Predicate<String> partVisible) {
        Accumulator acc = new Accumulator();
        // Stock is taken as the rectangle from the origin to (x, y). A null project or stock adds
        // nothing.
        if (project != null && project.stock() != null) {
            acc.include(0, 0, project.stock().x(), project.stock().y());
        }
        // parts must not be null. Parts rejected by the predicate contribute no paths.
        for (ProjectStateDto.PartStateDto part : parts) {
            if (!partVisible.test(part.part().id())) continue;
            includePart(acc, part, geometryOf);
        }
        return acc.result();
    }

    private static void includePart(Accumulator acc,
                                    ProjectStateDto.PartStateDto part,
                                    Function<String, PathGeometryDto> geometryOf) {
        for (PathDto path : part.paths()) {
            // bounds are read as [minX, minY, maxX, maxY]. Paths whose bounds come back null are
            // skipped.
            double[] b = PathArcGeometry.bounds(geometryOf.apply(path.id()));
            if (b != null) acc.include(b[0], b[1], b[2], b[3]);
        }
    }

    /**
     * Internal min/max accumulator. {@link #result()} returns
     * {@code null} when {@link #include} was never called.
     */
    private static final class Accumulator {
        /**
         * Use -Double.MAX_VALUE for the max sentinels, not Double.MIN_VALUE, which is the smallest
         * positive double.
         */
        private double minX = Double.MAX_VALUE;
        private double minY = Double.MAX_VALUE;
        private double maxX = -Double.MAX_VALUE;
        private double maxY = -Double.MAX_VALUE;
        /**
         * Tracks whether anything was included, so the sentinels are never returned as real
         * bounds.
         */
        private boolean any;

        /**
         * Expects x0 <= x1 and y0 <= y1; the corners are not normalised here.
         */
        void include(double x0, double y0, double x1, double y1) {
            minX = Math.min(minX, x0);
            minY = Math.min(minY, y0);
            maxX = Math.max(maxX, x1);
            maxY = Math.max(maxY, y1);
            any = true;
        }

        double[] result() {
            return any ? new double[]{minX, minY, maxX, maxY} : null;
        }
    }
}
