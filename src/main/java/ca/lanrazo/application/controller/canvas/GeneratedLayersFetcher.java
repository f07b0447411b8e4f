package ca.lanrazo.application.controller.canvas;

import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.geometry.PolygonSetDto;
import ca.lanrazo.api.dto.geometry.SurfaceGeometryDto;
import ca.lanrazo.api.dto.geometry.TabPositionsDto;
import ca.lanrazo.api.dto.geometry.TabsSpecDto;
import ca.lanrazo.api.dto.toolpath.ToolpathGeometryDto;
import ca.lanrazo.api.dto.toolpath.ToolpathStatusDto;
import ca.lanrazo.application.view.canvas.CanvasModel;
import ca.lanrazo.application.view.canvas.TabMarkers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Rebuilds the generated layers on a canvas refresh — the toolpath geometry, the operation regions
 *  (refetched and re-dumped only when the project, its revision, the toolpath status or the enabled set
 *  changes), the tab
 *  marks (empty when tabs are off, so stale marks never linger), and the operation surfaces. JavaFX-free. */
public final class GeneratedLayersFetcher {

    /** Everything the generated layers carry into one canvas push. */
    public record GeneratedLayers(ToolpathGeometryDto geometry,
                                  Map<String, PolygonSetDto> regions,
                                  Map<String, TabMarkers> tabs,
                                  Map<String, SurfaceGeometryDto> surfaces) {}

    private final RegionDebugDump debug;
    // Region cache: regions are refetched only when the project, its revision, the toolpath status (its
    // state and last job) or the enabled set changes.
    private String lastRegionProjectId;
    private ToolpathStatusDto lastRegionStatus;
    // The toolpath status last read by resolveToolpath; kept while the status cannot be read.
    private ToolpathStatusDto toolpathStatus;
    /**
     * Matches the revision used for a null project; see compute.
     */
    private long lastRegionRevision = Long.MIN_VALUE;
    private Set<String> lastRegionEnabledIds = Set.of();
    /**
     * Handed out as-is on every cache hit, so callers share this one map until the key changes.
     */
    private Map<String, PolygonSetDto> cachedRegions = new HashMap<>();
    // Last fetched toolpath geometry, reused while the toolpath status cannot be read.
    private ToolpathGeometryDto lastToolpath;

    public GeneratedLayersFetcher(RegionDebugDump debug) {
        this.debug = debug;
    }

    /**
     * Toolpath, enablement, regions, tabs, then surfaces; the enabled set is computed once and
     * shared by regions and tabs, so both layers agree on which ops count as enabled.
     */
    public GeneratedLayers compute(CanvasModel model, List<OperationDto> operations, ProjectDto project) {
        String projectId = project == null ? null : project.id();
        // A null project maps to the same Long.MIN_VALUE as the initial cache key, so a null
        // project with no enabled ops hits the empty initial cache.
        long revision = project == null ? Long.MIN_VALUE : project.revision();
        ToolpathGeometryDto geometry = resolveToolpath(model);
        Set<String> effectivelyEnabled = OperationEnablement.effectivelyEnabledIds(operations);
        Map<String, PolygonSetDto> regions = regionsFor(model, operations, effectivelyEnabled, projectId, revision);
        Map<String, TabMarkers> tabs = tabsFor(model, operations, effectivelyEnabled);
        Map<String, SurfaceGeometryDto> surfaces = surfacesFor(model, operations);
        return new GeneratedLayers(geometry, regions, tabs, surfaces);
    }

    // ---------- generated surfaces ----------

    /** Each surface-attached op's surface geometry. Ops without one (or whose fetch fails) are simply
     *  absent from the map. */
    private static Map<String, SurfaceGeometryDto> surfacesFor(CanvasModel model,
                                                               List<OperationDto> operations) {
        // Unlike regions and tabs, enablement and group type are not consulted here: every
        // surface-attached op is tried.
        Map<String, SurfaceGeometryDto> surfaces = new HashMap<>();
        for (OperationDto op : operations) {
            if (!op.surfaceAttached()) {
                continue;
            }
            trySurface(model, op.id()).ifPresent(s -> surfaces.put(op.id(), s));
        }
        return surfaces;
    }

    // ---------- generated regions ----------

