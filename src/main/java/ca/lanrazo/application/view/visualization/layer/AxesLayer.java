package ca.lanrazo.application.view.visualization.layer;

import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.application.view.visualization.VisualizationColors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Cylinder;
import javafx.scene.transform.Rotate;

/**
 * Renders X/Y/Z axis rods at origin with tick marks every 10mm.
 * Axes are sized to match the stock dimensions.
 */
public class AxesLayer implements VisualizationLayer {

    private static final double LINE_RADIUS = 0.4;
    private static final double DEFAULT_LENGTH = 200; // Initial and minimum X/Y axis length
    private static final double Z_BIAS = 0.5; // Z offset for the X/Y axes and their ticks
    private static final double TICK_SPACING = 10; // Tick marks every 10mm
    private static final double TICK_LENGTH = 3;
    private static final double TICK_RADIUS = 0.25;

    // Z axis uses a darker blue
    private static final Color AXIS_Z_COLOR = Color.rgb(60, 100, 220);

    private final Group node = new Group();
    private final BooleanProperty visible = new SimpleBooleanProperty(true);
    private boolean dirty = true;

    private double xLength = DEFAULT_LENGTH;
    private double yLength = DEFAULT_LENGTH;
    private double zLength = 50; // Depth axis, typically smaller

    private final PhongMaterial xMaterial = new PhongMaterial(
            VisualizationColors.AXIS_X);
    private final PhongMaterial yMaterial = new PhongMaterial(
            VisualizationColors.AXIS_Y);
    private final PhongMaterial zMaterial = new PhongMaterial(
            AXIS_Z_COLOR);

    public AxesLayer() {
        node.visibleProperty().bind(visible);
    }

    @Override
    public LayerType getType() {
        return LayerType.GRID;
    }

    @Override
    public Group getNode() {
        return node;
    }

    @Override
    public BooleanProperty visibleProperty() {
        return visible;
    }


    /**
     * Updates axes to match stock dimensions.
     *
     * @param stock the stock bounding box vector (x, y, z sizes), or null for default
     */
    public void update(Vec3 stock) {
        // A null stock keeps the previous lengths, which are the defaults until a non-null stock
        // arrives. Otherwise each length is clamped to its minimum: a 120 x 300 x 20 stock gives
        // axes of 200, 300 and 50.
        if (stock != null) {
            xLength = Math.max(stock.x(), DEFAULT_LENGTH);
            yLength = Math.max(stock.y(), DEFAULT_LENGTH);
            zLength = Math.max(stock.z(), 50);
        }
        // Rebuilding happens only here. invalidate() just raises the flag, so changes show up on
        // the next update call.
        rebuild();
        dirty = false;
    }

    @Override
    public void invalidate() {
        dirty = true;
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    /**
     * A Cylinder is centred on the origin along its local Y axis, and its transforms list acts
     * before the translate values. Each rod is turned onto its direction and then shifted by half
     * its length, so it spans 0 to length. The X and Y rods sit Z_BIAS above the Z=0 plane where
     * GridLayer draws its lines.
     */
    private void rebuild() {
        node.getChildren().clear();

        // X axis: along +X from origin
        node.getChildren().add(makeAxis(xLength, xMaterial, Rotate.Z_AXIS, -90, xLength / 2, 0, Z_BIAS));

        // Y axis: along +Y from origin
        node.getChildren().add(makeAxis(yLength, yMaterial, Rotate.Z_AXIS, 0, 0, yLength / 2, Z_BIAS));

        // Z axis: along +Z from origin
        node.getChildren().add(makeAxis(zLength, zMaterial, Rotate.X_AXIS, 90, 0, 0, zLength / 2));

        // Add tick marks every 10mm along each axis
        addTicks();
    }

    /**
     * Ticks start one spacing from the origin and include the end when the length is a multiple of
     * 10, so a 200 mm axis gets 20 ticks. Each tick is centred on its axis and sticks out 1.5 mm
     * to either side.
     */
    private void addTicks() {
        // X axis ticks
        for (double i = TICK_SPACING; i <= xLength; i += TICK_SPACING) {
            // Left unrotated, the tick lies along Y, across the X axis.
            node.getChildren().add(makeTick(xMaterial, i, 0, Z_BIAS, false));
        }

        // Y axis ticks
        for (double i = TICK_SPACING; i <= yLength; i += TICK_SPACING) {
            node.getChildren().add(makeTick(yMaterial, 0, i, Z_BIAS, true));
        }

        // Z axis ticks (perpendicular to Z, oriented along X)
        for (double i = TICK_SPACING; i <= zLength; i += TICK_SPACING) {
            Cylinder tick = new Cylinder(TICK_RADIUS, TICK_LENGTH);
            tick.setMaterial(zMaterial);
            // Turned onto X so it crosses the Z axis. It gets no Z_BIAS because i is already its Z
            // position.
            tick.getTransforms().add(new Rotate(-90, Rotate.Z_AXIS));
            tick.setTranslateX(0);
            tick.setTranslateY(0);
            tick.setTranslateZ(i);
            node.getChildren().add(tick);
        }
    }

    /**
     * Without alongX the tick keeps the cylinder's own Y direction; with it, a -90 degree turn
     * about Z lays it along +X.
     */
    private static Cylinder makeTick(PhongMaterial material, double x, double y, double z, boolean alongX) {
        Cylinder tick = new Cylinder(TICK_RADIUS, TICK_LENGTH);
        tick.setMaterial(material);
        if (alongX) {
            tick.getTransforms().add(new Rotate(-90, Rotate.Z_AXIS));
        }
        tick.setTranslateX(x);
        tick.setTranslateY(y);
        tick.setTranslateZ(z);
        return tick;
    }

    private static Cylinder makeAxis(double length, PhongMaterial material,
            Point3D axis, double angleDeg,
            double tx, double ty, double tz) {
        Cylinder c = new Cylinder(LINE_RADIUS, length);
        c.setMaterial(material);
        c.getTransforms().add(new Rotate(angleDeg, axis));
        c.setTranslateX(tx);
        c.setTranslateY(ty);
        c.setTranslateZ(tz);
        return c;
    }
}
