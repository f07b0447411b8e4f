/*
 * Checks DiagnosticGeometry's point-in-region test and its distance to region edges, on a region
 * where one square lies inside another.
 */
package ca.lanrazo.application.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.api.dto.geometry.PolygonDto;
import ca.lanrazo.api.dto.geometry.PolygonSetDto;
import ca.lanrazo.api.dto.geometry.Vec2;

import java.util.List;

import org.junit.jupiter.api.Test;

class DiagnosticGeometryTest {

    private static PolygonDto square(double min, double max) {
        return new PolygonDto(List.of(new Vec2(min, min), new Vec2(max, min), new Vec2(max, max),
                new Vec2(min, max)), List.of());
    }

    @Test
    void regionWithHoleContainsOnlyTheRing() {
        // The inner square is given as a separate polygon with an empty hole list, yet the
        // assertions treat it as a hole in the outer one.
        PolygonSetDto region = new PolygonSetDto(List.of(square(0, 10), square(3, 7)));

        assertTrue(DiagnosticGeometry.regionContainsPoint(region, 1, 1));
        // (5,5) falls in the inner square, so it counts as outside the region. (12,5) lies past
        // the outer square.
        assertFalse(DiagnosticGeometry.regionContainsPoint(region, 5, 5));
        assertFalse(DiagnosticGeometry.regionContainsPoint(region, 12, 5));
        // Inside the hole the nearest edge is the hole's own.
        assertEquals(1.0, DiagnosticGeometry.distanceToRegionEdges(region, 5, 4), 1e-9);
    }
}
