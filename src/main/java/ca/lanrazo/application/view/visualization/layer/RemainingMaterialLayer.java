package ca.lanrazo.application.view.visualization.layer;

import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.toolpath.VoxelGridDto;
import ca.lanrazo.application.view.visualization.VisualizationColors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rendering layer showing remaining material as a surface mesh.
 * <p>
 * Instead of rendering every voxel as a separate Box, this layer constructs
 * a triangle mesh containing only the <b>visible surface faces</b> of the
 * material. A face is included only when the adjacent cell is not filled.
 */
public class RemainingMaterialLayer implements VisualizationLayer {

    private static final Logger log = LoggerFactory.getLogger(RemainingMaterialLayer.class);

    /** Safety limit: refuse to mesh grids with more than this many cells. */
    private static final long MAX_VOXELS = 50_000_000L;

    private final Group node;
    private final BooleanProperty visible;
    private final PhongMaterial topMaterial;
    private final PhongMaterial sideMaterial;
    private boolean dirty = true;

    public RemainingMaterialLayer() {
        this.node = new Group();
        // Unlike the other layers, this one starts hidden.
        this.visible = new SimpleBooleanProperty(false);
        node.visibleProperty().bind(visible);

        topMaterial = new PhongMaterial();
        topMaterial.setDiffuseColor(VisualizationColors.STOCK_SURFACE);
        topMaterial.setSpecularColor(Color.WHITE);

        sideMaterial = new PhongMaterial();
        sideMaterial.setDiffuseColor(VisualizationColors.STOCK_SURFACE.darker());
        sideMaterial.setSpecularColor(Color.gray(0.5));
    }

