package ca.lanrazo.application.controller;

import ca.lanrazo.api.dto.JobDto;
import ca.lanrazo.api.dto.toolpath.ToolpathStatusDto;
import ca.lanrazo.application.service.ProjectService;
import ca.lanrazo.application.session.ProjectHandle;
import ca.lanrazo.client.ProjectListener;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts toolpath generation and keeps the UI in sync with job state on the
 * backend project. Fire-and-forget: a start call kicks off a backend job and
 * the UI then listens for {@link ProjectListener} callbacks rather than
 * blocking on a direct result.
 */
public class GenerationController {

    private static final Logger log = LoggerFactory.getLogger(GenerationController.class);

    private final ProjectService projectService;

    private final Consumer<String> status;
    private Runnable onGenerationComplete;
    private Consumer<JobDto> onJobStateChanged;
    private Consumer<ToolpathStatusDto> onToolpathStatus;

    private ProjectHandle boundHandle;
    /**
     * Volatile because listener callbacks write it and cancelGeneration reads it, possibly on
     * different threads.
     */
    private volatile String activeJobId;

    /** Listener pushed by the backend project session. */
    private final ProjectListener listener = new ProjectListener() {
        @Override
        public void onToolpathJobStarted(JobDto job) {
            // Recording the id here is what lets cancelGeneration target the job; completion,
            // failure and cancellation all clear it.
            activeJobId = job.id();
            report("Generating toolpaths…");
            notifyJobState(job);
        }

        @Override
        public void onToolpathJobProgress(JobDto job) {
            report("Generating toolpaths…");
            notifyJobState(job);
        }

        @Override
        public void onToolpathJobCompleted(JobDto job) {
            activeJobId = null;
            report("Toolpaths generated");
            notifyJobState(job);
            // Only a completed job runs the completion callback; failure and cancellation just
            // report status and state.
            if (onGenerationComplete != null) {
                onGenerationComplete.run();
            }
        }

        @Override
        public void onToolpathJobFailed(JobDto job) {
            activeJobId = null;
            report("Toolpath generation failed");
            notifyJobState(job);
        }

        @Override
        public void onToolpathJobCancelled(JobDto job) {
            activeJobId = null;
            report("Toolpath generation cancelled");
            notifyJobState(job);
        }
    };

    /**
     * @param projectService active-project source; its current handle is the
     *     project to generate toolpaths for
     * @param status callback for status updates (null is allowed)
     */
    public GenerationController(ProjectService projectService, Consumer<String> status) {
        this.projectService = projectService;
        this.status = status;
    }

    /**
     * Sets callback for when generation completes.
     *
     * @param onGenerationComplete Runnable to call after generation completes (may be null)
     */
    public void setOnGenerationComplete(Runnable onGenerationComplete) {
        this.onGenerationComplete = onGenerationComplete;
    }

    /**
     * Sets callback for job state transitions, so callers can keep status display,
     * cancel controls, and export gating in sync.
     *
     * @param onJobStateChanged Consumer receiving each transition (may be null)
     */
    public void setOnJobStateChanged(Consumer<JobDto> onJobStateChanged) {
        this.onJobStateChanged = onJobStateChanged;
    }

    /**
     * Sets a callback invoked with the project's toolpath status when the UI
     * is resynced from a handle.
     *
     * @param onToolpathStatus Consumer receiving each status snapshot (may be null)
     */
    public void setOnToolpathStatus(Consumer<ToolpathStatusDto> onToolpathStatus) {
        this.onToolpathStatus = onToolpathStatus;
    }

    /**
     * Whether a status can back an export. Only a {@code ready} or
     * {@code stale} toolpath state can.
     *
     * @param status the toolpath status, may be {@code null}
     * @return true when the status carries currently-exportable toolpaths
     */
    public static boolean hasExportableToolpath(ToolpathStatusDto status) {
        // A null status, a null state or any other state is not exportable.
        return status != null && ("ready".equals(status.state()) || "stale".equals(status.state()));
    }

