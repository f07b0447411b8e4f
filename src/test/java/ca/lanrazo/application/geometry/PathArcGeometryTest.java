/*
 * Checks that PathArcGeometry's bounds include an arc's extreme point, not just its ends.
 */
package ca.lanrazo.application.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ca.lanrazo.api.dto.geometry.PathGeometryDto;
import ca.lanrazo.api.dto.geometry.PathSegmentDto;
import ca.lanrazo.api.dto.geometry.Vec3;

import java.util.List;

import org.junit.jupiter.api.Test;

class PathArcGeometryTest {

    @Test
    void counterclockwiseArcFromMinus100To80DegreesReachesItsLowestPoint() {
        double x = 10 * Math.cos(Math.toRadians(-100));
        double y = 10 * Math.sin(Math.toRadians(-100));
        PathGeometryDto arc = new PathGeometryDto("p", List.of(new PathSegmentDto("arc", new Vec3(x, y, 0),
                new Vec3(-x, y, 0), new Vec3(0, 0, 0), false)));

        // The end (−x, y) lies at −80°, so the sweep from −100° crosses −90°, where y is −10. Both
        // ends sit at about −9.85.
        assertEquals(-10, PathArcGeometry.bounds(arc)[1], 1e-9);
    }
}
