// Stand-in for the LanraZo API server: a project's toolpaths and export, written from the application's callers.
package ca.lanrazo.server;

import ca.lanrazo.api.dto.JobDto;
import ca.lanrazo.api.dto.ProjectStateDto;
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
import ca.lanrazo.client.ProjectListener;
import ca.lanrazo.client.error.LanraZoException;
import ca.lanrazo.client.error.NoToolpathException;
import ca.lanrazo.server.toolpath.ToolpathEngine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The toolpath and export facets of a {@link ProjectModel}, and the per-operation results (region, tab positions)
 * its operations facet reads. A job generates on its own thread from the state at its start and fires the job
 * events; the last completed job's result backs geometry, stats, voxels and the G-code export, and the SVG export
 * draws it over the current parts. With auto-generate on, an edit starts a job after the project's debounce.
 */
final class ProjectToolpaths implements Project.Toolpaths, Project.Export {

    private static final Logger log = LoggerFactory.getLogger(ProjectToolpaths.class);
    private static final ScheduledExecutorService DEBOUNCE = Executors.newSingleThreadScheduledExecutor(r ->
            Thread.ofPlatform().daemon().name("lanrazo-toolpath-debounce").unstarted(r));

    /** A completed generation and the input it was made from. */
    private record Generated(ToolpathEngine.Input input, ToolpathEngine.Result result) {
        long revision() {
            return input.state().project().revision();
        }
    }

    private final ProjectModel model;
    private final Object lock = new Object();
    private final Map<String, JobDto> jobs = new LinkedHashMap<>();
    private final Map<String, AtomicBoolean> cancelFlags = new LinkedHashMap<>();
    private volatile Generated last;
    private String lastJobId;
    private long seenRevision = -1;
    private ScheduledFuture<?> pending;

    ProjectToolpaths(ProjectModel model) {
        this.model = model;
        model.addListener(new ProjectListener() {
            @Override
            public void onStateChanged(ProjectStateDto state) {
                edited(state);
            }
        });
    }

    /** After an edit (a new revision), schedules a job when the project regenerates automatically. */
    private void edited(ProjectStateDto state) {
        synchronized (lock) {
            long revision = state.project().revision();
            if (revision == seenRevision) {
                return;
            }
            seenRevision = revision;
            if (pending != null) {
                pending.cancel(false);
                pending = null;
            }
            if (state.project().autoGenerateToolpaths()) {
                pending = DEBOUNCE.schedule(this::autoStart, Math.max(0, state.project().generationDebounceMs()),
                        TimeUnit.MILLISECONDS);
            }
        }
    }

    private void autoStart() {
        try {
            startJob();
        } catch (LanraZoException e) {
            log.debug("automatic toolpath generation did not start", e);
        }
    }

    // ---- per-operation results (Operations.region / tabPositions) ----

    Optional<PolygonSetDto> region(String operationId) {
        Generated g = last;
        return g == null ? Optional.empty() : Optional.ofNullable(g.result().regions().get(operationId));
    }

    Optional<TabPositionsDto> tabPositions(String operationId) {
        Generated g = last;
        return g == null ? Optional.empty() : Optional.ofNullable(g.result().tabs().get(operationId));
    }

    // ---- Toolpaths ----

    @Override
    public ValidationReportDto validate() {
        model.checkOpen();
        return ToolpathEngine.validate(model.toolpathInput());
    }

    /** Starts a job on its own thread (a job still running is cancelled) and returns it as started. */
    @Override
    public JobDto startJob() {
        model.checkOpen();
        ToolpathEngine.Input input = model.toolpathInput();
        String id = UUID.randomUUID().toString();
        AtomicBoolean cancel = new AtomicBoolean();
        JobDto job = new JobDto(id, "running", new JobDto.ProgressDto(0, null), null);
        synchronized (lock) {
            cancelFlags.values().forEach(f -> f.set(true));
            cancelFlags.put(id, cancel);
            jobs.put(id, job);
            lastJobId = id;
        }
        model.fire(l -> l.onToolpathJobStarted(job));
        Thread.ofPlatform().daemon().name("lanrazo-toolpaths-" + id.substring(0, 8)).start(() -> run(id, input, cancel));
        return job;
    }

