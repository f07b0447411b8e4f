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
 * Visualization layer for G-Code toolpaths (linear moves and arcs).
 *
 * <p>Renders toolpaths as colored cylindrical tubes:
 * <ul>
 *   <li>Rapid moves (G0) - not shown</li>
 *   <li>Linear moves (G1) - Blue tubes</li>
 *   <li>Arc moves (G2/G3) - Cyan tubes (discretized into small segments)</li>
 * </ul>
 *
 * <p>Node geometry is rebuilt whenever update() is called.
 */
public class ToolpathsLayer implements VisualizationLayer {

    private static final double LINE_RADIUS = 0.25;
    /**
     * 72 segments per full circle gives 5 degrees per segment; shorter arcs get a proportional
     * share.
     */
    private static final int ARC_SEGMENTS = 72;  // segments per full circle
    private static final double MIN_SEGMENT_LENGTH = 0.001;  // skip tiny segments

    private static final Color LINEAR_COLOR = Color.ROYALBLUE;
    private static final Color ARC_COLOR = Color.CYAN;

    /**
     * The group's visibility is bound to the visible property, so toggle it through
     * visibleProperty(). Calling setVisible on this group directly fails while the binding is in
     * place.
     */
    private final Group node = new Group();
    private final BooleanProperty visible = new SimpleBooleanProperty(true);
    private final PhongMaterial linearMaterial;
    private final PhongMaterial arcMaterial;
    private boolean dirty = true;

    public ToolpathsLayer() {
        node.visibleProperty().bind(visible);

        linearMaterial = new PhongMaterial();
        linearMaterial.setDiffuseColor(LINEAR_COLOR);
        linearMaterial.setSpecularColor(Color.WHITE);

        arcMaterial = new PhongMaterial();
        arcMaterial.setDiffuseColor(ARC_COLOR);
        arcMaterial.setSpecularColor(Color.WHITE);
    }

