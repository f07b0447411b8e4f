/*
 * Checks that PathModifierStack lists the modifiers wrapped around a path, innermost first, and
 * how one modifier is summarised as text.
 */
package ca.lanrazo.application.controller.property;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathModifierDto;

import java.util.List;

import org.junit.jupiter.api.Test;

class PathModifierStackTest {

    @Test
    void layersRunFromInnermostToOutermost() {
        PathModifierDto inner = new PathModifierDto(PathModifierDto.Style.LONG_WALL, 3.175,
                PathModifierDto.CutSide.INSIDE, 0.125);
        PathModifierDto outer = new PathModifierDto(PathModifierDto.Style.CORNER, 6,
                PathModifierDto.CutSide.OUTSIDE, null);
        PathDto base = new PathDto("p1", "Path 1", true, null, 40, null, null);
        PathDto once = new PathDto("p1", "Path 1", true, null, 40, inner, base);
        PathDto twice = new PathDto("p1", "Path 1", true, null, 40, outer, once);

        // twice carries outer, and its base once carries inner. The expected order is therefore
        // inner then outer, the reverse of walking the chain from the outside in.
        assertEquals(List.of(inner, outer), PathModifierStack.layers(twice));
        // A path with no modifier, or no path at all, gives an empty list.
        assertTrue(PathModifierStack.layers(base).isEmpty());
        assertTrue(PathModifierStack.layers(null).isEmpty());
        // The null last field of outer shows as All corners, and its size of 6 prints as Ø6 mm.
        assertEquals("Dogbone \u2014 Corner, \u00d86 mm, outside, All corners",
                PathModifierStack.summary(outer));
    }
}