    private void run(String id, ToolpathEngine.Input input, AtomicBoolean cancel) {
        JobDto end;
        try {
            ToolpathEngine.Result result = ToolpathEngine.generate(input, () -> cancel.get() || model.isClosed(),
                    (percent, name) -> {
                        JobDto progress = new JobDto(id, "running", new JobDto.ProgressDto(percent, name), null);
                        update(progress);
                        model.fire(l -> l.onToolpathJobProgress(progress));
                    });
            synchronized (lock) {
                if (cancel.get()) {
                    throw new LanraZoException("Cancelled");
                }
                last = new Generated(input, result);
            }
            end = new JobDto(id, "complete", new JobDto.ProgressDto(100, null), null);
        } catch (RuntimeException e) {
            if (cancel.get()) {
                end = new JobDto(id, "cancelled", null, null);
            } else {
                log.warn("toolpath job {} failed", id, e);
                end = new JobDto(id, "failed", null, new JobDto.ErrorDto(e.getMessage() == null ? e.toString() : e.getMessage()));
            }
        }
        JobDto done = end;
        update(done);
        synchronized (lock) {
            cancelFlags.remove(id);
        }
        switch (done.state()) {
            case "complete" -> model.fire(l -> l.onToolpathJobCompleted(done));
            case "cancelled" -> model.fire(l -> l.onToolpathJobCancelled(done));
            default -> model.fire(l -> l.onToolpathJobFailed(done));
        }
    }

    private void update(JobDto job) {
        synchronized (lock) {
            jobs.put(job.id(), job);
        }
    }

    @Override
    public List<JobDto> jobs() {
        model.checkOpen();
        synchronized (lock) {
            return new ArrayList<>(jobs.values());
        }
    }

    @Override
    public JobDto job(String jobId) {
        model.checkOpen();
        synchronized (lock) {
            JobDto job = jobs.get(jobId);
            if (job == null) {
                throw new LanraZoException("No toolpath job " + jobId);
            }
            return job;
        }
    }

    /** Asks a running job to stop; it fires its cancelled event when it does. A finished job is left as it is. */
    @Override
    public void cancelJob(String jobId) {
        model.checkOpen();
        synchronized (lock) {
            if (!jobs.containsKey(jobId)) {
                throw new LanraZoException("No toolpath job " + jobId);
            }
            AtomicBoolean flag = cancelFlags.get(jobId);
            if (flag != null) {
                flag.set(true);
            }
        }
    }

    /** "idle" before any completed job, "ready" while the project is at the revision it was generated from, else "stale". */
    @Override
    public ToolpathStatusDto status() {
        model.checkOpen();
        Generated g = last;
        String id;
        synchronized (lock) {
            id = lastJobId;
        }
        if (g == null) {
            return new ToolpathStatusDto("idle", id);
        }
        return new ToolpathStatusDto(g.revision() == model.revision() ? "ready" : "stale", id);
    }

    @Override
    public ToolpathStatsDto stats() {
        return generated().result().stats();
    }

    @Override
    public ToolpathGeometryDto geometry() {
        return new ToolpathGeometryDto(generated().result().moves());
    }

    @Override
    public VoxelGridDto voxels(Double resolutionMm, String bbox) {
        Generated g = generated();
        return ToolpathEngine.voxels(g.input(), g.result(), resolutionMm, bbox);
    }

    @Override
    public PolygonSetDto overcutRegions() {
        return generated().result().overcut();
    }

    private Generated generated() {
        model.checkOpen();
        Generated g = last;
        if (g == null) {
            throw new NoToolpathException("No toolpaths generated");
        }
        return g;
    }

    // ---- Export ----

    @Override
    public String gcode() {
        return gcode(null);
    }

    @Override
    public String gcode(GcodeExportRequest request) {
        Generated g = generated();
        return ToolpathEngine.gcode(g.input(), g.result(), request);
    }

    @Override
    public String svg() {
        return svg(null);
    }

    @Override
    public String svg(SvgExportRequest request) {
        model.checkOpen();
        Generated g = last;
        return ToolpathEngine.svg(model.toolpathInput(), g == null ? null : g.result(), request);
    }
}
