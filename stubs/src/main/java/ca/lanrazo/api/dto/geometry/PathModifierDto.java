// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.geometry;

import java.util.List;

// Dogbone modifier. cornerMarkers empty = all corners.
public record PathModifierDto(Style style, double diameter, CutSide cutSide, Double filletRatio,
                              List<Vec3> cornerMarkers) {

    public PathModifierDto(Style style, double diameter, CutSide cutSide, Double filletRatio) {
        this(style, diameter, cutSide, filletRatio, List.of());
    }

    public enum Style { LONG_WALL, SHORT_WALL, HORIZONTAL, VERTICAL, CORNER }

    public enum CutSide { INSIDE, OUTSIDE }
}
