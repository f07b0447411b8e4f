package ca.lanrazo.application.view.canvas;

import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathGeometryDto;
import ca.lanrazo.api.dto.geometry.PolygonSetDto;
import ca.lanrazo.api.dto.geometry.SurfaceGeometryDto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.shape.Path;
import javafx.scene.shape.Shape;
import javafx.scene.transform.Affine;

/**
 * The canvas's JavaFX scene-graph (design part only — the grid, rulers, stock outline and origin
 * lines are painted on the canvas itself by {@link CanvasScenePainter}). Holds four {@link Group}
 * layers in z order, plus the live references needed for cheap restyling: {@link Path} nodes for
 * parts, {@link Node}s for the cut areas, and {@link Shape} nodes for the toolpath pool.
 *
 * <p>Coordinates are WORLD; the shared {@link #transform} maps them onto screen (zoom + flipped
 * pan). Rebuilds job-specific nodes from value objects; styling/visibility mutate node
 * properties in place. This class is display-only.
 */
final class CanvasScene {
    /** A part path resolved to its drawable node + its part/path ids (for cheap restyling). */
    record PartRef(Path node, String partId, String pathId) {
    }

    // Part geometry styling (screen px; converted to world width at use site).
    private static final Color PART_COLOR = Color.web("#d0d0d0");
    private static final Color PART_SELECTED_COLOR = Color.web("#ffcc00");
    private static final Color SELECTOR_MATCH_COLOR = Color.web("#69f0ae");
    private static final double PART_WIDTH_PX = 1.0;
    private static final double PART_HIGHLIGHT_WIDTH_PX = 2.0;
    /** Cut toolpath stroke width in screen px (divided by zoom at use site). */
    private static final double CUT_WIDTH_PX = 1.2;
    /** Non-cutting motion stroke width and dash (screen px). */
    private static final double TRAVEL_WIDTH_PX = 0.8;
    private static final double TRAVEL_DASH_PX = 4.0;

    private final Group root = new Group();
    private final Group surfaceGroup = new Group();
    private final Group cutAreaGroup = new Group();
    private final Group partGroup = new Group();
    private final Group toolpathGroup = new Group();
    /**
     * Shared by all four layers through root; setTransform changes it in place, so it is attached
     * only once.
     */
    private final Affine transform = new Affine();

    private final List<PartRef> partRefs = new ArrayList<>();
    private final List<ToolpathNodes.Built> toolpathRefs = new ArrayList<>();

    /** opId → its cut-area node; toggled by refreshCutAreas. */
    private final Map<String, Node> cutAreaByOp = new LinkedHashMap<>();

    CanvasScene() {
        // One transform on root puts every layer's children in WORLD coordinates; no child carries
        // its own zoom or pan.
        root.getTransforms().add(transform);
        // Draw order: surface, cut areas, parts, toolpath on top.
        root.getChildren().addAll(surfaceGroup, cutAreaGroup, partGroup, toolpathGroup);
        // Unmanaged, so the parent layout never moves or resizes the group; its placement comes
        // only from the transform.
        root.setManaged(false);
    }

    Group group() {
        return root;
    }

    /** World→screen transform: screen = (pan + world·zoom, pan − world·zoom) (y flip). */
    void setTransform(double zoom, double panX, double panY) {
        // Must match CanvasViewport.worldToScreen so the painted grid and these nodes line up.
        // Zoom 2, pan (100, 300): world (10, 5) lands at (120, 290); the negative y scale puts
        // world +Y up on screen.
        transform.setToTransform(zoom, 0, panX, 0, -zoom, panY);
    }

