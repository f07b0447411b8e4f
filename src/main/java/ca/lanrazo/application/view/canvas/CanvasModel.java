package ca.lanrazo.application.view.canvas;

import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.OperationTargetDto;
import ca.lanrazo.api.dto.PartModifierDto;
import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.geometry.PathGeometryDto;
import ca.lanrazo.api.dto.geometry.PathModifierDto;
import ca.lanrazo.api.dto.geometry.PolygonSetDto;
import ca.lanrazo.api.dto.geometry.SurfaceGeometryDto;
import ca.lanrazo.api.dto.geometry.TabPositionsDto;
import ca.lanrazo.api.dto.geometry.TabsSpecDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.toolpath.ToolpathGeometryDto;
import ca.lanrazo.api.dto.toolpath.ToolpathStatusDto;

import java.util.List;
import java.util.Optional;

/**
 * Read-side projection of the project state that the canvas needs to
 * paint, plus the imperative modifier API the canvas invokes. Defining
 * this interface (DIP) keeps the canvas's contract with the model layer
 * explicit and easy to mock in a test.
 */
public interface CanvasModel {

    /** Imported parts. Canvas iterates for paint. */
    List<ProjectStateDto.PartStateDto> parts();

    /** Look up source geometry for {@code pathId} during paint. */
    PathGeometryDto geometryOf(String pathId);

    /** Project metadata, including stock dimensions. */
    ProjectDto projectDto();

    // Imperative modifier API.

    void pushPartModifier(String partId, PartModifierDto modifier);
    /**
     * Takes an index into the part's modifiers, unlike pushPartModifier, which takes none.
     */
    void updatePartModifier(String partId, int index, PartModifierDto modifier);
    void setOperationEntryPoint(String operationId, Vec3 entry);
    void setOperationTarget(String operationId, OperationTargetDto target);
    /**
     * Replaces the whole modifier list for the operation with the list given.
     */
    void setPathModifiers(String opId, List<PathModifierDto> modifiers);
    void setOperationTabs(String operationId, TabsSpecDto tabs);

    /** Operations list. */
    List<OperationDto> operations();

    /** Toolpath geometry for the visualizer overlay. */
    ToolpathGeometryDto toolpathGeometry();

    /** Toolpath generation status. */
    ToolpathStatusDto toolpathStatus();

    /**
     * Per-operation cache reads. Return {@link Optional#empty()} when the
     * cache hasn't been populated yet.
     */
    Optional<PolygonSetDto> operationRegion(String operationId);
    /**
     * Like operationRegion, this may be empty before the cache is filled, and callers must handle
     * that.
     */
    Optional<TabPositionsDto> tabPositions(String operationId);
    /**
     * Keyed by part id, unlike the two operation-keyed lookups above.
     */
    Optional<SurfaceGeometryDto> surfaceGeometry(String partId);
}
