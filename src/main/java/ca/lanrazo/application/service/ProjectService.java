package ca.lanrazo.application.service;

import ca.lanrazo.application.ApplicationContext;
import ca.lanrazo.application.session.ProjectHandle;
import ca.lanrazo.client.LanraZoClient;

import java.nio.file.Path;
import java.util.concurrent.Executor;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;

/**
 * The window's view of the active project tab: its {@link ProjectHandle} (what every
 * controller acts on), the fresh dirty state, and the window title.
 */
public class ProjectService {

    private static final String APP_NAME = "LanraZo";
    /** Longest accepted project name. */
    static final int MAX_NAME_LENGTH = 100;
    /** Characters a name can't hold, because it is offered as the file name on Save As. */
    private static final String FORBIDDEN_NAME_CHARS = "/\\:*?\"<>|";

    private final ApplicationContext applicationContext;
    /** Read from background threads too (the handlers resolve the handle there). */
    private volatile ProjectHandle current;
    private final ReadOnlyStringWrapper title = new ReadOnlyStringWrapper(this, "title", APP_NAME);
    private ProjectTabManager tabs;

    /**
     * The client and executors are not used here: each tab's handle carries its own executors,
     * and projects are created and opened by {@link ProjectTabManager}.
     */
    public ProjectService(ApplicationContext applicationContext, LanraZoClient client,
            Executor fxExecutor, Executor projectExecutor) {
        this.applicationContext = applicationContext;
    }

    /**
     * Links the tab manager: new tabs take the default stock, material and machine from the user
     * preferences ("applied when creating new projects"), and {@link #recordSaveLocation} updates
     * a tab's file path.
     */
    public void attachTabs(ProjectTabManager tabs) {
        this.tabs = tabs;
        tabs.setNewProjectDefaults(applicationContext::getUserPreferences);
    }

    /** The active tab's handle; {@code null} when no project is open. */
    public ProjectHandle currentHandle() {
        return current;
    }

    /** Makes {@code handle} the active project and rebinds the window title to it. FX thread. */
    public void adoptActive(ProjectHandle handle) {
        current = handle;
        title.unbind();
        if (handle == null) {
            title.set(APP_NAME);
            return;
        }
        title.bind(Bindings.createStringBinding(
                () -> APP_NAME + " — " + ProjectContext.nameOrUntitled(handle.title())
                        + (handle.isDirty() ? " *" : ""),
                handle.titleProperty(), handle.dirtyProperty()));
    }

    /** No project is active any more (the last tab closed). FX thread. */
    public void clearActive() {
        adoptActive(null);
    }

    /**
     * Whether the active project has unsaved changes; {@code false} without one. Reads the
     * client's latest project snapshot, not the handle's FX mirror, so a save that has just
     * returned is already reflected.
     */
    public boolean isDirty() {
        ProjectHandle handle = current;
        return handle != null && ProjectContext.snapshotDirty(handle);
    }

    /** The window title: "LanraZo — name" plus " *" when dirty, or "LanraZo" with no project. */
    public ReadOnlyStringProperty titleProperty() {
        return title.getReadOnlyProperty();
    }

    /**
     * Checks a project name the user typed.
     *
     * @return {@code null} when the name (trimmed) is acceptable, otherwise the message to show
     */
    public String validateProjectName(String rawName) {
        String name = rawName == null ? "" : rawName.trim();
        if (name.isEmpty()) {
            return "Enter a project name.";
        }
        if (name.length() > MAX_NAME_LENGTH) {
            return "A project name can be at most " + MAX_NAME_LENGTH + " characters long.";
        }
        for (char c : name.toCharArray()) {
            if (Character.isISOControl(c) || FORBIDDEN_NAME_CHARS.indexOf(c) >= 0) {
                return "A project name can't contain control characters or any of " + FORBIDDEN_NAME_CHARS;
            }
        }
        return null;
    }

    /** Records that {@code handle}'s project now lives at {@code path} (after Save As). */
    public void recordSaveLocation(ProjectHandle handle, Path path) {
        ProjectContext ctx = tabs == null ? null : tabs.find(handle);
        if (ctx != null) {
            ctx.setFilePath(path.toAbsolutePath().normalize());
        }
    }
}