    /** Rebuild part-path nodes from resolved geometry; tracks them for cheap restyle-in-place. */
    void rebuildParts(List<ProjectStateDto.PartStateDto> parts,
                      Function<String, PathGeometryDto> geometryOf) {
        // Nodes and refs are cleared together so restyleParts only touches nodes that are still in
        // the group.
        partGroup.getChildren().clear();
        partRefs.clear();
        for (ProjectStateDto.PartStateDto part : parts) {
            String partId = part.part().id();
            for (PathDto pathDto : part.paths()) {
                PathGeometryDto geometry = geometryOf.apply(pathDto.id());
                // A missing or segment-less path gets neither a node nor a PartRef, so restyling
                // never sees it.
                if (geometry == null || geometry.segments().isEmpty()) {
                    continue;
                }
                // Nodes are added in part order, so later parts draw above earlier ones.
                Path node = PartPathNode.build(geometry);
                partRefs.add(new PartRef(node, partId, pathDto.id()));
                partGroup.getChildren().add(node);
            }
        }
    }

    /** Rebuild the cut-area regions (one node per operation), on the layer below the design
     *  parts. They are in WORLD coords so they pan/zoom with the design. */
    void rebuildCutAreas(Map<String, PolygonSetDto> regions) {
        // Cleared together so cutAreaByOp only indexes nodes that are in the layer.
        cutAreaGroup.getChildren().clear();
        cutAreaByOp.clear();
        // Draw order follows the iteration order of the given map.
        for (Map.Entry<String, PolygonSetDto> entry : regions.entrySet()) {
            Node node = CutAreaNode.build(entry.getValue());
            // The per-operation visibility filter is applied only by refreshCutAreas, so call it
            // after a rebuild.
            cutAreaByOp.put(entry.getKey(), node);
            cutAreaGroup.getChildren().add(node);
        }
    }

    /** Rebuild the toolpath node pool; tracked so {@link #refreshToolpath} can cheaply toggle
     *  visibility + restyle strokes. */
    void rebuildToolpath(List<ToolpathSegments.Segment> segments) {
        toolpathGroup.getChildren().clear();
        toolpathRefs.clear();
        // Each Built brings one node plus its cutting flag, which refreshToolpath reads for
        // styling.
        for (ToolpathNodes.Built built : ToolpathNodes.build(segments)) {
            toolpathRefs.add(built);
            toolpathGroup.getChildren().add(built.node());
        }
    }

    /** Rebuild the surface layer: one semi-transparent raster per non-empty surface, in WORLD
     *  coords (so it pans/zooms with the design), below all other layers. */
    void rebuildSurface(Map<String, SurfaceGeometryDto> surfaces) {
        // Surface images are not tracked for restyling; this layer is only ever rebuilt as a
        // whole.
        surfaceGroup.getChildren().clear();
        for (SurfaceGeometryDto geom : surfaces.values()) {
            // Null entries and grids with no rows or no columns have nothing to rasterise and are
            // skipped.
            if (geom == null || geom.rows() == 0 || geom.cols() == 0) {
                continue;
            }
            surfaceGroup.getChildren().add(surfaceView(geom));
        }
    }

    /** A world-anchored, stretchable heightmap image for one surface op. */
    private static ImageView surfaceView(SurfaceGeometryDto geom) {
        SurfacePreviewRaster.Pixels px = SurfacePreviewRaster.build(geom);
        WritableImage image = new WritableImage(px.width(), px.height());
        // The argb array is row-major with px.width() ints per row and must hold width × height
        // entries.
        image.getPixelWriter().setPixels(0, 0, px.width(), px.height(), PixelFormat.getIntArgbInstance(), px.argb(), 0,
                px.width());
        ImageView view = new ImageView(image);
        // The image is anchored at the min corner. Under the root's y flip, raster row 0 is drawn
        // at min.y, the bottom edge on screen.
        view.setX(geom.min().x());
        view.setY(geom.min().y());
        view.setFitWidth(geom.max().x() - geom.min().x());
        view.setFitHeight(geom.max().y() - geom.min().y());
        // Stretched to the exact bbox even when its aspect differs from the raster's.
        view.setPreserveRatio(false);
        view.setSmooth(false); // nearest-neighbour keeps the per-cell blocks crisp
        view.setOpacity(0.7); // translucent so the layers above stay legible
        return view;
    }

