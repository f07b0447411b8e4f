// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.geometry;

// Custom pivot: anchor == null with x/y set.
public record PivotDto(Anchor anchor, Double x, Double y) {

    public enum Anchor { CENTER, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }
}
