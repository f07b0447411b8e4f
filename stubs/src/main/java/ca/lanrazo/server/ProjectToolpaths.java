// Stand-in for the LanraZo API server: a project's toolpaths and export, written from the application's callers.
package ca.lanrazo.server;

import ca.lanrazo.api.dto.JobDto;
import ca.lanrazo.api.dto.ValidationReportDto;
import ca.lanrazo.api.dto.geometry.PolygonSetDto;
import ca.lanrazo.api.dto.geometry.TabPositionsDto;
import ca.lanrazo.api.dto.toolpath.GcodeExportRequest;
import ca.lanrazo.api.dto.toolpath.SvgExportRequest;
import ca.lanrazo.api.dto.toolpath.ToolpathGeometryDto;
import ca.lanrazo.api.dto.toolpath.ToolpathStatsDto;
import ca.lanrazo.api.dto.toolpath.ToolpathStatusDto;
import ca.lanrazo.api.dto.toolpath.VoxelGridDto;
import ca.lanrazo.client.Project;
import ca.lanrazo.client.error.LanraZoException;

import java.util.List;
import java.util.Optional;

/**
 * The toolpath and export facets of a {@link ProjectModel}, and the per-operation results (region, tab positions)
 * its operations facet reads. Toolpath generation is not wired in yet: every call but {@link #status()} fails.
 */
final class ProjectToolpaths implements Project.Toolpaths, Project.Export {

    private final ProjectModel model;

    ProjectToolpaths(ProjectModel model) {
        this.model = model;
    }

    // ---- per-operation results (Operations.region / tabPositions) ----

    Optional<PolygonSetDto> region(String operationId) {
        return Optional.empty();
    }

    Optional<TabPositionsDto> tabPositions(String operationId) {
        return Optional.empty();
    }

    // ---- Toolpaths ----

    @Override
    public ValidationReportDto validate() {
        throw notAvailable();
    }

    @Override
    public JobDto startJob() {
        throw notAvailable();
    }

    @Override
    public List<JobDto> jobs() {
        throw notAvailable();
    }

    @Override
    public JobDto job(String jobId) {
        throw notAvailable();
    }

    @Override
    public void cancelJob(String jobId) {
        throw notAvailable();
    }

    @Override
    public ToolpathStatusDto status() {
        model.checkOpen();
        return new ToolpathStatusDto("stale", null);
    }

    @Override
    public ToolpathStatsDto stats() {
        throw notAvailable();
    }

    @Override
    public ToolpathGeometryDto geometry() {
        throw notAvailable();
    }

    @Override
    public VoxelGridDto voxels(Double resolutionMm, String bbox) {
        throw notAvailable();
    }

    @Override
    public PolygonSetDto overcutRegions() {
        throw notAvailable();
    }

    // ---- Export ----

    @Override
    public String gcode() {
        return gcode(null);
    }

    @Override
    public String gcode(GcodeExportRequest request) {
        model.checkOpen();
        throw new LanraZoException("Export is not available yet");
    }

    @Override
    public String svg() {
        return svg(null);
    }

    @Override
    public String svg(SvgExportRequest request) {
        model.checkOpen();
        throw new LanraZoException("Export is not available yet");
    }

    private LanraZoException notAvailable() {
        model.checkOpen();
        return new LanraZoException("Toolpath generation is not available yet");
    }
}