    private void notifyJobState(JobDto job) {
        if (onJobStateChanged != null) {
            onJobStateChanged.accept(job);
        }
    }

    /**
     * Rebind the tab listener to the given handle and seed the UI from the
     * handle's state without blocking the FX thread: the backend
     * {@code toolpathStatus} / {@code toolpathJob} calls happen on the
     * handle's executor, and the seeding callbacks are delivered back on the FX
     * thread via {@code handle.runOnFx}.
     */
    public void resyncFrom(ProjectHandle handle) {
        if (handle == null) {
            return;
        }
        bind(handle);
        // The listener is bound first so pushes arriving during the backend
        // calls below are not missed.
        handle.runOnBackground(() -> {
            // Any read throwing skips seeding entirely rather than firing
            // onGenerationComplete with only some callbacks updated.
            ToolpathStatusDto status;
            JobDto job;
            try {
                status = handle.project().toolpathStatus();
                String lastJobId = status.lastJobId();
                // A status with no last job id seeds the UI with a null job.
                job = lastJobId == null ? null : handle.project().toolpathJob(lastJobId);
            } catch (RuntimeException ex) {
                // Fail closed: leave this tab untouched (no seeding, no
                // completion callback).
                log.debug("could not resync toolpath status for the active project", ex);
                return;
            }
            ToolpathStatusDto seededStatus = status;
            JobDto seededJob = job;
            // Seeding callbacks run on the FX thread; the final copies above exist for lambda
            // capture.
            handle.runOnFx(() -> {
                notifyJobState(seededJob);
                if (onToolpathStatus != null) {
                    onToolpathStatus.accept(seededStatus);
                }
                // Completion is replayed only for an exportable status, so resyncing to a tab that
                // already has usable toolpaths takes the same path as a finished job.
                if (hasExportableToolpath(seededStatus) && onGenerationComplete != null) {
                    onGenerationComplete.run();
                }
            });
        });
    }

    /**
     * Starts backend toolpath generation for the given project. Completion and
     * failure are reported asynchronously through project-session events, so
     * this returns as soon as the job is submitted. Must be called on the FX
     * thread: it rebinds the tab listener, reports progress to the UI, and
     * submits the job via {@code handle.runOnBackground}.
     *
     * @param handle Project handle to generate toolpaths for (may be {@code null})
     */
    public void startGeneration(ProjectHandle handle) {
        if (handle == null) {
            return;
        }
        bind(handle);
        report("Generating toolpaths…");
        // Fire-and-forget: results and failures arrive through the listener bound above, not from
        // this call.
        handle.runOnBackground(() -> handle.project().startToolpathJob());
    }

    /**
     * Starts/restarts generation for the active project handle.
     * Must be called on the FX thread.
     */
    public void recalculate() {
        // A null service or no active tab passes null, which startGeneration ignores.
        startGeneration(projectService == null ? null : projectService.currentHandle());
    }

    /** Requests cancellation of the in-flight job. No-op when none is active. */
    public void cancelGeneration() {
        if (boundHandle != null && activeJobId != null) {
            // Handle and job id are copied first, so the background task cancels this job even if
            // the binding or active id change before it runs.
            ProjectHandle handle = boundHandle;
            String jobId = activeJobId;
            handle.runOnBackground(() -> handle.project().cancelToolpathJob(jobId));
            report("Cancelling generation…");
        }
    }

    /** Moves the single tab-scoped listener from the previous tab to the new one. */
    private void bind(ProjectHandle handle) {
        // Binding the same handle again is a no-op, so one handle never gets the listener twice.
        if (boundHandle == handle) {
            return;
        }
        if (boundHandle != null) {
            // Only one handle carries the listener at a time, so events from a previously bound
            // tab stop reaching the UI.
            boundHandle.removeListener(listener);
        }
        boundHandle = handle;
        if (handle != null) {
            handle.addListener(listener);
        }
    }

    private void report(String message) {
        if (status != null) {
            status.accept(message);
        }
    }
}
