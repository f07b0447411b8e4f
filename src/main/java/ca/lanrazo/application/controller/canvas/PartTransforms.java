package ca.lanrazo.application.controller.canvas;

import ca.lanrazo.api.dto.PartModifierDto;
import ca.lanrazo.api.dto.geometry.PivotDto;

import java.util.List;

/** Pure helpers for moving an entire part: the move is a shift of the stack's transform layer's
 *  translateX/translateY by a world delta. */
public final class PartTransforms {

    private PartTransforms() {
    }

    /** Index of the stack's first transform layer; -1 when the stack has no such layer — callers
     *  must then skip the move. */
    public static int firstTransformIndex(List<PartModifierDto> layers) {
        // Only the first transform layer is found; later ones are never moved.
        for (int i = 0; i < layers.size(); i++) {
            if ("transform".equals(layers.get(i).type())) {
                return i;
            }
        }
        return -1;
    }

    /** A copy of {@code transform} with translateX += deltaX and translateY += deltaY — pivot and
     *  rotation/scale preserved. Null legs take the defaults: translate 0, scale 1, rotation 0,
     *  pivot CENTER. The label and enabled flag travel along. */
    public static PartModifierDto shiftTransform(PartModifierDto transform, double deltaX, double deltaY) {
        // E.g. translateX 10 with deltaX -3 gives 7; a null translateX with deltaX 5 gives 5.
        double translateX = (transform.translateX() == null ? 0.0 : transform.translateX()) + deltaX;
        double translateY = (transform.translateY() == null ? 0.0 : transform.translateY()) + deltaY;
        double scale = transform.scale() == null ? 1.0 : transform.scale();
        double rotation = transform.rotation() == null ? 0.0 : transform.rotation();
        // The copy always carries an explicit pivot, never null.
        PivotDto pivot = transform.pivot() == null
                ? new PivotDto(PivotDto.Anchor.CENTER, null, null) : transform.pivot();
        return PartModifierDto.transform(transform.label(), transform.enabled(),
                translateX, translateY, scale, rotation, pivot);
    }
}
