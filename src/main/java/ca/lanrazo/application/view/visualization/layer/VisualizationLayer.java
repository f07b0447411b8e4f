package ca.lanrazo.application.view.visualization.layer;

import javafx.beans.property.BooleanProperty;
import javafx.scene.Node;

/**
 * One renderable layer of the 3D visualization, registered with {@link LayerManager}.
 */
public interface VisualizationLayer {

    LayerType getType();

    /** The scene-graph node holding the layer's geometry. */
    Node getNode();

    BooleanProperty visibleProperty();

    /** Marks the layer for rebuild on its next update. */
    void invalidate();

    boolean isDirty();

    default boolean isVisible() {
        return visibleProperty().get();
    }

    default void setVisible(boolean visible) {
        visibleProperty().set(visible);
    }

    /** Releases the layer's resources. The layers hold nothing beyond their node, so by default nothing. */
    default void dispose() {
    }
}