    @Override
    public LayerType getType() {
        return LayerType.REMAINING_MATERIAL;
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
     * Updates the layer with a voxel grid.
     *
     * @param grid the voxel grid from simulation
     */
    public void update(VoxelGridDto grid) {
        node.getChildren().clear();
        dirty = false;

        // An empty column list draws nothing even when the dimensions are valid.
        if (grid == null || grid.zColumns().isEmpty()) return;

        int nx = grid.dims().x(), ny = grid.dims().y(), nz = grid.dims().z();
        if (nx <= 0 || ny <= 0 || nz <= 0) return;

        // The product is taken in long; for example 2000 × 2000 × 2000 = 8,000,000,000 would
        // overflow int.
        if ((long) nx * ny * nz > MAX_VOXELS) {
            log.warn("Voxel grid too large for visualization ({} cells > {} max)",
                     ((long) nx * ny * nz), MAX_VOXELS);
            return;
        }

        // Build fast lookup: filled[ix][iy][iz]
        boolean[][][] filled = new boolean[nx][ny][nz];
        for (VoxelGridDto.ZColumn col : grid.zColumns()) {
            // Columns outside the grid in X or Y are skipped without error.
            if (col.ix() < 0 || col.ix() >= nx || col.iy() < 0 || col.iy() >= ny) continue;
            for (int[] run : col.runs()) {
                // A run is a half-open range [start, end) clamped to the grid: with nz=4, run {-2,
                // 5} fills 0 to 3, and a run with start ≥ end fills nothing.
                int z0 = Math.max(0, run[0]), z1 = Math.min(nz, run[1]);
                for (int iz = z0; iz < z1; iz++) {
                    filled[col.ix()][col.iy()][iz] = true;
                }
            }
        }

        renderSurfaceMesh(filled, grid.origin(), grid.resolutionMm(), nx, ny, nz);
    }

    @Override
    public void invalidate() {
        dirty = true;
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    // -----------------------------------------------------------------------
    // Surface-mesh construction
    // -----------------------------------------------------------------------

    /** Checks whether a cell is filled, treating out-of-bounds as empty. */
    private static boolean filledAt(boolean[][][] filled, int ix, int iy, int iz,
                                     int nx, int ny, int nz) {
        // Cells outside the grid count as empty, so faces on the grid boundary are always emitted.
        return ix >= 0 && ix < nx && iy >= 0 && iy < ny && iz >= 0 && iz < nz
                && filled[ix][iy][iz];
    }

    /**
     * Builds a triangle mesh from the filled[][][] boolean array, emitting
     * only the faces where a filled cell borders an empty neighbour (or the
     * grid boundary).  Top faces (+Z) and side faces are collected into
     * separate {@link MeshView} objects so they can have different materials.
     */
    private void renderSurfaceMesh(boolean[][][] filled, Vec3 origin, double res,
                                    int nx, int ny, int nz) {
        // Scratch meshes — one for the top caps, one for sides
        TriangleMesh topMesh  = new TriangleMesh();
        TriangleMesh sideMesh = new TriangleMesh();
        // Faces use point/texcoord index pairs, so one texture coordinate at index 0 is shared by
        // every face.
        topMesh.getTexCoords().addAll(0, 0);
        sideMesh.getTexCoords().addAll(0, 0);

        // The counters count vertices (three floats each), not floats, and grow by 4 per emitted
        // quad.
        int topVC[]  = {0};  // mutable counter via array
        int sideVC[] = {0};

        for (int ix = 0; ix < nx; ix++) {
            // Each bound is computed from the index rather than accumulated, so no rounding drift
            // builds up; with origin 10 and res 0.5, ix=3 spans 11.5 to 12.0.
            float x0 = (float) (origin.x() + ix * res);
            float x1 = (float) (origin.x() + (ix + 1) * res);

            for (int iy = 0; iy < ny; iy++) {
                float y0 = (float) (origin.y() + iy * res);
                float y1 = (float) (origin.y() + (iy + 1) * res);

                for (int iz = 0; iz < nz; iz++) {
                    if (!filled[ix][iy][iz]) continue;

                    float z0 = (float) (origin.z() + iz * res);
                    float z1 = (float) (origin.z() + (iz + 1) * res);

                    // Top face (+Z) — only if +Z neighbour is empty
                    if (!filledAt(filled, ix, iy, iz + 1, nx, ny, nz)) {
                        // Quads share no vertices with neighbouring quads, so each exposed face
                        // adds four points.
                        int v = topVC[0];
                        topMesh.getPoints().addAll(
                            x0, y0, z1,  // v+0
                            x1, y0, z1,  // v+1
                            x1, y1, z1,  // v+2
                            x0, y1, z1   // v+3
                        );
                        // Vertex order decides which side is the front; with back-face culling,
                        // reversing it hides the quad.
                        topMesh.getFaces().addAll(
                            v, 0, v+1, 0, v+2, 0,
                            v, 0, v+2, 0, v+3, 0
                        );
                        topVC[0] = v + 4;
                    }

                    // -Z face (bottom)
                    if (!filledAt(filled, ix, iy, iz - 1, nx, ny, nz)) {
                        // Bottom faces go into the side mesh and get the side material.
                        int v = sideVC[0];
                        sideMesh.getPoints().addAll(
                            x0, y0, z0,  x1, y0, z0,  x1, y1, z0,  x0, y1, z0
                        );
                        // Order is reversed relative to the top quad, so this quad faces −Z.
                        sideMesh.getFaces().addAll(
                            v, 0, v+2, 0, v+1, 0, v, 0, v+3, 0, v+2, 0
                        );
                        sideVC[0] = v + 4;
                    }

                    // -X face
                    if (!filledAt(filled, ix - 1, iy, iz, nx, ny, nz)) {
                        int v = sideVC[0];
                        sideMesh.getPoints().addAll(
                            x0, y0, z0,  x0, y0, z1,  x0, y1, z1,  x0, y1, z0
                        );
                        sideMesh.getFaces().addAll(
                            v, 0, v+1, 0, v+2, 0, v, 0, v+2, 0, v+3, 0
                        );
                        sideVC[0] = v + 4;
                    }

                    // +X face
                    if (!filledAt(filled, ix + 1, iy, iz, nx, ny, nz)) {
                        int v = sideVC[0];
                        sideMesh.getPoints().addAll(
                            x1, y0, z0,  x1, y1, z0,  x1, y1, z1,  x1, y0, z1
                        );
                        sideMesh.getFaces().addAll(
                            v, 0, v+1, 0, v+2, 0, v, 0, v+2, 0, v+3, 0
                        );
                        sideVC[0] = v + 4;
                    }

                    // -Y face
                    if (!filledAt(filled, ix, iy - 1, iz, nx, ny, nz)) {
                        int v = sideVC[0];
                        sideMesh.getPoints().addAll(
                            x0, y0, z0,  x1, y0, z0,  x1, y0, z1,  x0, y0, z1
                        );
                        sideMesh.getFaces().addAll(
                            v, 0, v+1, 0, v+2, 0, v, 0, v+2, 0, v+3, 0
                        );
                        sideVC[0] = v + 4;
                    }

                    // +Y face
                    if (!filledAt(filled, ix, iy + 1, iz, nx, ny, nz)) {
                        int v = sideVC[0];
                        sideMesh.getPoints().addAll(
                            x0, y1, z0,  x0, y1, z1,  x1, y1, z1,  x1, y1, z0
                        );
                        sideMesh.getFaces().addAll(
                            v, 0, v+1, 0, v+2, 0, v, 0, v+2, 0, v+3, 0
                        );
                        sideVC[0] = v + 4;
                    }
                }
            }
        }

        // Create MeshViews (only if faces exist)
        if (topVC[0] > 0) {
            // A MeshView is created only when its mesh has faces, so an all-empty grid adds no
            // children.
            MeshView topView = new MeshView(topMesh);
            topView.setMaterial(topMaterial);
            topView.setCullFace(CullFace.BACK);
            node.getChildren().add(topView);
        }

        if (sideVC[0] > 0) {
            MeshView sideView = new MeshView(sideMesh);
            sideView.setMaterial(sideMaterial);
            sideView.setCullFace(CullFace.BACK);
            node.getChildren().add(sideView);
        }

        // Counts are vertices; divide by 4 for quads.
        log.debug("Remaining material: {} top vertices, {} side vertices", topVC[0], sideVC[0]);
    }
}