    private Map<String, PolygonSetDto> regionsFor(CanvasModel model, List<OperationDto> operations,
                                                  Set<String> effectivelyEnabled, String projectId, long revision) {
        // The key is project id, revision, toolpath status and enabled set, so a completed job
        // refetches its regions without a new revision. Tabs, surfaces and the toolpath are
        // refetched on every call.
        if (revision == lastRegionRevision && Objects.equals(projectId, lastRegionProjectId)
                && Objects.equals(toolpathStatus, lastRegionStatus)
                && effectivelyEnabled.equals(lastRegionEnabledIds)) {
            return cachedRegions;
        }
        Map<String, PolygonSetDto> regions = new HashMap<>();
        for (OperationDto op : operations) {
            // Groups are skipped: only their children's regions are drawn.
            if (effectivelyEnabled.contains(op.id()) && !"group".equals(op.type())) {
                tryRegion(model, op.id()).ifPresent(region -> {
                    regions.put(op.id(), region);
                    debug.dump(op, region);
                });
            }
        }
        // The cache is stored even when some fetches failed, so a failed region stays absent until
        // the key changes.
        cachedRegions = regions;
        lastRegionRevision = revision;
        lastRegionProjectId = projectId;
        lastRegionStatus = toolpathStatus;
        // Copied so the stored key cannot change with the caller's set; Set.copyOf throws on a
        // null id.
        lastRegionEnabledIds = Set.copyOf(effectivelyEnabled);
        return regions;
    }

    // ---------- generated tab marks ----------

    private static Map<String, TabMarkers> tabsFor(CanvasModel model, List<OperationDto> operations,
                                                   Set<String> effectivelyEnabled) {
        Map<String, TabMarkers> tabs = new HashMap<>();
        for (OperationDto op : operations) {
            // Disabled ops and groups get no tab marks.
            if (!effectivelyEnabled.contains(op.id()) || "group".equals(op.type())) {
                continue;
            }
            TabsSpecDto spec = op.tabs();
            if (spec == null || "off".equals(spec.mode())) {
                continue; // tabs off → nothing to mark (and just-turned-off marks must not linger)
            }
            tryTabs(model, op.id()).ifPresent(positions -> tabs.put(op.id(), new TabMarkers(positions)));
        }
        return tabs;
    }

    // ---------- shared helpers ----------

    // Read the toolpath's state first and fetch the geometry only when it is "ready"; any other state
    // clears the cached geometry. When the state cannot be read, the cached geometry is reused, fetching
    // it once if nothing is cached yet.
    private ToolpathGeometryDto resolveToolpath(CanvasModel model) {
        String state;
        try {
            toolpathStatus = model.toolpathStatus();
            state = toolpathStatus == null ? null : toolpathStatus.state();
        } catch (RuntimeException statusUnavailable) {
            // Fetches only when nothing is cached, so a failed fetch is retried on the next
            // refresh while the status stays unreadable.
            if (lastToolpath == null) {
                lastToolpath = fetchGeometryOrNull(model);
            }
            return lastToolpath;
        }
        if (!"ready".equals(state)) {
            // Cleared so a later unreadable status cannot bring back geometry from before the
            // non-ready state.
            lastToolpath = null;
            return null;
        }
        // Refetched on every ready refresh; a failed fetch caches null.
        lastToolpath = fetchGeometryOrNull(model);
        return lastToolpath;
    }

    /** The toolpath geometry, or null when fetching it fails. */
    private static ToolpathGeometryDto fetchGeometryOrNull(CanvasModel model) {
        try {
            return model.toolpathGeometry();
        } catch (RuntimeException noToolpath) {
            return null;
        }
    }

    /** A failing fetch simply yields no region. */
    private static Optional<PolygonSetDto> tryRegion(CanvasModel model, String operationId) {
        try {
            return model.operationRegion(operationId);
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    /**
     * A failing fetch simply yields no tab marks.
     */
    private static Optional<TabPositionsDto> tryTabs(CanvasModel model, String operationId) {
        try {
            return model.tabPositions(operationId);
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    /** A failing fetch simply yields no surface. */
    private static Optional<SurfaceGeometryDto> trySurface(CanvasModel model, String operationId) {
        try {
            return model.surfaceGeometry(operationId);
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }
}
