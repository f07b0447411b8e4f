package ca.lanrazo.application.view.visualization.layer;

import java.util.EnumMap;
import java.util.Map;

import javafx.scene.Group;

/**
 * Manages the lifecycle and visibility of visualization layers.
 * Maintains a render order based on layer z-order.
 */
public class LayerManager {

  /**
   * Holds one layer per LayerType. EnumMap iterates in the enum's declaration order, not by
   * z-order.
   */
  private final Map<LayerType, VisualizationLayer> layers = new EnumMap<>(LayerType.class);
  private final Group layerGroup = new Group();

  /**
   * Registers a layer with the manager.
   */
  public void registerLayer(VisualizationLayer layer) {
    LayerType type = layer.getType();

    // Registering a second layer of the same type removes and disposes the first.
    if (layers.containsKey(type)) {
      VisualizationLayer existing = layers.get(type);
      layerGroup.getChildren().remove(existing.getNode());
      existing.dispose();
    }

    layers.put(type, layer);

    // Children stay sorted by ascending z-order. The new node goes right after the last child
    // whose layer has a strictly lower z-order, so it lands before layers of equal z-order.
    // Children that belong to no registered layer do not move the index.
    int insertIndex = 0;
    for (int i = 0; i < layerGroup.getChildren().size(); i++) {
      for (VisualizationLayer existingLayer : layers.values()) {
        if (existingLayer.getNode() == layerGroup.getChildren().get(i)) {
          if (existingLayer.getType().getZOrder() < type.getZOrder()) {
            insertIndex = i + 1;
          }
          break;
        }
      }
    }

    layerGroup.getChildren().add(insertIndex, layer.getNode());
    // Registration resets visibility to the type's default, overriding the layer's own initial
    // value.
    layer.setVisible(type.isDefaultVisible());
  }

  /**
   * Gets a layer by type.
   */
  public VisualizationLayer getLayer(LayerType type) {
    return layers.get(type);
  }

  /**
   * Gets the JavaFX Group containing all layers.
   */
  public Group getLayerGroup() {
    return layerGroup;
  }

  /**
   * Sets visibility for a layer type.
   */
  public void setVisible(LayerType type, boolean visible) {
    VisualizationLayer layer = layers.get(type);
    if (layer != null) {
      layer.setVisible(visible);
    }
  }

  /**
   * Returns the visibility state for a layer type.
   */
  public boolean isVisible(LayerType type) {
    VisualizationLayer layer = layers.get(type);
    return layer != null && layer.isVisible();
  }

  /**
   * Invalidates all layers, marking them for rebuild.
   */
  public void invalidateAll() {
    for (VisualizationLayer layer : layers.values()) {
      layer.invalidate();
    }
  }

  /**
   * Invalidates a specific layer.
   */
  public void invalidate(LayerType type) {
    VisualizationLayer layer = layers.get(type);
    if (layer != null) {
      layer.invalidate();
    }
  }

  /**
   * Disposes all layers and clears resources.
   */
  public void dispose() {
    // Layers are disposed before the map and group are emptied, and afterwards the manager accepts
    // new registrations.
    for (VisualizationLayer layer : layers.values()) {
      layer.dispose();
    }
    layers.clear();
    layerGroup.getChildren().clear();
  }
}
