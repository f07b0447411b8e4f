package ca.lanrazo.application.service;

import ca.lanrazo.application.controller.SelectionManager;
import ca.lanrazo.application.session.ProjectHandle;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One open project tab: the project's {@link ProjectHandle}, the file it lives in (if any), its
 * own persistent {@link SelectionManager}, and the name and dirty state the tab title shows.
 * Created and closed by {@link ProjectTabManager}. Equality is identity.
 */
public final class ProjectContext {

    private static final Logger log = LoggerFactory.getLogger(ProjectContext.class);

    /** Shown for a project that has no name yet. */
    static final String UNTITLED = "Untitled";

    private final ProjectHandle handle;
    private final SelectionManager selectionManager = new SelectionManager();
    private final ReadOnlyStringWrapper displayName = new ReadOnlyStringWrapper(this, "displayName");
    /** {@code null} until the project has a location (opened from, or saved to, a file). */
    private volatile Path filePath;

    ProjectContext(ProjectHandle handle, Path filePath) {
        this.handle = Objects.requireNonNull(handle, "handle");
        this.filePath = filePath;
        // Part <-> path selection mapping reads the tab's reconciled parts.
        selectionManager.setPartsSupplier(handle::parts);
        displayName.bind(Bindings.createStringBinding(
                () -> nameOrUntitled(handle.title()), handle.titleProperty()));
    }

    public ProjectHandle getHandle() {
        return handle;
    }

    /** The project file, or {@code null} for a project never saved. */
    public Path getFilePath() {
        return filePath;
    }

    /** Records where the project now lives, e.g. after Save As. */
    void setFilePath(Path filePath) {
        this.filePath = filePath;
    }

    /** {@code true} when the project has a location, so Save can write in place. */
    public boolean isSaved() {
        return filePath != null;
    }

    /**
     * Whether the project has unsaved changes, read from the client's latest snapshot (the
     * handle's {@link #getDirty() mirror} follows a save only after its next FX batch).
     */
    public boolean isDirty() {
        return snapshotDirty(handle);
    }

    public ReadOnlyBooleanProperty getDirty() {
        return handle.dirtyProperty();
    }

    /** The project name, or "Untitled" while it has none. */
    public ReadOnlyStringProperty getDisplayName() {
        return displayName.getReadOnlyProperty();
    }

    /** The name plus an unsaved-changes marker, e.g. {@code "Bracket *"}. */
    public String getTabTitle() {
        return displayName.get() + (isDirty() ? " *" : "");
    }

    public SelectionManager getSelectionManager() {
        return selectionManager;
    }

    /**
     * Saves the project to its location off the FX thread, then runs {@code onSaved} or
     * {@code onFailure} on the FX thread.
     */
    public void saveInPlaceThen(Runnable onSaved, Consumer<Throwable> onFailure) {
        handle.runOnBackground(() -> {
            // Caught here: runOnBackground's wrapper would only log the failure.
            try {
                handle.project().save();
            } catch (RuntimeException e) {
                handle.runOnFx(() -> onFailure.accept(e));
                return;
            }
            handle.runOnFx(onSaved);
        });
    }

    /** The dirty flag of the client's latest snapshot, or the handle's mirror when that can't be read. */
    static boolean snapshotDirty(ProjectHandle handle) {
        try {
            return handle.project().project().dirty();
        } catch (RuntimeException e) {
            log.debug("Could not read the project snapshot; using the mirrored dirty flag", e);
            return handle.isDirty();
        }
    }

    static String nameOrUntitled(String name) {
        return name == null || name.isBlank() ? UNTITLED : name;
    }
}
