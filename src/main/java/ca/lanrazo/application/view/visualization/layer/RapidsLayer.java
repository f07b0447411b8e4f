package ca.lanrazo.application.view.visualization.layer;

import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.toolpath.ToolMoveDto;
import ca.lanrazo.api.dto.toolpath.ToolpathGeometryDto;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Cylinder;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

/**
 * Rendering layer for rapid traverse moves (G00).
 * <p>
 * Rapids are displayed as yellow 3D cylinders. No arrowheads — just a plain
 * tube representing the non-cutting travel path.
 * <p>
 * Every positional move that is not a cutting move is rendered as a rapid.
 */
public class RapidsLayer implements VisualizationLayer {

    /**
     * Radius of the line display cylinder in world units.
     */
    private static final double LINE_RADIUS = 0.15;

    /**
     * Color for rapid traverse moves — bright yellow.
     */
    private static final Color RAPID_COLOR = Color.YELLOW;

    /**
     * Minimum segment length for rendering (avoids zero-length artifacts).
     */
    private static final double MIN_SEGMENT_LENGTH = 0.001;

    /**
     * Visibility is bound to the visible property, so callers toggle the property; setting the
     * node's visibility directly fails while the binding holds.
     */
    private final Group node;
    private final BooleanProperty visible;
    private final PhongMaterial rapidMaterial;
    /**
     * Starts true so the layer reports that it needs a first update.
     */
    private boolean dirty = true;

    public RapidsLayer() {
        this.node = new Group();
        this.visible = new SimpleBooleanProperty(true);
        node.visibleProperty().bind(visible);

        rapidMaterial = new PhongMaterial();
        rapidMaterial.setDiffuseColor(RAPID_COLOR);
        rapidMaterial.setSpecularColor(Color.WHITE);
    }

    @Override
    public LayerType getType() {
        return LayerType.RAPIDS;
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
     * Updates the layer with new 3D toolpath geometry. Extracts non-cutting
     * moves and renders them as yellow cylinder segments.
     *
     * @param geometry the toolpath geometry, or null to clear
     */
    public void update(ToolpathGeometryDto geometry) {
        // Cleared before the null check, so update(null) leaves the layer empty and not dirty.
        node.getChildren().clear();
        dirty = false;

        if (geometry == null) {
            return;
        }

        // The first rapid is drawn from the world origin, since no earlier position is known.
        Vec3 currentPos = new Vec3(0, 0, 0);
        for (ToolMoveDto move : geometry.moves()) {
            // Non-positional moves neither draw nor move currentPos.
            if (!move.positional()) {
                continue;
            }
            // Any type other than the three cutting names is drawn as a rapid, including unknown
            // and null types.
            if (!isCutting(move.type())) {
                // Non-cutting = rapid (or link). Render as thin yellow traverse.
                renderRapid(currentPos, move.target());
            }
            // Advances after cutting moves too, so the next rapid starts where the last cut ended.
            currentPos = move.target();
        }
    }

    private static boolean isCutting(String type) {
        // Exact, case-sensitive match; a differently spelled type counts as a rapid.
        return "linear".equals(type) || "arc_cw".equals(type) || "arc_ccw".equals(type);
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
     * Renders a single rapid move from world position {@code from}
     * to {@code to} as a yellow cylinder.
     */
    private void renderRapid(Vec3 from, Vec3 to) {
        createLineSegment3D(from.x(), from.y(), from.z(), to.x(), to.y(), to.z());
    }

    /**
     * Creates a 3D line segment as a cylinder between two world points.
     * The cylinder is centered at the midpoint and rotated to align with the
     * direction from p1 to p2.
     */
    private void createLineSegment3D(double x1, double y1, double z1, double x2, double y2, double z2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double dz = z2 - z1;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Segments shorter than 0.001 are dropped, which also avoids a zero-height cylinder and a
        // zero direction.
        if (length < MIN_SEGMENT_LENGTH) {
            return;
        }

        // A JavaFX Cylinder is centred on its origin and runs along Y, hence the midpoint
        // translate and rotation below.
        Cylinder cylinder = new Cylinder(LINE_RADIUS, length);
        cylinder.setMaterial(rapidMaterial);

        double midX = (x1 + x2) / 2.0;
        double midY = (y1 + y2) / 2.0;
        double midZ = (z1 + z2) / 2.0;

        // Rotate cylinder to align with direction
        double axisX = -dz;
        double axisZ = dx;
        // This equals the segment's length in the XZ plane; below 0.001 the segment is treated as
        // vertical and needs no spin about Y.
        double axisLength = Math.sqrt(axisX * axisX + axisZ * axisZ);

        if (axisLength > MIN_SEGMENT_LENGTH) {
            double projXZ = Math.sqrt(dx * dx + dz * dz);
            // Tilt from +Y in degrees, 0 to 180; for dx=1, dy=1, dz=0 it is 45.
            double angleFromY = Math.toDegrees(Math.atan2(projXZ, dy));
            double angleXZ = Math.toDegrees(Math.atan2(dx, dz));
            // The first transform in the list is outermost: the X tilt acts first, then the Y
            // turn, then the move to the midpoint.
            cylinder.getTransforms().addAll(
                    new Translate(midX, midY, midZ),
                    new Rotate(angleXZ, Rotate.Y_AXIS),
                    new Rotate(angleFromY, Rotate.X_AXIS));
        } else if (dy < 0) {
            // A vertical downward segment has no horizontal direction, so it is just flipped about
            // X.
            cylinder.getTransforms().addAll(
                    new Translate(midX, midY, midZ),
                    new Rotate(180, Rotate.X_AXIS));
        } else {
            // A vertical upward segment already matches the cylinder's own Y axis.
            cylinder.getTransforms().add(new Translate(midX, midY, midZ));
        }

        node.getChildren().add(cylinder);
    }
}
