// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto;

import ca.lanrazo.api.dto.geometry.PivotDto;

// type: "transform" | "flip". Numerics are null for "flip"; axis is null for "transform" (null reads as X).
public record PartModifierDto(String type, String label, boolean enabled,
        Double translateX, Double translateY, Double scale, Double rotation,
        PivotDto pivot, Axis axis) {

    public enum Axis { X, Y }

    public static PartModifierDto transform(String label, boolean enabled, double translateX,
            double translateY, double scale, double rotation, PivotDto pivot) {
        return new PartModifierDto("transform", label, enabled, translateX, translateY, scale, rotation, pivot, null);
    }

    public static PartModifierDto flip(String label, boolean enabled, Axis axis, PivotDto pivot) {
        return new PartModifierDto("flip", label, enabled, null, null, null, null, pivot, axis);
    }
}
