package ca.lanrazo.application.view.visualization;

import javafx.scene.paint.Color;

/**
 * Colours shared by the 3D visualization and its layers.
 */
public final class VisualizationColors {

    private VisualizationColors() {}

    /** SubScene fill behind everything. */
    public static final Color BACKGROUND = Color.rgb(38, 40, 44);

    public static final Color AXIS_X = Color.rgb(220, 60, 60);
    public static final Color AXIS_Y = Color.rgb(60, 190, 80);

    public static final Color GRID_MAJOR = Color.rgb(110, 114, 120);
    public static final Color GRID_MINOR = Color.rgb(70, 73, 78);

    /**
     * Must stay translucent: StockLayer gives material colours this opacity, so an opaque stock
     * would hide the parts and toolpaths inside it.
     */
    public static final Color STOCK = Color.rgb(205, 180, 140, 0.35);
    public static final Color STOCK_EDGE = Color.rgb(150, 120, 80);
    /** Top of the remaining material; its sides use the darker() shade. */
    public static final Color STOCK_SURFACE = Color.rgb(210, 185, 145);

    public static final Color CUTTING_VOLUME = Color.rgb(255, 140, 60, 0.45);
}
