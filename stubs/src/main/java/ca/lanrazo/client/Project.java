// Stand-in for the LanraZo API client, written from the application's callers.
package ca.lanrazo.client;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.JobDto;
import ca.lanrazo.api.dto.OperationCreateDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.OperationTargetDto;
import ca.lanrazo.api.dto.OperationTypeDto;
import ca.lanrazo.api.dto.PartModifierDto;
import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.ProjectStateDto.PartStateDto;
import ca.lanrazo.api.dto.UndoStateDto;
import ca.lanrazo.api.dto.ValidationReportDto;
import ca.lanrazo.api.dto.geometry.PathGeometryDto;
import ca.lanrazo.api.dto.geometry.PathGroupDto;
import ca.lanrazo.api.dto.geometry.PathIdList;
import ca.lanrazo.api.dto.geometry.PathModifierDto;
import ca.lanrazo.api.dto.geometry.PathQueryDto;
import ca.lanrazo.api.dto.geometry.PathSelectorDto;
import ca.lanrazo.api.dto.geometry.PolygonSetDto;
import ca.lanrazo.api.dto.geometry.SurfaceGeometryDto;
import ca.lanrazo.api.dto.geometry.TabPositionsDto;
import ca.lanrazo.api.dto.geometry.TabsSpecDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.library.OptimizationConfigDto;
import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;
import ca.lanrazo.api.dto.library.ToolPresetWriteDto;
import ca.lanrazo.api.dto.toolpath.GcodeExportRequest;
import ca.lanrazo.api.dto.toolpath.SvgExportRequest;
import ca.lanrazo.api.dto.toolpath.ToolpathGeometryDto;
import ca.lanrazo.api.dto.toolpath.ToolpathStatsDto;
import ca.lanrazo.api.dto.toolpath.ToolpathStatusDto;
import ca.lanrazo.api.dto.toolpath.VoxelGridDto;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** A project open on the server. Reads of id, revision, project and state are cheap; the rest go through the facets. */
public interface Project extends AutoCloseable {
    String id();

    long revision();

    ProjectDto project();

    ProjectStateDto state();

    void addListener(ProjectListener listener);

    void removeListener(ProjectListener listener);

    /** Closes the project on the server. */
    @Override
    void close();

    Setup setup();

    Parts parts();

    Paths paths();

    PathGroups pathGroups();

    Operations operations();

    Groups groups();

    Undo undo();

    Pool pool();

    Toolpaths toolpaths();

    Export export();

    interface Setup {
        void setNotes(String notes);

        void setProjectEntryStrategy(EntryStrategyDto strategy);

        void setExecutionStrategy(String executionStrategy);

        void setOptimization(OptimizationConfigDto optimization);

        void setAutoGenerateToolpaths(boolean autoGenerate);

        void setGenerationDebounceMs(long debounceMs);

        void rename(String name);

        void setMachine(String machineId);

        void setMaterial(String material);

        void setStock(Vec3 stock);

        void setClearance(double clearance);

        void setSafeZ(double safeZ);

        void setStockColor(String stockColor);

        void save();

        void saveAs(String path, boolean overwrite);
    }

    /** Imports take a file path and an optional part name (null = the file name). */
    interface Parts {
        PartStateDto importDxf(String path, String name);

        PartStateDto importSvg(String path, String name);

        List<PartStateDto> importSvgSplit(String path, String name);

        PartStateDto importStep(String path, String name);

        PartStateDto importGerber(String path, String name);

        PartStateDto importExcellon(String path, String name);

        void delete(String partId);

        void pushModifier(String partId, PartModifierDto modifier);

        void updateModifier(String partId, int index, PartModifierDto modifier);

        void removeModifier(String partId, int index);
    }

    interface Paths {
        void rename(String partId, String pathId, String name);

        void setModifier(String partId, String pathId, PathModifierDto modifier);

        void setModifiers(String partId, String pathId, List<PathModifierDto> modifiers);

        void clearModifier(String partId, String pathId);

        PathIdList query(String partId, PathQueryDto query);

        PathGeometryDto geometry(String partId, String pathId);

        Map<String, PathGeometryDto> allGeometry();

        Map<String, PathGeometryDto> partGeometry(String partId);
    }

    interface PathGroups {
        PathGroupDto create(String partId, String name, List<String> initialPathIds);

        void delete(String partId, String groupId);

        void rename(String partId, String groupId, String name);

        void addPath(String partId, String groupId, String pathId);

        void removePath(String partId, String groupId, String pathId);
    }

    interface Operations {
        List<OperationTypeDto> listTypes();

        OperationDto create(OperationCreateDto spec);

        List<OperationDto> createBatch(List<OperationCreateDto> specs);

        OperationDto duplicate(String operationId, String name);

        void reorder(List<String> order);

        void reorderInGroup(String groupId, List<String> order);

        void delete(String operationId);

        void setProperties(String operationId, Map<String, Object> properties);

        void rename(String operationId, String name);

        void setEnabled(String operationId, boolean enabled);

        void setToolPreset(String operationId, String toolPresetId);

        void setTabs(String operationId, TabsSpecDto tabs);

        void attachSurface(String operationId, String path, Double chord);

        void moveToGroup(String operationId, String groupId);

        void setTarget(String operationId, OperationTargetDto target);

        void setEntryPoint(String operationId, Vec3 point);

        void setEntryStrategy(String operationId, EntryStrategyDto strategy);

        void setSelector(String operationId, PathSelectorDto selector);

        Optional<PolygonSetDto> region(String operationId);

        Optional<TabPositionsDto> tabPositions(String operationId);

        Optional<SurfaceGeometryDto> surfaceGeometry(String operationId);
    }

    interface Groups {
        GroupDto create(String name);

        void delete(String groupId);

        void rename(String groupId, String name);

        void setProperties(String groupId, Map<String, Object> properties);
    }

    interface Undo {
        void undo();

        void redo();

        UndoStateDto state();
    }

    /** The tools and presets the project uses. */
    interface Pool {
        List<ToolDto> tools();

        Optional<ToolDto> tool(String toolId);

        List<ToolPresetDto> toolPresets();

        Optional<ToolPresetDto> toolPreset(String presetId);

        void updateToolPreset(String presetId, ToolPresetWriteDto preset);
    }

    interface Toolpaths {
        ValidationReportDto validate();

        JobDto startJob();

        List<JobDto> jobs();

        JobDto job(String jobId);

        void cancelJob(String jobId);

        ToolpathStatusDto status();

        ToolpathStatsDto stats();

        ToolpathGeometryDto geometry();

        /** Both arguments nullable. */
        VoxelGridDto voxels(Double resolutionMm, String bbox);

        PolygonSetDto overcutRegions();
    }

    /** Exports throw NoToolpathException when no toolpaths have been generated. */
    interface Export {
        String gcode();

        String gcode(GcodeExportRequest request);

        String svg();

        String svg(SvgExportRequest request);
    }
}
