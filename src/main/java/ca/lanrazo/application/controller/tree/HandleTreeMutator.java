package ca.lanrazo.application.controller.tree;

import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.application.session.ProjectHandle;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The real {@link TreeMutator}: reads from the current session's {@link ProjectHandle} and
 * routes each mutation through {@code ProjectHandle#runOnBackground}. Owns no data of its own;
 * it is stateless apart from the current-handle supplier, so it never needs rebinding when the
 * active session changes. Every method is a no-op when no project is open.
 */
public final class HandleTreeMutator implements TreeMutator {

    /**
     * Queried on every call, so reads and mutations both follow the current session without
     * rebinding.
     */
    private final Supplier<ProjectHandle> currentHandle;

    public HandleTreeMutator(Supplier<ProjectHandle> currentHandle) {
        this.currentHandle = Objects.requireNonNull(currentHandle, "currentHandle");
    }

    @Override public List<OperationDto> operations() {
        ProjectHandle handle = currentHandle.get();
        // With no project open, reads give an immutable empty list rather than null, so callers
        // can iterate without a check.
        return handle == null ? List.of() : handle.operations();
    }

    @Override public void deleteOperation(String operationId) {
        apply(handle -> handle.project().deleteOperation(operationId));
    }

    @Override public void setOperationEnabled(String operationId, boolean enabled) {
        apply(handle -> handle.project().setOperationEnabled(operationId, enabled));
    }

    @Override public void reorderOperations(List<String> operationIds) {
        apply(handle -> handle.project().reorderOperations(operationIds));
    }

    @Override public void reorderOperationsInGroup(String groupId, List<String> operationIds) {
        apply(handle -> handle.project().reorderOperationsInGroup(groupId, operationIds));
    }

    @Override public void moveOperationToGroup(String operationId, String targetGroupId) {
        apply(handle -> handle.project().moveOperationToGroup(operationId, targetGroupId));
    }

    @Override public void createGroup(String name) {
        apply(handle -> handle.project().createGroup(name));
    }

    @Override public void deleteGroup(String groupId) {
        apply(handle -> handle.project().deleteGroup(groupId));
    }

    @Override public void renameGroup(String groupId, String name) {
        apply(handle -> handle.project().renameGroup(groupId, name));
    }

    @Override public void deletePart(String partId) {
        apply(handle -> handle.project().deletePart(partId));
    }

    @Override public void renamePath(String partId, String pathId, String name) {
        apply(handle -> handle.project().renamePath(partId, pathId, name));
    }

    /** Runs {@code mutation} through the handle's background runner if a project is open; silently no-op otherwise. */
    private void apply(Consumer<ProjectHandle> mutation) {
        // The handle is read once and captured, so the background mutation targets the project
        // that was current at call time.
        ProjectHandle handle = currentHandle.get();
        if (handle == null) {
            return;
        }
        // Only mutations go through the background runner. operations() reads the handle directly
        // on the calling thread.
        handle.runOnBackground(() -> mutation.accept(handle));
    }
}
