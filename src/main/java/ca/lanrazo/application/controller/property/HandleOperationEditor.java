package ca.lanrazo.application.controller.property;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.api.dto.geometry.PathSelectorDto;
import ca.lanrazo.api.dto.geometry.TabsSpecDto;
import ca.lanrazo.application.session.ProjectHandle;

import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The real {@link OperationEditor}: every edit is a typed mutation on the current
 * {@link ProjectHandle} dispatched through its background runner. Owns no data; it is
 * stateless apart from the current-handle supplier, so swapping the active project needs
 * no rebinding. A no-op when no project is open.
 */
public final class HandleOperationEditor implements OperationEditor {

    /**
     * Read on every edit rather than cached, so each mutation targets whichever project is current
     * when it is called.
     */
    private final Supplier<ProjectHandle> currentHandle;

    public HandleOperationEditor(Supplier<ProjectHandle> currentHandle) {
        this.currentHandle = Objects.requireNonNull(currentHandle, "currentHandle");
    }

    @Override public void updateProperties(String operationId, Map<String, Object> properties) {
        apply(handle -> handle.project().setOperationProperties(operationId, properties));
    }

    @Override public void setTabs(String operationId, TabsSpecDto tabs) {
        apply(handle -> handle.project().setOperationTabs(operationId, tabs));
    }

    @Override public void setEntryStrategy(String operationId, EntryStrategyDto strategy) {
        apply(handle -> handle.project().setOperationEntryStrategy(operationId, strategy));
    }

    @Override public void rename(String operationId, String name) {
        apply(handle -> handle.project().renameOperation(operationId, name));
    }

    @Override public void setEnabled(String operationId, boolean enabled) {
        apply(handle -> handle.project().setOperationEnabled(operationId, enabled));
    }

    @Override public void setSelector(String operationId, PathSelectorDto selector) {
        apply(handle -> handle.project().setOperationSelector(operationId, selector));
    }

    @Override public void setToolPreset(String operationId, String presetId) {
        apply(handle -> handle.project().setOperationToolPreset(operationId, presetId));
    }

    /**
     * Shared gate for every edit. It resolves the handle once, silently drops the edit when no
     * project is open, and otherwise hands the mutation to that handle's background runner.
     */
    private void apply(Consumer<ProjectHandle> mutation) {
        ProjectHandle handle = currentHandle.get();
        if (handle == null) {
            return;
        }
        // The lambda captures this handle, so the mutation applies to the project that was current
        // when the edit was made, even if the supplier later returns another.
        handle.runOnBackground(() -> mutation.accept(handle));
    }
}
