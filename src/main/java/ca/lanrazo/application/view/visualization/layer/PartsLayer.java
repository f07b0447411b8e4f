/*
 * Draws part outlines as thin cylinders lying just below the XY plane. `update` replaces all
 * content: each path geometry is tessellated into points by `PathPolyline`, and each pair of
 * consecutive points becomes one cylinder. The points' Z values are ignored.
 */
package ca.lanrazo.application.view.visualization.layer;

import ca.lanrazo.api.dto.geometry.PathGeometryDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.application.geometry.PathPolyline;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Cylinder;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

/**
 * Renders parts as thin extruded line geometries on the XY plane.
 * Each part is rendered as thick line segments using cylinder shapes.
 */
public class PartsLayer implements VisualizationLayer {

  private static final double LINE_RADIUS = 0.4;
  /**
   * Half of this sets each segment's centre Z, putting outlines at Z = −0.75.
   */
  private static final double EXTRUSION_DEPTH = 1.5;
  private static final double MIN_SEGMENT_LENGTH = 0.001;
  private static final Color PART_COLOR = Color.DODGERBLUE;

  private final Group node = new Group();
  private final BooleanProperty visible = new SimpleBooleanProperty(true);
  private final PhongMaterial partMaterial;
  private boolean dirty = true;

  public PartsLayer() {
    node.visibleProperty().bind(visible);
    partMaterial = new PhongMaterial();
    partMaterial.setDiffuseColor(PART_COLOR);
    partMaterial.setSpecularColor(Color.WHITE);
  }

  @Override
  public LayerType getType() {
    return LayerType.PARTS;
  }

  @Override
  public Group getNode() {
    return node;
  }

  @Override
  public BooleanProperty visibleProperty() {
    return visible;
  }

  public void update(List<PathGeometryDto> pathGeometries) {
    node.getChildren().clear();
    // The layer is marked clean even when the list is null, and it is then left empty.
    dirty = false;

    if (pathGeometries == null) {
      return;
    }

    for (PathGeometryDto geom : pathGeometries) {
      renderPolyline(geom);
    }
  }

  @Override
  public void invalidate() {
    dirty = true;
  }

  @Override
  public boolean isDirty() {
    return dirty;
  }

  private void renderPolyline(PathGeometryDto geom) {
    // A geometry that tessellates to fewer than two points draws nothing.
    List<Vec3> pts = PathPolyline.tessellate(geom);
    if (pts.size() < 2) {
      return;
    }
    for (int i = 1; i < pts.size(); i++) {
      Cylinder cylinder = createLineSegment(
          pts.get(i - 1).x(), pts.get(i - 1).y(),
          pts.get(i).x(), pts.get(i).y());
      // A null result means the segment was shorter than `MIN_SEGMENT_LENGTH` and was skipped.
      if (cylinder != null) {
        node.getChildren().add(cylinder);
      }
    }
  }

  private Cylinder createLineSegment(double x1, double y1, double x2, double y2) {
    double dx = x2 - x1;
    double dy = y2 - y1;
    double length = Math.sqrt(dx * dx + dy * dy);

    if (length < MIN_SEGMENT_LENGTH) {
      return null;
    }

    Cylinder cylinder = new Cylinder(LINE_RADIUS, length);
    cylinder.setMaterial(partMaterial);

    double midX = (x1 + x2) / 2;
    double midY = (y1 + y2) / 2;
    double midZ = -EXTRUSION_DEPTH / 2;

    double angle = Math.toDegrees(Math.atan2(dy, dx));

    // The last rotation applies first and lays the Y-aligned cylinder along X. The heading
    // rotation then turns it to the segment direction, e.g. (0,0)→(3,4) gives length 5, angle
    // 53.13°, centre (1.5, 2, −0.75).
    cylinder.getTransforms().addAll(
        new Translate(midX, midY, midZ),
        new Rotate(angle, Rotate.Z_AXIS),
        new Rotate(90, Rotate.Z_AXIS));

    return cylinder;
  }

  /**
   * Selection highlighting; currently a no-op.
   */
  public void setSelectedItems(Set<UUID> partIds, Set<UUID> pathIds) {
  }


  /**
   * Part highlighting; currently a no-op.
   */
  public void highlightPart(UUID partId) {
  }
}
