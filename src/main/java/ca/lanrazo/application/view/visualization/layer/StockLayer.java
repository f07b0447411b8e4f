/*
 * Draws the stock as a translucent box spanning from the origin along +X, +Y and −Z, outlined by
 * twelve thin cylinders on its edges. update rebuilds both from the dimensions and an optional
 * material name, makeEdge orients each edge cylinder, and setOpacity later swaps only the box's
 * material. The dirty flag starts true, is cleared by each update and set again by invalidate.
 */
package ca.lanrazo.application.view.visualization.layer;

import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.application.view.visualization.MaterialColors;
import ca.lanrazo.application.view.visualization.VisualizationColors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.Cylinder;
import javafx.scene.transform.Rotate;

/**
 * Rendering layer for the stock (raw material) shown as a transparent box with a wireframe edge outline.
 * The edges are rendered as thin cylinders.
 */
public class StockLayer implements VisualizationLayer {

    private final Group node;
    private final BooleanProperty visible;
    private boolean dirty = true;

    /** Radius of the edge wireframe cylinders in world units. */
    private static final double EDGE_RADIUS = 0.4;

    /**
     * Kept after update so setOpacity can replace its material; stays null until the first update
     * with positive dimensions.
     */
    private Box stockBox;

    public StockLayer() {
        this.node = new Group();
        this.visible = new SimpleBooleanProperty(true);
        node.visibleProperty().bind(visible);
    }

    @Override
    public LayerType getType() {
        return LayerType.STOCK;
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
     * Updates the layer with new stock dimensions and material info.
     *
     * @param stock the stock dimensions, or null to clear
     * @param material the material name for color lookup, or null for default
     */
    public void update(Vec3 stock, String material) {
        node.getChildren().clear();
        // Cleared before the early returns, so a null or non-positive stock still leaves an
        // up-to-date, empty layer.
        dirty = false;

        if (stock == null) {
            return;
        }

        double width = stock.x();
        double height = stock.y();
        double depth = stock.z();

        if (width <= 0 || height <= 0 || depth <= 0) {
            return;
        }

        // A JavaFX Box is centred on its origin, so shifting by half of each size puts a corner at
        // the origin; for 100×50×20 the box spans x 0..100, y 0..50 and z −20..0, matching the
        // corners in addBoxEdges.
        stockBox = new Box(width, height, depth);
        stockBox.setTranslateX(width / 2.0);
        stockBox.setTranslateY(height / 2.0);
        stockBox.setTranslateZ(-depth / 2.0);

        // Resolve material color (fall back to default stock color)
        Color stockColor = VisualizationColors.STOCK;
        // A null lookup or a string Color.web rejects keeps the default color; a parsed color
        // keeps its RGB but takes the default stock opacity so the box stays translucent.
        String resolved = MaterialColors.forMaterial(material);
        if (resolved != null) {
            try {
                Color parsed = Color.web(resolved);
                stockColor = new Color(parsed.getRed(), parsed.getGreen(), parsed.getBlue(),
                        VisualizationColors.STOCK.getOpacity());
            } catch (IllegalArgumentException ignored) {
            }
        }

        PhongMaterial stockMaterial = new PhongMaterial();
        stockMaterial.setDiffuseColor(stockColor);
        stockMaterial.setSpecularColor(Color.rgb(200, 180, 160, 0.1));
        stockBox.setMaterial(stockMaterial);
        stockBox.setCullFace(CullFace.BACK);

        node.getChildren().add(stockBox);

        addBoxEdges(width, height, depth);
    }

    /**
     * Adds 12 cylinder edges to form a wireframe box outline.
     * Uses a single shared PhongMaterial for all edges.
     */
    private void addBoxEdges(double width, double height, double depth) {
        PhongMaterial edgeMaterial = new PhongMaterial(VisualizationColors.STOCK_EDGE);

        // Corners 0–3 lie on the z = 0 face and 4–7 on the z = −depth face in the same order, so
        // each pair i and i+4 forms a vertical edge.
        double[][] c = {
            {0,0,0}, {width,0,0}, {width,height,0}, {0,height,0},
            {0,0,-depth}, {width,0,-depth}, {width,height,-depth}, {0,height,-depth}
        };

        int[][] edges = {
            {0,1},{1,2},{2,3},{3,0}, {4,5},{5,6},{6,7},{7,4},
            {0,4},{1,5},{2,6},{3,7}
        };

        for (int[] e : edges) {
            node.getChildren().add(makeEdge(c[e[0]], c[e[1]], edgeMaterial));
        }
    }

    private static Cylinder makeEdge(double[] a, double[] b, PhongMaterial material) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        double dz = b[2] - a[2];
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // A Cylinder is centred on its origin and runs along Y; the translate moves its centre to
        // the edge midpoint, while the rotation in its transforms turns it about that centre.
        Cylinder edge = new Cylinder(EDGE_RADIUS, length);
        edge.setMaterial(material);
        edge.setTranslateX((a[0] + b[0]) / 2.0);
        edge.setTranslateY((a[1] + b[1]) / 2.0);
        edge.setTranslateZ((a[2] + b[2]) / 2.0);

        Point3D yAxis = Rotate.Y_AXIS;
        Point3D dir = new Point3D(dx / length, dy / length, dz / length);
        // Rotating about Y × dir by the angle between them maps Y onto dir; for the edge along +X
        // the axis is (0,0,−1) and the angle 90°. The clamp stops rounding from pushing acos out
        // of range.
        Point3D axis = yAxis.crossProduct(dir);
        double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, yAxis.dotProduct(dir)))));
        // A vanishing axis means dir is parallel to Y: no rotation for +Y, a half turn about X for
        // −Y.
        if (axis.magnitude() > 1e-9) {
            edge.getTransforms().add(new Rotate(angle, axis));
        } else if (angle > 90) {
            edge.getTransforms().add(new Rotate(180, Rotate.X_AXIS));
        }
        return edge;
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
     * Sets the opacity of the stock box.
     * Clamps to 0.0-1.0.
     */
    public void setOpacity(double opacity) {
        if (stockBox != null) {
            // Edges keep their own material. Channels are truncated to 0–255 and specular alpha is
            // capped at 0.3, so opacity 1.5 yields an opaque box with specular alpha 0.3.
            opacity = Math.max(0.0, Math.min(1.0, opacity));
            Color current = ((PhongMaterial) stockBox.getMaterial()).getDiffuseColor();
            Color newColor = Color.rgb(
                (int)(current.getRed() * 255),
                (int)(current.getGreen() * 255),
                (int)(current.getBlue() * 255),
                opacity
            );
            PhongMaterial material = new PhongMaterial();
            material.setDiffuseColor(newColor);
            material.setSpecularColor(Color.rgb(200, 180, 160, Math.min(0.3, opacity)));
            stockBox.setMaterial(material);
        }
    }
}
