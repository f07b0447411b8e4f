package ca.lanrazo.application.view.canvas;

import java.util.List;
import java.util.function.Predicate;

/**
 * Null-tolerant adapter from {@link CanvasModel} (the canvas's read
 * surface) to {@link CanvasBounds#compute}.
 *
 * <p>Null model collapses to "project=null, parts empty, geometryOf
 * returns null", which yields {@code null} bounds from
 * {@link CanvasBounds}.
 */
final class CanvasModelBounds {

    private CanvasModelBounds() {}

    static double[] compute(CanvasModel model, Predicate<String> partVisible) {
        // A null model yields null project, no parts and a null lookup, so the result is null.
        // partVisible is never called then, because the parts list is empty.
        return CanvasBounds.compute(
                model == null ? null : model.projectDto(),
                model == null ? List.of() : model.parts(),
                model == null ? id -> null : model::geometryOf,
                partVisible);
    }
}
