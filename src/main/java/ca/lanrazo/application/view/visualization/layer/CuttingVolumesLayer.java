/*
 * Builds a translucent swept-tool preview from a toolpath, made of cylinders for each cut and
 * spheres that round off each chain of consecutive cuts. `update` walks the moves in order,
 * tracking the current tool position from the origin onward, and sends linear cuts to
 * `renderLinearVolume` and arcs to `renderArcVolume`. Arcs are split into short chords drawn by
 * `renderLinearVolumeSegment`. All shapes share one material and are children of one `Group` that
 * is rebuilt from scratch on every `update`.
 */
package ca.lanrazo.application.view.visualization.layer;

import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.toolpath.ToolMoveDto;
import ca.lanrazo.api.dto.toolpath.ToolpathGeometryDto;
import ca.lanrazo.application.view.visualization.VisualizationColors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.Sphere;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

/**
 * Renders swept tool volumes for cutting segments to visualize material removal.
 * When enabled, shows cylinders (linear cuts) and tube segments (arc cuts)
 * representing the tool's path through material.
 *
 * <p>Arc moves (arc_cw/arc_ccw) are tessellated into linear segments to
 * create a curved swept volume.
 */
public class CuttingVolumesLayer implements VisualizationLayer {

  /**
   * Segments shorter than this are dropped, so zero-length moves and chords never produce
   * degenerate cylinders.
   */
  private static final double MIN_SEGMENT_LENGTH = 0.001;
  /**
   * The chord count for an arc is this scaled by the fraction of a full turn swept, e.g. a half
   * circle gets 12 chords.
   */
  private static final int ARC_SEGMENTS = 24; // Number of segments per full circle

  private final Group node = new Group();
  private final BooleanProperty visible = new SimpleBooleanProperty(false); // Hidden by default
  private final PhongMaterial volumeMaterial;
  private boolean dirty = true;

  public CuttingVolumesLayer() {
    node.visibleProperty().bind(visible);

    // Every cylinder and sphere shares this one material, and each culls its back faces.
    volumeMaterial = new PhongMaterial();
    volumeMaterial.setDiffuseColor(VisualizationColors.CUTTING_VOLUME);
    volumeMaterial.setSpecularColor(Color.rgb(255, 150, 100, 0.1));
  }

