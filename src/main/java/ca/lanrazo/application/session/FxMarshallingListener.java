/*
 * Wraps a ProjectListener so each of its nineteen callbacks is submitted as a task to the supplied
 * executor instead of running on the calling thread. Every method captures its argument in a
 * lambda and returns immediately; the delegate runs later on whatever thread the executor uses.
 * Callbacks therefore reach the delegate in the order the executor runs its submitted tasks.
 */
package ca.lanrazo.application.session;

import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.JobDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.client.ProjectListener;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * {@link ProjectListener} decorator that hands every callback off to a
 * captured FX (application-thread) executor before invoking the delegate,
 * so background-thread callbacks land on the UI thread once, at the edge,
 * rather than at every presenter call site.
 */
public final class FxMarshallingListener implements ProjectListener {

    /**
     * Whatever executor is passed decides the delegate's thread; the class assumes nothing beyond
     * Executor.execute.
     */
    private final Executor fx;
    private final ProjectListener delegate;

    public FxMarshallingListener(Executor fx, ProjectListener delegate) {
        // Checking here raises a NullPointerException naming the argument at construction, rather
        // than on a background thread at the first callback.
        this.fx = Objects.requireNonNull(fx, "fx");
        this.delegate = Objects.requireNonNull(delegate, "delegate");
    }

    /**
     * The lambda captures the argument reference, so the delegate receives the same instance the
     * caller passed, only later; an exception from the delegate is raised on the executor's thread
     * and never reaches the caller.
     */
    @Override public void onStateChanged(ProjectStateDto state)             { fx.execute(() -> delegate.onStateChanged(state)); }
    @Override public void onSetupChanged(ProjectDto project)                { fx.execute(() -> delegate.onSetupChanged(project)); }
    @Override public void onPersistenceChanged(ProjectDto project)          { fx.execute(() -> delegate.onPersistenceChanged(project)); }
    @Override public void onClientsChanged(ProjectDto project)              { fx.execute(() -> delegate.onClientsChanged(project)); }
    @Override public void onPartImported(ProjectStateDto.PartStateDto part) { fx.execute(() -> delegate.onPartImported(part)); }
    @Override public void onPartChanged(ProjectStateDto.PartStateDto part)  { fx.execute(() -> delegate.onPartChanged(part)); }
    @Override public void onPartDeleted(String partId)                      { fx.execute(() -> delegate.onPartDeleted(partId)); }
    @Override public void onOperationCreated(OperationDto op)               { fx.execute(() -> delegate.onOperationCreated(op)); }
    @Override public void onOperationChanged(OperationDto op)               { fx.execute(() -> delegate.onOperationChanged(op)); }
    @Override public void onOperationDeleted(String operationId)            { fx.execute(() -> delegate.onOperationDeleted(operationId)); }
    /**
     * The list is captured by reference too, so the delegate sees its contents as they are when
     * the task runs.
     */
    @Override public void onOperationsReordered(List<OperationDto> ops)     { fx.execute(() -> delegate.onOperationsReordered(ops)); }
    @Override public void onGroupCreated(GroupDto group)                    { fx.execute(() -> delegate.onGroupCreated(group)); }
    @Override public void onGroupChanged(GroupDto group)                    { fx.execute(() -> delegate.onGroupChanged(group)); }
    @Override public void onGroupDeleted(String groupId)                    { fx.execute(() -> delegate.onGroupDeleted(groupId)); }
    @Override public void onToolpathJobStarted(JobDto job)                  { fx.execute(() -> delegate.onToolpathJobStarted(job)); }
    /**
     * Each progress report becomes its own task; none are merged or dropped, so a burst of updates
     * queues one delegate call per report.
     */
    @Override public void onToolpathJobProgress(JobDto job)                 { fx.execute(() -> delegate.onToolpathJobProgress(job)); }
    @Override public void onToolpathJobCompleted(JobDto job)                { fx.execute(() -> delegate.onToolpathJobCompleted(job)); }
    @Override public void onToolpathJobCancelled(JobDto job)                { fx.execute(() -> delegate.onToolpathJobCancelled(job)); }
    @Override public void onToolpathJobFailed(JobDto job)                   { fx.execute(() -> delegate.onToolpathJobFailed(job)); }
}
