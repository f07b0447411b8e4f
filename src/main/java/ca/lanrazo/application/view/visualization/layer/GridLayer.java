/*
 * Draws a flat grid at Z=0 out of thin cylinders, covering the stock's X and Y size plus a margin
 * on every side. `update` takes the stock size and rebuilds at once, while `setGridSpacing` only
 * marks the layer dirty, so a later `update` is needed to show the new spacing. `rebuild` places
 * lines outward from 0 in each direction, and `addGridLine` picks each line's material from how
 * many spacings it lies from the origin.
 */
package ca.lanrazo.application.view.visualization.layer;

import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.application.view.visualization.VisualizationColors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Group;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Cylinder;
import javafx.scene.transform.Rotate;

/**
 * Renders a contextual grid plane that aligns with the work surface.
 * The grid size matches the stock dimensions plus a margin.
 */
public class GridLayer implements VisualizationLayer {

  private static final double DEFAULT_SPACING = 10.0;
  /**
   * The grid reaches this far beyond 0 and beyond the stock size on both axes.
   */
  private static final double GRID_MARGIN = 50.0;
  private static final double LINE_RADIUS = 0.15;

  private final Group node = new Group();
  private final BooleanProperty visible = new SimpleBooleanProperty(true);
  private boolean dirty = true;

  /**
   * Defaults used until `update` receives a non-null stock; they are taken as is, with no minimum
   * applied.
   */
  private double gridSpacing = DEFAULT_SPACING;
  private double stockWidth = 200;
  private double stockHeight = 150;

  private final PhongMaterial majorMaterial = new PhongMaterial(
      VisualizationColors.GRID_MAJOR);
  private final PhongMaterial minorMaterial = new PhongMaterial(
      VisualizationColors.GRID_MINOR);
  private final PhongMaterial xAxisMaterial = new PhongMaterial(
      VisualizationColors.AXIS_X);
  private final PhongMaterial yAxisMaterial = new PhongMaterial(
      VisualizationColors.AXIS_Y);

  public GridLayer() {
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
   * Updates the grid to match the stock dimensions.
   *
   * @param stock the stock bounding box vector (x, y, z sizes), or null for default
   */
  public void update(Vec3 stock) {
    // Only X and Y are used; the stock Z size is ignored.
    if (stock != null) {
      stockWidth = stock.x();
      stockHeight = stock.y();
    }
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
   * Sets the grid spacing.
   *
   * @param spacing the distance between grid lines in mm
   */
  public void setGridSpacing(double spacing) {
    // Non-positive spacings are ignored, which keeps the stepping loops in `rebuild` from running
    // forever, and an unchanged spacing does not mark the layer dirty.
    if (spacing > 0 && spacing != gridSpacing) {
      this.gridSpacing = spacing;
      invalidate();
    }
  }

  /**
   * Returns the current grid spacing.
   */
  public double getGridSpacing() {
    return gridSpacing;
  }

  private void rebuild() {
    node.getChildren().clear();

    double minX = -GRID_MARGIN;
    double maxX = stockWidth + GRID_MARGIN;
    double minY = -GRID_MARGIN;
    double maxY = stockHeight + GRID_MARGIN;

    // Stepping out from 0 in each direction puts a line on the origin. With spacing 10 and width
    // 200, X lines run from 0 to 250 and from −10 to −50, 31 in all.
    for (double y = 0; y <= maxY; y += gridSpacing) {
      // Rounding instead of truncating keeps the index right when repeated addition drifts, e.g.
      // 49.9999… still gives 5.
      int lineIndex = (int) Math.round(y / gridSpacing);
      addGridLine(minX, y, maxX, y, lineIndex, majorMaterial, minorMaterial, xAxisMaterial);
    }
    for (double y = -gridSpacing; y >= minY; y -= gridSpacing) {
      int lineIndex = (int) Math.round(Math.abs(y) / gridSpacing);
      addGridLine(minX, y, maxX, y, lineIndex, majorMaterial, minorMaterial, xAxisMaterial);
    }

    for (double x = 0; x <= maxX; x += gridSpacing) {
      int lineIndex = (int) Math.round(x / gridSpacing);
      addGridLine(x, minY, x, maxY, lineIndex, majorMaterial, minorMaterial, yAxisMaterial);
    }
    for (double x = -gridSpacing; x >= minX; x -= gridSpacing) {
      int lineIndex = (int) Math.round(Math.abs(x) / gridSpacing);
      addGridLine(x, minY, x, maxY, lineIndex, majorMaterial, minorMaterial, yAxisMaterial);
    }
  }

  private void addGridLine(double x1, double y1, double x2, double y2, int lineIndex,
      PhongMaterial major, PhongMaterial minor,
      PhongMaterial axisMaterial) {
    double radius = LINE_RADIUS;
    PhongMaterial material;

    // Index 0 is the axis line, drawn in the axis colour and 1.5 times thicker. Indices 5, 10, and
    // so on are major lines, and the rest are minor.
    if (lineIndex == 0) {
      material = axisMaterial;
      radius = LINE_RADIUS * 1.5;
    } else if (lineIndex % 5 == 0) {
      material = major;
    } else {
      material = minor;
    }

    double length = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    Cylinder line = new Cylinder(radius, length);
    line.setMaterial(material);

    double midX = (x1 + x2) / 2;
    double midY = (y1 + y2) / 2;
    line.setTranslateX(midX);
    line.setTranslateY(midY);
    // Position grid at Z=0 (work surface in CAM coordinates)
    line.setTranslateZ(0);

    // Both rotations are about Z, so they add up. A horizontal line turns 90° and lies along X,
    // while a vertical line turns 180° and stays along Y.
    double angle = Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
    line.getTransforms().add(new Rotate(90, Rotate.Z_AXIS));
    line.getTransforms().add(new Rotate(angle, Rotate.Z_AXIS));

    node.getChildren().add(line);
  }
}
