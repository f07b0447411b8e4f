package ca.lanrazo.application.controller;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.library.MachineDto;
import ca.lanrazo.api.dto.library.MaterialDto;
import ca.lanrazo.api.dto.library.OptimizationConfigDto;
import ca.lanrazo.application.service.ProjectService;
import ca.lanrazo.application.session.ProjectHandle;
import ca.lanrazo.client.Library;

import java.util.List;
import java.util.Objects;

/**
 * Headless controller for the project setup form (stock, machine, material and
 * project defaults). It owns no widgets; it writes to the project open in the
 * {@link ProjectService} and reads the libraries via {@link #machines()} /
 * {@link #materials()}.
 */
public class ProjectSetupController {

    private final ProjectService projectService;
    private final Library library;

    public ProjectSetupController(ProjectService projectService, Library library) {
        // A project service is mandatory. The library may be null, which makes the library lists
        // empty.
        this.projectService = Objects.requireNonNull(projectService, "projectService");
        this.library = library;
    }

    /** Whether a project is open on this session. */
    public boolean hasOpenProject() {
        return projectService.currentHandle() != null;
    }

    /** The session's current project snapshot. */
    public ProjectDto current() {
        // Throws IllegalStateException when no project is open. Check hasOpenProject first.
        return requireHandle().project().project();
    }

    // ── libraries ──

    /** The machine library; empty when no library is available. */
    public List<MachineDto> machines() {
        // Reads the library state on every call rather than caching it.
        return library == null ? List.of() : library.state().machines();
    }

    /** The material library; empty when no library is available. */
    public List<MaterialDto> materials() {
        return library == null ? List.of() : library.state().materials();
    }

    // ── project mutations ── via the open project handle

    public void setStock(double width, double height, double thickness) {
        // The stock vector is (x = width, y = height, z = thickness). Values are passed on
        // unchecked.
        requireHandle().project().setStock(new Vec3(width, height, thickness));
    }

    /**
     * The value is in millimetres and is passed on unchecked. The same applies to setSafeZ.
     */
    public void setClearance(double clearanceMm) {
        requireHandle().project().setClearance(clearanceMm);
    }

    public void setSafeZ(double safeZMm) {
        requireHandle().project().setSafeZ(safeZMm);
    }

    public void setMachine(String machineId) {
        requireHandle().project().setMachine(machineId);
    }

    public void setMaterial(String materialId) {
        requireHandle().project().setMaterial(materialId);
    }

    public void setName(String name) {
        requireHandle().project().rename(name);
    }

    /** Validates {@code rawName} as a project name via the project service. */
    public String validateName(String rawName) {
        // Unlike the setters, this does not need an open project.
        return projectService.validateProjectName(rawName);
    }

    public void setStockColor(String color) {
        requireHandle().project().setStockColor(color);
    }

    public void setNotes(String notes) {
        requireHandle().project().setNotes(notes);
    }

    /** Sets the project-level entry strategy. */
    public void setEntryStrategy(EntryStrategyDto strategy) {
        requireHandle().project().setProjectEntryStrategy(strategy);
    }

    public void setExecutionStrategy(String executionStrategyId) {
        requireHandle().project().setExecutionStrategy(executionStrategyId);
    }

    public void setOptimization(OptimizationConfigDto config) {
        requireHandle().project().setOptimization(config);
    }

    public void setAutoGenerateToolpaths(boolean autoGenerate) {
        requireHandle().project().setAutoGenerateToolpaths(autoGenerate);
    }

    public void setGenerationDebounceMs(long generationDebounceMs) {
        // Passed through as given. Zero and negative values are not screened here.
        requireHandle().project().setGenerationDebounceMs(generationDebounceMs);
    }

    /**
     * Every mutation goes through here, so each one throws IllegalStateException rather than doing
     * nothing when no project is open.
     */
    private ProjectHandle requireHandle() {
        ProjectHandle handle = projectService.currentHandle();
        if (handle == null) {
            throw new IllegalStateException("no project is open");
        }
        return handle;
    }
}
