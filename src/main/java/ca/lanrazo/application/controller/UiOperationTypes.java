/*
 * Holds the fixed operation type names used by the UI controllers, plus membership helpers. ALL
 * lists all fourteen names, grouped as eight milling, four laser and two surface types. Two sets
 * answer membership questions.
 */
package ca.lanrazo.application.controller;

import java.util.List;
import java.util.Set;

public final class UiOperationTypes {
    private UiOperationTypes() { }

    public static final String CONTOUR         = "Contour";
    public static final String HELICAL_CONTOUR = "HelicalContour";
    public static final String CHAMFER         = "Chamfer";
    public static final String POCKET          = "Pocket";
    public static final String FACING          = "Facing";
    public static final String ENGRAVE         = "Engrave";
    public static final String VCARVE          = "VCarve";
    public static final String DRILL           = "Drill";

    public static final String LASER_CONTOUR = "LaserContour";
    public static final String LASER_ENGRAVE = "LaserEngrave";
    public static final String LASER_FILL    = "LaserFill";
    public static final String LASER_RASTER  = "LaserRaster";

    public static final String SURFACE_ROUGHING = "SurfaceRoughing";
    public static final String SURFACE_FINISH   = "SurfaceFinish";

    /**
     * Immutable and in declaration order; List.of rejects null elements.
     */
    public static final List<String> ALL = List.of(
            CONTOUR, HELICAL_CONTOUR, CHAMFER, POCKET, FACING, ENGRAVE, VCARVE, DRILL,
            LASER_CONTOUR, LASER_ENGRAVE, LASER_FILL, LASER_RASTER,
            SURFACE_ROUGHING, SURFACE_FINISH);

    /**
     * Uses lower-case underscore spellings rather than the names above. So
     * isSurfaceType("surface_roughing") is true, while isSurfaceType("SurfaceRoughing") is false.
     */
    public static final Set<String> SURFACE_DISCRIMINATORS =
            Set.of("surface_roughing", "surface_finish");

    /**
     * Set.of collections throw NullPointerException from contains(null), so a null discriminator
     * throws instead of returning false.
     */
    public static boolean isSurfaceType(String discriminator) {
        return SURFACE_DISCRIMINATORS.contains(discriminator);
    }

    /**
     * Operation types that accept an externally assigned target selector;
     * currently the same set as {@link #ALL}.
     */
    public static final Set<String> SELECTOR_CAPABLE = Set.copyOf(ALL);

    /**
     * A null operationType throws NullPointerException here, because this set comes from
     * Set.copyOf.
     */
    public static boolean isSelectorCapable(String operationType) {
        return SELECTOR_CAPABLE.contains(operationType);
    }
}
