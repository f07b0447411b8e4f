package ca.lanrazo.application.view.visualization.layer;

/**
 * The kinds of visualization layer, each with its render order and initial visibility.
 * LayerManager holds one layer per type and sorts its nodes by ascending z-order.
 */
public enum LayerType {
    GRID(0),
    STOCK(10),
    PARTS(20),
    TABS(30),
    TOOLPATHS(40),
    RAPIDS(50),
    CUTTING_VOLUMES(60),
    REMAINING_MATERIAL(70);

    private final int zOrder;

    LayerType(int zOrder) {
        this.zOrder = zOrder;
    }

    /** Lower values are drawn first. */
    public int getZOrder() {
        return zOrder;
    }

    /**
     * Every layer starts visible. The view menu items only ever switch toolpaths, rapids and cut
     * areas, and their initial state is checked, so a hidden default could never be undone.
     */
    public boolean isDefaultVisible() {
        return true;
    }
}
