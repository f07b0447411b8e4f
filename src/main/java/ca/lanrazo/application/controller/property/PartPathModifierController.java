package ca.lanrazo.application.controller.property;

import ca.lanrazo.api.dto.PartModifierDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathModifierDto;
import ca.lanrazo.application.session.ProjectHandle;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Owns the host-side mutations of a part's modifier stack and its per-path modifiers.
 * Each method dispatches the matching mutation through the current project's background
 * runner and then fires {@link #onApplied}.
 *
 * <p>A no-op when no project is open.
 */
public final class PartPathModifierController {

    /**
     * Resolved on every edit, so the controller follows whichever project is open.
     */
    private final Supplier<ProjectHandle> currentHandle;
    /** Fired after a modifier edit is dispatched. */
    private Runnable onApplied;

    public PartPathModifierController(Supplier<ProjectHandle> currentHandle) {
        this.currentHandle = Objects.requireNonNull(currentHandle, "currentHandle");
    }

    /** Hook fired right after an edit is handed to the background runner. */
    public void setOnApplied(Runnable onApplied) {
        this.onApplied = onApplied;
    }

    /** Append a modifier layer to a part's stack. */
    public void pushPartModifier(String partId, PartModifierDto modifier) {
        apply(h -> h.project().pushPartModifier(partId, modifier));
    }

    /** Replace the modifier at {@code index} in a part's stack. */
    public void updatePartModifier(String partId, int index, PartModifierDto modifier) {
        apply(h -> h.project().updatePartModifier(partId, index, modifier));
    }

    /** Remove the modifier at {@code index} from a part's stack. */
    public void removePartModifier(String partId, int index) {
        apply(h -> h.project().removePartModifier(partId, index));
    }

    /** Replace a path's modifiers. */
    public void setPathModifiers(String pathId, List<PathModifierDto> modifiers) {
        // Per-path modifiers are addressed through their owning part, so the part id is looked up
        // before dispatch.
        applyToPath(pathId, (h, partId) ->
                h.project().setPathModifiers(partId, pathId, modifiers));
    }

    /**
     * Find the owning part id for a path among the given parts, or {@code null} if no part
     * claims it.
     */
    public static String partIdOfPath(List<ProjectStateDto.PartStateDto> parts, String pathId) {
        // Parts are scanned in list order and the first match wins. A null pathId never matches,
        // because equals is called on each path's id.
        for (ProjectStateDto.PartStateDto state : parts) {
            for (PathDto p : state.paths()) {
                if (p.id().equals(pathId)) {
                    return state.part().id();
                }
            }
        }
        return null;
    }

    /** Dispatch a part-keyed mutation, then notify. No-op without an open project. */
    private void apply(Consumer<ProjectHandle> mutation) {
        ProjectHandle h = currentHandle.get();
        if (h == null) {
            return;
        }
        dispatch(h, () -> mutation.accept(h));
    }

    /** Dispatch a path-keyed mutation, resolving the owning part first. No-op without an open project or owner. */
    private void applyToPath(String pathId, PathMutation mutation) {
        ProjectHandle h = currentHandle.get();
        if (h == null) {
            return;
        }
        // Ownership is resolved on the calling thread, against the parts the handle reports at
        // this moment.
        String partId = partIdOfPath(h.parts(), pathId);
        // A path no part claims drops the edit, and onApplied is not fired.
        if (partId == null) {
            return;
        }
        dispatch(h, () -> mutation.run(h, partId));
    }

    private void dispatch(ProjectHandle h, Runnable mutation) {
        // onApplied runs once runOnBackground returns. This class does not wait for the mutation
        // itself.
        h.runOnBackground(mutation);
        // With no hook set, no notification is sent.
        if (onApplied != null) {
            onApplied.run();
        }
    }

    @FunctionalInterface
    private interface PathMutation {
        void run(ProjectHandle h, String partId);
    }
}
