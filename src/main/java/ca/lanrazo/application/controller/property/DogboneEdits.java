package ca.lanrazo.application.controller.property;

import ca.lanrazo.api.dto.geometry.PathModifierDto;
import ca.lanrazo.api.dto.geometry.Vec3;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure helpers for editing the per-corner dogbone {@link PathModifierDto}: setting its
 * parameters, reading/setting the {@code cornerMarkers}, and building the corner label.
 * Free of JavaFX dependency.
 */
public final class DogboneEdits {

    private DogboneEdits() {
    }

    /**
     * A modifier with the given dogbone params, keeping the corner markers of {@code existing}
     * (none when there is no existing modifier).
     */
    public static PathModifierDto withParams(PathModifierDto existing, PathModifierDto.Style style,
                                             double diameter, PathModifierDto.CutSide cutSide,
                                             double filletRatio) {
        // Markers come from corners(), so the new modifier never shares a list with the existing
        // one. A null existing modifier yields an empty list, which reads as "All corners".
        return new PathModifierDto(style, diameter, cutSide, filletRatio, corners(existing));
    }

    /** The corner markers, always a (possibly empty) non-null list — never aliases the dto. */
    public static List<Vec3> corners(PathModifierDto modifier) {
        // A null modifier and a null marker list both give an immutable empty list. Any other
        // result is a fresh mutable copy that callers may edit without touching the dto.
        return modifier == null || modifier.cornerMarkers() == null
                ? List.of() : new ArrayList<>(modifier.cornerMarkers());
    }

    /** Label: "All corners" for an empty marker list, else "{@code N corner(s)}". */
    public static String cornersLabel(PathModifierDto modifier) {
        int n = corners(modifier).size();
        if (n == 0) {
            return "All corners";
        }
        // Example: 1 gives "1 corner" and 3 gives "3 corners".
        return n + (n == 1 ? " corner" : " corners");
    }

    /** @return a copy of the modifier with the given corner markers, style/cut-side/fillet preserved. */
    public static PathModifierDto withCorners(PathModifierDto existing, List<Vec3> corners) {
        return new PathModifierDto(existing.style(), existing.diameter(), existing.cutSide(),
                existing.filletRatio(), corners);
    }

    /** @return a copy with the corner list cleared (applies to all corners), or {@code null} if there is no modifier. */
    public static PathModifierDto withAllCorners(PathModifierDto existing) {
        if (existing == null) {
            return null;
        }
        // An empty list, not null, is what cornersLabel reports as all corners.
        return new PathModifierDto(existing.style(), existing.diameter(), existing.cutSide(),
                existing.filletRatio(), List.of());
    }
}
