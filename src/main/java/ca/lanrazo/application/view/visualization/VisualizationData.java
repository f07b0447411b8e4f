package ca.lanrazo.application.view.visualization;

import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathGeometryDto;
import ca.lanrazo.api.dto.geometry.TabPositionsDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.toolpath.ToolpathGeometryDto;
import ca.lanrazo.api.dto.toolpath.VoxelGridDto;
import ca.lanrazo.application.session.GuardedProject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The flat snapshot of one project frame, fetched off the FX thread and applied
 * by the 3D canvas. Gathered from the bound {@link GuardedProject};
 * a missing piece (no toolpath yet, no voxel grid) stays null/empty rather
 * than throwing.
 */
public record VisualizationData(
        Vec3 stock,
        String material,
        List<PathGeometryDto> partGeometries,
        ToolpathGeometryDto toolpath,
        VoxelGridDto voxels,
        List<TabPositionsDto> tabs) {

    /** A cleared frame (no project bound). */
    public static final VisualizationData EMPTY =
            new VisualizationData(null, null, List.of(), null, null, List.of());

    /** Gathers the current visualization state from {@code project}. Off the FX thread. */
    public static VisualizationData fetch(GuardedProject project) {
        // This is the only unguarded call. If it throws, fetch throws, and the canvas's fetch task
        // ends without applying a frame.
        ProjectDto dto = project.project();
        List<PathGeometryDto> partGeometries = collectPartGeometries(project);
        ToolpathGeometryDto toolpath = tryToolpath(project);
        VoxelGridDto voxels = tryVoxels(project);
        List<TabPositionsDto> tabs = collectTabs(project);
        return new VisualizationData(dto.stock(), dto.material(),
                partGeometries, toolpath, voxels, tabs);
    }

    /**
     * Resolves the 2D outlines of every part path from the project's bulk
     * geometry; paths without geometry are skipped. A failed fetch yields no
     * outlines, not an aborted frame.
     */
    private static List<PathGeometryDto> collectPartGeometries(GuardedProject project) {
        // One bulk fetch, then one lookup per path. On failure the map is empty and every path is
        // skipped.
        Map<String, PathGeometryDto> geometryByPathId = tryAllGeometry(project);
        List<PathGeometryDto> partGeometries = new ArrayList<>();
        // Output order follows the parts, then each part's paths.
        for (ProjectStateDto.PartStateDto part : project.parts()) {
            for (PathDto path : part.paths()) {
                PathGeometryDto geometry = geometryByPathId.get(path.id());
                if (geometry != null) {
                    partGeometries.add(geometry);
                }
            }
        }
        return partGeometries;
    }

    /** Tab positions for each enabled, non-group operation whose tabs are not off. */
    private static List<TabPositionsDto> collectTabs(GuardedProject project) {
        List<TabPositionsDto> tabs = new ArrayList<>();
        for (OperationDto op : project.state().operations()) {
            // tabs is null-checked before mode is read. A null mode is not "off", so such
            // operations are still queried.
            if (!op.enabled() || "group".equals(op.type())
                    || op.tabs() == null || "off".equals(op.tabs().mode())) {
                continue;
            }
            try {
                // An empty result adds nothing. Exceptions are caught per operation, so one
                // failure does not drop the others' tabs.
                project.operationTabPositions(op.id()).ifPresent(tabs::add);
            } catch (RuntimeException operationHasNoTabs) {
                // draw nothing for this operation
            }
        }
        return tabs;
    }

    /** One bulk geometry fetch for all of a project's paths; {@code Map.of()} on failure. */
    private static Map<String, PathGeometryDto> tryAllGeometry(GuardedProject project) {
        try {
            return project.allGeometry();
        } catch (RuntimeException ignored) {
            return Map.of();
        }
    }

    private static ToolpathGeometryDto tryToolpath(GuardedProject project) {
        try {
            return project.toolpathGeometry();
        } catch (RuntimeException noToolpath) {
            return null;
        }
    }

    /** Null when the voxel grid can't be fetched. */
    private static VoxelGridDto tryVoxels(GuardedProject project) {
        try {
            // Only a RuntimeException becomes null; other throwables propagate.
            return project.toolpathVoxels(null, null);
        } catch (RuntimeException noToolpath) {
            return null;
        }
    }
}
