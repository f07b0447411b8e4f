package ca.lanrazo.application.view.visualization.layer;

import ca.lanrazo.api.dto.geometry.TabMarkerDto;
import ca.lanrazo.api.dto.geometry.TabPositionsDto;
import ca.lanrazo.api.dto.geometry.Vec3;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.transform.Translate;

/**
 * Rendering layer for tab positions (bridges that hold parts during cutting).
 * <p>
 * Each tab is rendered as a small rectangular box. Default size is a 3mm
 * cube but can be overridden by tab geometry data when available.
 */
public class TabsLayer implements VisualizationLayer {

    /**
     * Default tab marker size (width and height).
     */
    private static final double MARKER_SIZE = 3.0;

    /**
     * Color for tab markers - warm orange/amber.
     */
    private static final Color TAB_COLOR = Color.rgb(255, 180, 0);

    private final Group node;
    private final BooleanProperty visible;
    private final PhongMaterial tabMaterial;
    private boolean dirty = true;

    public TabsLayer() {
        this.node = new Group();
        this.visible = new SimpleBooleanProperty(true);
        node.visibleProperty().bind(visible);

        tabMaterial = new PhongMaterial();
        tabMaterial.setDiffuseColor(TAB_COLOR);
        tabMaterial.setSpecularColor(Color.WHITE);
    }

    @Override
    public LayerType getType() {
        return LayerType.TABS;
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
     * Updates the layer with new tab marker data.
     *
     * @param tabSets list of tab set DTOs, or null to clear
     */
    public void update(List<TabPositionsDto> tabSets) {
        // Cleared first, so update(null) empties the layer.
        node.getChildren().clear();
        dirty = false;

        if (tabSets == null) {
            return;
        }

        for (TabPositionsDto tabs : tabSets) {
            // A zero or negative size falls back to 3.0, separately for width and height.
            double w = tabs.width() > 0 ? tabs.width() : MARKER_SIZE;
            double h = tabs.height() > 0 ? tabs.height() : MARKER_SIZE;

            for (TabMarkerDto tab : tabs.markers()) {
                Vec3 pos = tab.position();

                // Width sets both X and Y; height sets the Z extent.
                Box marker = new Box(w, w, h);
                // All markers share one material.
                marker.setMaterial(tabMaterial);
                // marker's Z is fixed so it sits on Z=0; pos.z() is not used
                marker.getTransforms().add(new Translate(
                        pos.x(), pos.y(), h / 2.0
                ));

                // Box is centred on its origin, so a Z shift of h/2 spans Z 0 to h; for h=3 it
                // spans 0 to 3.
                node.getChildren().add(marker);
            }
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
}