  @Override
  public LayerType getType() {
    return LayerType.CUTTING_VOLUMES;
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
   * Clears the old volume before any check, so a null geometry or a tool radius of zero or less
   * leaves the layer empty but marked clean.
   */
  public void update(ToolpathGeometryDto geometry, double toolRadius) {
    node.getChildren().clear();
    dirty = false;

    if (geometry == null || toolRadius <= 0) {
      return;
    }

    // Moves are assumed to start at the origin, so a cut before any positional move sweeps from
    // (0,0,0).
    Vec3 currentPos = new Vec3(0, 0, 0);
    Vec3 lastCuttingPos = null;

    for (ToolMoveDto move : geometry.moves()) {
      // Non-positional moves change neither the current position nor the open chain of cuts.
      if (!move.positional()) {
        continue;
      }

      // Non-cutting moves break the swept volume chain
      if (!isCutting(move.type())) {
        // Caps the end of the chain with a sphere at the last cut target, and clears the chain so
        // the next cut starts a new one.
        if (lastCuttingPos != null) {
          addEndcap(lastCuttingPos.x(), lastCuttingPos.y(), lastCuttingPos.z(), toolRadius);
          lastCuttingPos = null;
        }
        currentPos = move.target();
        continue;
      }

      // Generate swept volume for this cutting move
      if (isArc(move.type())) {
        renderArcVolume(currentPos, move, toolRadius);
      } else {
        renderLinearVolume(currentPos, move.target(), toolRadius);
      }

      lastCuttingPos = move.target();
      currentPos = move.target();
    }

    // Add final endcap
    if (lastCuttingPos != null) {
      addEndcap(lastCuttingPos.x(), lastCuttingPos.y(), lastCuttingPos.z(), toolRadius);
    }
  }

  /**
   * Returns true for any cutting move type (linear or arc).
   */
  private static boolean isCutting(String type) {
    return "linear".equals(type) || isArc(type);
  }

  /**
   * Returns true for arc move types (arc_cw or arc_ccw).
   */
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

  private void renderLinearVolume(Vec3 from, Vec3 to, double toolRadius) {
    double x1 = from.x(), y1 = from.y(), z1 = from.z();
    double x2 = to.x(), y2 = to.y(), z2 = to.z();

    double dx = x2 - x1;
    double dy = y2 - y1;
    double dz = z2 - z1;
    // A `Cylinder` is centred on its midpoint along local Y, so it gets the segment length and is
    // moved to the segment midpoint.
    double length = Math.sqrt(dx * dx + dy * dy + dz * dz);

    if (length < MIN_SEGMENT_LENGTH) {
      return;
    }

    Cylinder cylinder = new Cylinder(toolRadius, length);
    cylinder.setMaterial(volumeMaterial);
    cylinder.setCullFace(CullFace.BACK);

    double midX = (x1 + x2) / 2;
    double midY = (y1 + y2) / 2;
    double midZ = (z1 + z2) / 2;

    // Its length equals the segment's projection onto the XZ plane, which tells whether the
    // segment runs almost parallel to Y.
    double axisX = -dz;
    double axisZ = dx;
    double axisLength = Math.sqrt(axisX * axisX + axisZ * axisZ);

    if (axisLength > MIN_SEGMENT_LENGTH) {
      double projXZ = Math.sqrt(dx * dx + dz * dz);
      // Tilts the Y-aligned cylinder away from Y, then turns it about Y toward the segment's XZ
      // heading. For (0,0,0)→(10,0,0), projXZ is 10, angleFromY = atan2(10,0) = 90° and angleXZ =
      // atan2(10,0) = 90°, with the midpoint at (5,0,0).
      double angleFromY = Math.toDegrees(Math.atan2(projXZ, dy));

      double angleXZ = Math.toDegrees(Math.atan2(dx, dz));

      cylinder.getTransforms().addAll(
          new Translate(midX, midY, midZ),
          new Rotate(angleXZ, Rotate.Y_AXIS),
          new Rotate(angleFromY, Rotate.X_AXIS));
    } else {
      // The segment runs along Y, so no tilt is needed; a downward one gets a half-turn about X.
      if (dy < 0) {
        cylinder.getTransforms().addAll(
            new Translate(midX, midY, midZ),
            new Rotate(180, Rotate.X_AXIS));
      } else {
        cylinder.getTransforms().add(new Translate(midX, midY, midZ));
      }
    }

    node.getChildren().add(cylinder);
    // Only the start point gets a sphere here; the end is rounded by the next cut's start sphere
    // or by the chain endcap in `update`.
    addEndcap(x1, y1, z1, toolRadius);
  }

  private void renderArcVolume(Vec3 from, ToolMoveDto arcMove, double toolRadius) {
    Vec3 to = arcMove.target();
    Vec3 center = arcMove.arcCenter();
    boolean clockwise = "arc_cw".equals(arcMove.type());

    if (center == null) {
      renderLinearVolume(from, to, toolRadius);
      return;
    }

    double cx = center.x(), cy = center.y();
    double x1 = from.x(), y1 = from.y(), z1 = from.z();
    double x2 = to.x(), y2 = to.y(), z2 = to.z();

    // The arc lies in XY around the centre's X and Y. The radius comes from the start point, and
    // every chord point, including the last, lies on that circle.
    double radius = Math.sqrt((x1 - cx) * (x1 - cx) + (y1 - cy) * (y1 - cy));
    double startAngle = Math.atan2(y1 - cy, x1 - cx);
    double endAngle = Math.atan2(y2 - cy, x2 - cx);

    // The sweep is kept in (0, 2π], so equal start and end angles give a full circle. For example,
    // clockwise from π/2 to 0 gives π/2.
    double sweep;
    if (clockwise) {
      sweep = startAngle - endAngle;
      if (sweep <= 0) {
        sweep += 2 * Math.PI;
      }
    } else {
      sweep = endAngle - startAngle;
      if (sweep <= 0) {
        sweep += 2 * Math.PI;
      }
    }

    // For a quarter-circle sweep of π/2, (0.25·24) gives 6 chords. Any arc gets at least 3.
    int numSegments = Math.max(3, (int) ((sweep / (2 * Math.PI)) * ARC_SEGMENTS));

    double prevX = x1, prevY = y1, prevZ = z1;
    for (int i = 1; i <= numSegments; i++) {
      double t = (double) i / numSegments;
      double angle;
      if (clockwise) {
        angle = startAngle - t * sweep;
      } else {
        angle = startAngle + t * sweep;
      }

      double nextX = cx + radius * Math.cos(angle);
      double nextY = cy + radius * Math.sin(angle);
      // Z moves linearly with the angle fraction, so an arc that changes depth becomes a helix.
      double nextZ = z1 + t * (z2 - z1);

      renderLinearVolumeSegment(prevX, prevY, prevZ, nextX, nextY, nextZ, toolRadius);

      prevX = nextX;
      prevY = nextY;
      prevZ = nextZ;
    }
  }

  /**
   * Draws one arc chord with the same alignment as `renderLinearVolume` but adds no sphere and no
   * half-turn for downward chords, so chords join without caps.
   */
  private void renderLinearVolumeSegment(double x1, double y1, double z1,
      double x2, double y2, double z2, double toolRadius) {
    double dx = x2 - x1;
    double dy = y2 - y1;
    double dz = z2 - z1;
    double length = Math.sqrt(dx * dx + dy * dy + dz * dz);

    if (length < MIN_SEGMENT_LENGTH) {
      return;
    }

    Cylinder cylinder = new Cylinder(toolRadius, length);
    cylinder.setMaterial(volumeMaterial);
    cylinder.setCullFace(CullFace.BACK);

    double midX = (x1 + x2) / 2;
    double midY = (y1 + y2) / 2;
    double midZ = (z1 + z2) / 2;

    double axisX = -dz;
    double axisZ = dx;
    double axisLength = Math.sqrt(axisX * axisX + axisZ * axisZ);

    if (axisLength > MIN_SEGMENT_LENGTH) {
      double projXZ = Math.sqrt(dx * dx + dz * dz);
      double angleFromY = Math.toDegrees(Math.atan2(projXZ, dy));
      double angleXZ = Math.toDegrees(Math.atan2(dx, dz));

      cylinder.getTransforms().addAll(
          new Translate(midX, midY, midZ),
          new Rotate(angleXZ, Rotate.Y_AXIS),
          new Rotate(angleFromY, Rotate.X_AXIS));
    } else {
      cylinder.getTransforms().add(new Translate(midX, midY, midZ));
    }

    node.getChildren().add(cylinder);
  }

  /**
   * The sphere has the tool radius, so it fills the round end of the swept cylinder.
   */
  private void addEndcap(double x, double y, double z, double radius) {
    Sphere sphere = new Sphere(radius);
    sphere.setMaterial(volumeMaterial);
    sphere.setCullFace(CullFace.BACK);
    sphere.setTranslateX(x);
    sphere.setTranslateY(y);
    sphere.setTranslateZ(z);
    node.getChildren().add(sphere);
  }
}