    /**
     * The transform is left as is; only the nodes and their tracking are dropped.
     */
    void clear() {
        surfaceGroup.getChildren().clear();
        cutAreaGroup.getChildren().clear();
        partGroup.getChildren().clear();
        toolpathGroup.getChildren().clear();
        partRefs.clear();
        toolpathRefs.clear();
        cutAreaByOp.clear();
    }

    /**
     * Restyle the tracked part paths in place: hide invisible parts, highlight selected /
     * matched paths, apply {@link DragPreview} offsets, and keep each stroke a constant screen
     * width regardless of zoom.
     */
    void restyleParts(Set<String> selected, Set<String> matched,
                      Predicate<String> partVisible, DragPreview drag, double zoom) {
        // Only touches nodes from the last rebuildParts, so call this after every rebuild.
        for (PartRef ref : partRefs) {
            Path node = ref.node();
            if (!partVisible.test(ref.partId())) {
                // Hidden paths keep their old stroke and translate until they are shown again.
                node.setVisible(false);
                continue;
            }
            node.setVisible(true);
            boolean sel = selected.contains(ref.pathId());
            // Selection wins: a path in both sets gets the selected colour.
            boolean mat = !sel && matched.contains(ref.pathId());
            node.setStroke(sel ? PART_SELECTED_COLOR : (mat ? SELECTOR_MATCH_COLOR : PART_COLOR));
            // Keep stroke width constant in screen px regardless of zoom.
            node.setStrokeWidth((sel || mat ? PART_HIGHLIGHT_WIDTH_PX : PART_WIDTH_PX) / zoom);
            // The translate is in the parent's WORLD coordinates, so drag offsets are world units
            // with +Y up.
            node.setTranslateX(drag.offsetXFor(ref.partId()));
            node.setTranslateY(drag.offsetYFor(ref.partId()));
        }
    }

    /**
     * Toggle tool-path visibility + restyle strokes in place: cutting = solid; travel = dashed and
     * shown only with {@code showRapids}; widths kept constant on screen.
     */
    void refreshToolpath(boolean showToolpaths, boolean showRapids, double zoom) {
        toolpathGroup.setVisible(showToolpaths);
        // While hidden, stroke widths are not updated; the next call with showToolpaths set brings
        // them in line with zoom.
        if (!showToolpaths) {
            return;
        }
        for (ToolpathNodes.Built built : toolpathRefs) {
            Shape node = built.node();
            if (built.cutting()) {
                node.setVisible(true);
                node.setStrokeWidth(CUT_WIDTH_PX / zoom);
                node.getStrokeDashArray().clear();
            } else {
                // Travel moves: dashed, toggleable; keep width constant at zoom.
                node.setVisible(showRapids);
                node.setStrokeWidth(TRAVEL_WIDTH_PX / zoom);
                // Dash and gap are both divided by zoom, so the pattern stays 4 px on, 4 px off on
                // screen.
                node.getStrokeDashArray().setAll(TRAVEL_DASH_PX / zoom, TRAVEL_DASH_PX / zoom);
            }
        }
    }

    /** Show/hide the cut-area regions per operation. Only ops for which operationVisible holds
     *  are revealed. */
    void refreshCutAreas(boolean showCutAreas, Predicate<String> operationVisible) {
        // The group flag hides every operation at once; per-operation flags are only updated while
        // the group is shown.
        cutAreaGroup.setVisible(showCutAreas);
        if (!showCutAreas) {
            return;
        }
        for (Map.Entry<String, Node> entry : cutAreaByOp.entrySet()) {
            entry.getValue().setVisible(operationVisible.test(entry.getKey()));
        }
    }

    /** Live part node list. */
    List<PartRef> partRefs() {
        // This is the live internal list; changing it changes which nodes restyleParts touches.
        return partRefs;
    }

    List<ToolpathNodes.Built> toolpathRefs() {
        return toolpathRefs;
    }

    /** opId → cut-area node. */
    Map<String, Node> cutAreaNodes() {
        return cutAreaByOp;
    }
}
