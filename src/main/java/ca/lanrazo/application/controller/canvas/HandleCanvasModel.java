/*
 * Adapts the canvas's model interface onto a project handle by plain delegation. Reads go straight
 * to the handle or its project on the caller's thread, so any exception they throw reaches the
 * caller unchanged. Every mutation is handed to the handle's runOnBackground as a lambda.
 * setPathModifiers first looks up which part owns the path and drops the edit when no part does.
 */
package ca.lanrazo.application.controller.canvas;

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
import ca.lanrazo.application.controller.property.PartPathModifierController;
import ca.lanrazo.application.session.ProjectHandle;
import ca.lanrazo.application.view.canvas.CanvasModel;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** The real {@link CanvasModel} — a thin adapter over the project handle. Mutating project calls run
 *  via {@link ProjectHandle#runOnBackground}. */
public final class HandleCanvasModel implements CanvasModel {

    private final ProjectHandle handle;

    /**
     * Fails fast with "handle" in the message, so a missing handle is caught at construction and
     * not on the first canvas call.
     */
    public HandleCanvasModel(ProjectHandle handle) {
        this.handle = Objects.requireNonNull(handle, "handle");
    }

    @Override public List<ProjectStateDto.PartStateDto> parts() {
        return handle.parts();
    }

    @Override public PathGeometryDto geometryOf(String pathId) {
        return handle.geometryOf(pathId);
    }

    @Override public ProjectDto projectDto() {
        return handle.projectDto();
    }

    @Override public void pushPartModifier(String partId, PartModifierDto modifier) {
        // The project is looked up inside the lambda, so the modifier goes to whatever project the
        // handle holds when the task runs. The same holds for each mutation below.
        handle.runOnBackground(() -> handle.project().pushPartModifier(partId, modifier));
    }

    @Override public void updatePartModifier(String partId, int index, PartModifierDto modifier) {
        handle.runOnBackground(() -> handle.project().updatePartModifier(partId, index, modifier));
    }

    @Override public void setOperationEntryPoint(String operationId, Vec3 point) {
        handle.runOnBackground(() -> handle.project().setOperationEntryPoint(operationId, point));
    }

    @Override public void setOperationTarget(String operationId, OperationTargetDto target) {
        handle.runOnBackground(() -> handle.project().setOperationTarget(operationId, target));
    }

    @Override public void setPathModifiers(String pathId, List<PathModifierDto> modifiers) {
        // The owning part is resolved now, on the calling thread, from the parts list as it stands
        // at the call, before any background work is queued.
        String partId = PartPathModifierController.partIdOfPath(handle.parts(), pathId);
        if (partId == null) {
            return; // no part owns the path — nothing to edit
        }
        handle.runOnBackground(() -> handle.project().setPathModifiers(partId, pathId, modifiers));
    }

    @Override public void setOperationTabs(String operationId, TabsSpecDto tabs) {
        handle.runOnBackground(() -> handle.project().setOperationTabs(operationId, tabs));
    }

    @Override public List<OperationDto> operations() {
        return handle.operations();
    }

    @Override public ToolpathGeometryDto toolpathGeometry() {
        // Not wrapped: GeneratedLayersFetcher catches a RuntimeException from here and falls back
        // to its cached toolpath geometry.
        return handle.project().toolpathGeometry();
    }

    @Override public ToolpathStatusDto toolpathStatus() {
        return handle.project().toolpathStatus();
    }

    @Override public Optional<PolygonSetDto> operationRegion(String operationId) {
        return handle.project().operationRegion(operationId);
    }

    @Override public Optional<TabPositionsDto> tabPositions(String operationId) {
        // The canvas's tabPositions maps onto the project's operationTabPositions. An empty
        // Optional means no tab positions for that operation.
        return handle.project().operationTabPositions(operationId);
    }

    @Override public Optional<SurfaceGeometryDto> surfaceGeometry(String operationId) {
        return handle.project().surfaceGeometry(operationId);
    }

}