    @Override
    public LayerType getType() {
        return LayerType.TOOLPATHS;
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
     * Updates the toolpath geometry from a toolpath geometry DTO.
     *
     * <p>Only renders cutting moves (G1, G2, G3). Rapid moves (G0) are skipped.
     * The cutting status is determined by the move type, not by checking Z levels.
     * Arc moves are discretized into small linear segments for 3D rendering.
     *
     * @param geometry Toolpath geometry DTO
     */
    public void update(ToolpathGeometryDto geometry) {
        node.getChildren().clear();
        // Cleared before the null check, so update(null) empties the layer and still counts as up
        // to date.
        dirty = false;

        if (geometry == null) {
            return;
        }

        // Moves are chained from the origin, so a cutting move that comes first is drawn from (0,
        // 0, 0).
        Vec3 currentPos = new Vec3(0, 0, 0);

        for (ToolMoveDto move : geometry.moves()) {
            // Non-positional moves leave the current position untouched.
            if (!move.positional()) {
                continue;
            }

            if (isCutting(move.type())) {
                if (isArc(move.type())) {
                    renderArc(currentPos, move);
                } else {
                    renderLinear(currentPos, move.target());
                }
            }
            // Advances on rapid moves too, so the next cut starts where the rapid ended even
            // though the rapid itself is not drawn.
            currentPos = move.target();
        }
    }

    private static boolean isCutting(String type) {
        return "linear".equals(type) || isArc(type);
    }

    private static boolean isArc(String type) {
        return "arc_cw".equals(type) || "arc_ccw".equals(type);
    }

    @Override
    public void invalidate() {
        dirty = true;
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    private void renderLinear(Vec3 from, Vec3 to) {
        createLineSegment3D(from.x(), from.y(), from.z(),
                to.x(), to.y(), to.z(), linearMaterial);
    }

    private void renderArc(Vec3 from, ToolMoveDto arcMove) {
        Vec3 to = arcMove.target();
        Vec3 center = arcMove.arcCenter();
        boolean clockwise = "arc_cw".equals(arcMove.type());

        if (center == null) {
            // Missing arc center data - fall back to linear
            renderLinear(from, to);
            return;
        }

        double cx = center.x();
        double cy = center.y();
        double z1 = from.z();
        double z2 = to.z();

        double x1 = from.x();
        double y1 = from.y();
        double x2 = to.x();
        double y2 = to.y();

        double startAngle = Math.atan2(y1 - cy, x1 - cx);
        double endAngle = Math.atan2(y2 - cy, x2 - cx);
        // The radius is taken from the start point only. The last generated point sits at the end
        // angle on this radius, which differs from the target if the two distances to the center
        // disagree.
        double radius = Math.sqrt((x1 - cx) * (x1 - cx) + (y1 - cy) * (y1 - cy));

        double sweep;
        if (clockwise) {
            sweep = startAngle - endAngle;
            // A zero sweep becomes a full turn, so an arc whose start and end angles coincide is
            // drawn as a complete circle.
            if (sweep <= 0) sweep += 2 * Math.PI;
        } else {
            sweep = endAngle - startAngle;
            if (sweep <= 0) sweep += 2 * Math.PI;
        }

        // Example: a quarter turn (sweep pi/2) gives 0.25 * 72 = 18 segments. Very short arcs
        // still get at least 3.
        int numSegments = Math.max(3, (int)(sweep / (2 * Math.PI) * ARC_SEGMENTS));

        double prevX = x1, prevY = y1, prevZ = z1;
        for (int i = 1; i <= numSegments; i++) {
            double t = (double) i / numSegments;
            double angle;
            if (clockwise) {
                angle = startAngle - sweep * t;
            } else {
                angle = startAngle + sweep * t;
            }

            double nextX = cx + radius * Math.cos(angle);
            double nextY = cy + radius * Math.sin(angle);
            // Z changes linearly with the swept fraction, so helical moves are drawn as a helix.
            double nextZ = z1 + (z2 - z1) * t;  // Linear interpolation for Z

            createLineSegment3D(prevX, prevY, prevZ, nextX, nextY, nextZ, arcMaterial);

            prevX = nextX;
            prevY = nextY;
            prevZ = nextZ;
        }
    }

    private void createLineSegment3D(double x1, double y1, double z1,
                                      double x2, double y2, double z2,
                                      PhongMaterial material) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double dz = z2 - z1;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Also keeps the cylinder from getting a zero or near-zero height.
        if (length < MIN_SEGMENT_LENGTH) {
            return;  // Skip degenerate segments
        }

        // The cylinder is built centred on the origin along Y. That is why it is moved to the
        // midpoint and rotated rather than placed by its end points.
        Cylinder cylinder = new Cylinder(LINE_RADIUS, length);
        cylinder.setMaterial(material);

        // Position at midpoint
        double midX = (x1 + x2) / 2;
        double midY = (y1 + y2) / 2;
        double midZ = (z1 + z2) / 2;

        // Cylinder default axis is Y.
        // Rotation axis perpendicular to both the Y axis and the direction (dx, dy, dz)
        double axisX = -dz;
        double axisY = 0;
        double axisZ = dx;
        // Only the horizontal length of the direction is used. Below MIN_SEGMENT_LENGTH the
        // segment is treated as vertical.
        double axisLen = Math.sqrt(axisX * axisX + axisZ * axisZ);

        if (axisLen > MIN_SEGMENT_LENGTH) {
            // Angle from Y axis to direction
            double angle = Math.toDegrees(Math.atan2(Math.sqrt(dx * dx + dz * dz), dy));

            // Compute angle in XZ plane for the rotation axis
            double rotAngle = Math.toDegrees(Math.atan2(dx, dz));

            // JavaFX applies the last transform in this list to the shape first: tilt about X,
            // then turn about Y, then move to the midpoint.
            cylinder.getTransforms().addAll(
                new Translate(midX, midY, midZ),
                new Rotate(rotAngle, Rotate.Y_AXIS),
                new Rotate(angle, Rotate.X_AXIS)
            );
        } else {
            // Direction is along Y axis (vertical)
            if (dy < 0) {
                // Pointing down
                cylinder.getTransforms().addAll(
                    new Translate(midX, midY, midZ),
                    new Rotate(180, Rotate.X_AXIS)
                );
            } else {
                cylinder.getTransforms().add(new Translate(midX, midY, midZ));
            }
        }

        node.getChildren().add(cylinder);
    }
}
