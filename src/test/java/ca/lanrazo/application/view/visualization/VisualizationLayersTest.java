/*
 * Checks the 3D visualization layers by reading the cylinders each one builds for its moves. The
 * toolpath, rapid and cutting-volume layers must place every segment between the points of its
 * move in all three axes, including the pieces of a helix. The grid must lie at z 0 and colour its
 * origin lines by axis, and the stock must keep its material colour when made half transparent.
 * All scene changes run on the FX thread, started once for the class, and a cylinder's ends are
 * found by mapping its axis ends into the layer's coordinates.
 */
package ca.lanrazo.application.view.visualization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.toolpath.ToolMoveDto;
import ca.lanrazo.api.dto.toolpath.ToolpathGeometryDto;
import ca.lanrazo.application.FxTestThread;
import ca.lanrazo.application.view.visualization.layer.CuttingVolumesLayer;
import ca.lanrazo.application.view.visualization.layer.GridLayer;
import ca.lanrazo.application.view.visualization.layer.RapidsLayer;
import ca.lanrazo.application.view.visualization.layer.StockLayer;
import ca.lanrazo.application.view.visualization.layer.ToolpathsLayer;

import java.util.List;

import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.Cylinder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VisualizationLayersTest {

    @BeforeAll
    static void startFx() {
        FxTestThread.start();
    }

    /**
     * Wraps the moves, in order, into one toolpath geometry.
     */
    private static ToolpathGeometryDto moves(ToolMoveDto... moves) {
        return new ToolpathGeometryDto(List.of(moves));
    }

    private static ToolMoveDto move(String type, double x, double y, double z) {
        // The end point is the only position given; the centre is null, so this builds straight
        // moves.
        return new ToolMoveDto(type, new Vec3(x, y, z), null, true, null, null);
    }

    private static List<Cylinder> cylinders(Group node) {
        return node.getChildren().stream().filter(n -> n instanceof Cylinder).map(n -> (Cylinder) n).toList();
    }

    /** The two end points of the cylinder's axis, in the layer's coordinates. */
    private static Point3D[] ends(Cylinder c) {
        // A JavaFX cylinder is centred on its local origin along the local Y axis, so its ends are
        // at minus and plus half the height; the local-to-parent transform places them in the
        // layer.
        double h = c.getHeight() / 2;
        return new Point3D[]{c.getLocalToParentTransform().transform(0, -h, 0),
                c.getLocalToParentTransform().transform(0, h, 0)};
    }

    private static void assertSpans(Cylinder c, Point3D a, Point3D b) {
        Point3D[] e = ends(c);
        // Either orientation of the cylinder is accepted.
        boolean same = e[0].distance(a) < 1e-6 && e[1].distance(b) < 1e-6
                || e[0].distance(b) < 1e-6 && e[1].distance(a) < 1e-6;
        assertTrue(same, "cylinder spans " + e[0] + " to " + e[1] + ", expected " + a + " to " + b);
    }

    @Test
    void rampsAndHelicesFollowTheirPathInAllThreeAxes() throws Exception {
        // The first move is expected to start at the origin.
        Point3D origin = new Point3D(0, 0, 0);
        Point3D ramp = new Point3D(10, 0, -10);
        ToolpathsLayer toolpaths = new ToolpathsLayer();
        RapidsLayer rapids = new RapidsLayer();
        CuttingVolumesLayer volumes = new CuttingVolumesLayer();
        // Quarter helix around the origin from (10, 0, 0) to (0, 10, -5).
        ToolMoveDto helix = new ToolMoveDto("arc_ccw", new Vec3(0, 10, -5), new Vec3(0, 0, 0), true, null, null);
        FxTestThread.run(() -> {
            toolpaths.update(moves(move("linear", 10, 0, -10)));
            rapids.update(moves(move("rapid", 10, 0, -10)));
            // The second argument of 1.5 is passed to the cutting-volume layer with the moves.
            volumes.update(moves(move("linear", 10, 0, -10)), 1.5);
            // A single move down to (10, 0, -10) changes x and z at once, so the cylinder must
            // tilt in both.
            assertSpans(cylinders(toolpaths.getNode()).get(0), origin, ramp);
            assertSpans(cylinders(rapids.getNode()).get(0), origin, ramp);
            assertSpans(cylinders(volumes.getNode()).get(0), origin, ramp);

            toolpaths.update(moves(move("rapid", 10, 0, 0), helix));
            volumes.update(moves(move("rapid", 10, 0, 0), helix), 1.5);
            for (Group node : List.of(toolpaths.getNode(), volumes.getNode())) {
                for (Cylinder c : cylinders(node)) {
                    for (Point3D p : ends(c)) {
                        double angle = Math.atan2(p.getY(), p.getX());
                        // Z must fall with the swept angle: 0 at angle 0, -2.5 at a quarter of pi,
                        // -5 at a half of pi. The rapid from the origin to (10, 0, 0) passes too,
                        // since both its ends have angle 0 and z 0.
                        assertEquals(-5 * angle / (Math.PI / 2), p.getZ(), 1e-6, "helix point " + p);
                    }
                }
            }
        });
    }

    @Test
    void gridLinesLieFlatAndOriginLinesTakeTheirAxisColour() throws Exception {
        GridLayer grid = new GridLayer();
        FxTestThread.run(() -> {
            // Stock of 100 by 100 by 10 gives the grid its extent.
            grid.update(new Vec3(100, 100, 10));
            Cylinder xAxisLine = null;
            Cylinder yAxisLine = null;
            for (Cylinder c : cylinders(grid.getNode())) {
                Point3D[] e = ends(c);
                // Every grid line has both ends at z 0.
                assertEquals(0, e[0].getZ(), 1e-6);
                assertEquals(0, e[1].getZ(), 1e-6);
                // A line with y 0 at both ends lies on the X axis; one with x 0 at both ends lies
                // on the Y axis.
                if (Math.abs(e[0].getY()) < 1e-6 && Math.abs(e[1].getY()) < 1e-6) xAxisLine = c;
                if (Math.abs(e[0].getX()) < 1e-6 && Math.abs(e[1].getX()) < 1e-6) yAxisLine = c;
            }
            assertEquals(VisualizationColors.AXIS_X, ((PhongMaterial) xAxisLine.getMaterial()).getDiffuseColor());
            assertEquals(VisualizationColors.AXIS_Y, ((PhongMaterial) yAxisLine.getMaterial()).getDiffuseColor());
        });
    }

    @Test
    void stockOpacityKeepsTheMaterialColour() throws Exception {
        StockLayer stock = new StockLayer();
        FxTestThread.run(() -> {
            // The stock box takes its colour from the material name.
            stock.update(new Vec3(100, 50, 20), "walnut");
            stock.setOpacity(0.5);
            Box box = (Box) stock.getNode().getChildren().get(0);
            Color colour = ((PhongMaterial) box.getMaterial()).getDiffuseColor();
            Color walnut = Color.web(MaterialColors.forMaterial("walnut"));
            // Each channel may differ by one step of 8-bit colour.
            assertEquals(walnut.getRed(), colour.getRed(), 1.0 / 255);
            assertEquals(walnut.getGreen(), colour.getGreen(), 1.0 / 255);
            assertEquals(walnut.getBlue(), colour.getBlue(), 1.0 / 255);
            // The opacity is carried in the colour's alpha.
            assertEquals(0.5, colour.getOpacity(), 1e-6);
        });
    }
}
