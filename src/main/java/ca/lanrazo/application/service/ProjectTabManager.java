package ca.lanrazo.application.service;

import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.application.session.ProjectHandle;
import ca.lanrazo.client.LanraZoClient;
import ca.lanrazo.client.Project;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The lifecycle of the open project tabs: creating or opening a backend project into a new
 * {@link ProjectContext}, the active tab, and closing (with the close-request veto). Every UI
 * reaction is left to the callbacks. Opening registers the tab synchronously, so
 * {@link #hasOpenProjects()} is true as soon as an open returns. A project gets one tab: a file
 * already open activates its tab, and server projects are matched by id. Activation and the
 * callbacks run on the calling thread, which is the FX thread in the application.
 */
public class ProjectTabManager {

    private static final Logger log = LoggerFactory.getLogger(ProjectTabManager.class);

    private final LanraZoClient client;
    private final Executor fxExecutor;
    private final Executor bgExecutor;

    /**
     * Open tabs in opening order. The monitor of this manager guards it and also spans each
     * backend open together with its registration, so a mirror adopting the same project waits
     * and then finds it.
     */
    private final List<ProjectContext> open = new ArrayList<>();
    private final ReadOnlyObjectWrapper<ProjectContext> activeProject =
            new ReadOnlyObjectWrapper<>(this, "activeProject");

    /** Source of the user's default stock, material and machine for new projects; none until set. */
    private Supplier<UserPreferences> newProjectDefaults = () -> null;

    private Consumer<ProjectContext> onProjectAdded;
    private Consumer<ProjectContext> onProjectRemoved;
    private Consumer<ProjectContext> onActiveProjectChanged;
    private Predicate<ProjectContext> onCloseRequested;

    /**
     * @param client     the backend client, or {@code null} when there is no backend
     * @param fxExecutor runs each handle's UI updates on the FX thread
     * @param bgExecutor each handle's off-FX-thread worker
     */
    public ProjectTabManager(LanraZoClient client, Executor fxExecutor, Executor bgExecutor) {
        this.client = client;
        this.fxExecutor = fxExecutor;
        this.bgExecutor = bgExecutor;
    }

    /** Sets where new projects take the user's default stock, material and machine from. */
    void setNewProjectDefaults(Supplier<UserPreferences> preferences) {
        this.newProjectDefaults = preferences;
    }

    // === Open ===

    /**
     * Creates a new project, with the user's default stock, material and machine when set, in a new
     * active tab.
     *
     * @return the new tab, or {@code null} without a backend
     */
    public ProjectContext openNew() {
        if (client == null) {
            log.warn("No backend: cannot create a new project");
            return null;
        }
        UserPreferences prefs = newProjectDefaults.get();
        Vec3 stock = prefs != null && prefs.hasDefaultStock()
                ? new Vec3(prefs.getDefaultStockX(), prefs.getDefaultStockY(), prefs.getDefaultStockZ())
                : null;
        String material = prefs != null && prefs.hasDefaultMaterial() ? prefs.getDefaultMaterial() : null;
        String machine = prefs != null && !prefs.getDefaultMachine().isEmpty() ? prefs.getDefaultMachine() : null;
        ProjectContext ctx;
        synchronized (this) {
            ctx = register(client.newProject(stock, material, machine), null);
        }
        show(ctx, true);
        return ctx;
    }

    /**
     * Opens the project file {@code path} in a new active tab; a file already open in a tab
     * activates that tab.
     *
     * @throws IllegalStateException without a backend
     * @throws RuntimeException      when the backend cannot open the file
     */
    public ProjectContext openPath(Path path) {
        if (client == null) {
            throw new IllegalStateException("No backend");
        }
        Path file = path.toAbsolutePath().normalize();
        ProjectContext ctx;
        boolean added = false;
        synchronized (this) {
            ctx = open.stream().filter(c -> file.equals(c.getFilePath())).findFirst().orElse(null);
            if (ctx == null) {
                ctx = register(client.openProject(file.toString()), file);
                added = true;
            }
        }
        show(ctx, added);
        return ctx;
    }

    /**
     * Opens a tab for a project another client opened on the server, unless it already has one.
     *
     * @return the new tab, or {@code null} when the project already had one
     */
    ProjectContext adoptRemote(String projectId) {
        if (client == null) {
            return null;
        }
        ProjectContext ctx;
        synchronized (this) {
            if (find(projectId) != null) {
                return null;
            }
            ctx = register(client.attach(projectId), null);
        }
        show(ctx, true);
        return ctx;
    }

    /** Wraps {@code project} into a registered tab. Caller holds the monitor. */
    private ProjectContext register(Project project, Path path) {
        ProjectHandle handle;
        try {
            handle = new ProjectHandle(project, fxExecutor, bgExecutor);
        } catch (RuntimeException e) {
            closeQuietly(project::close, project.id());
            throw e;
        }
        ProjectContext ctx = new ProjectContext(handle, path);
        open.add(ctx);
        log.info("Opened project {} ({})", project.id(), path != null ? path : "new");
        return ctx;
    }

    /** Announces a newly registered tab, then makes {@code ctx} active. */
    private void show(ProjectContext ctx, boolean added) {
        if (added && onProjectAdded != null) {
            onProjectAdded.accept(ctx);
        }
        setActive(ctx);
    }

    // === Close ===

    /** Closes {@code ctx} unless the close-request callback vetoes it; {@code false} = kept open. */
    public boolean close(ProjectContext ctx) {
        return close(ctx, false);
    }

    /**
     * Closes {@code ctx}: removes the tab, closes its project on the backend and activates a
     * neighbour (or nothing, after the last tab). {@code force} skips the close-request callback.
     *
     * @return {@code false} when the callback kept the tab open
     */
    public boolean close(ProjectContext ctx, boolean force) {
        if (!isOpen(ctx)) {
            return true;
        }
        if (!force && onCloseRequested != null && !onCloseRequested.test(ctx)) {
            return false;
        }
        ProjectContext neighbour;
        synchronized (this) {
            int index = open.indexOf(ctx);
            if (index < 0) {
                return true;
            }
            neighbour = removeAt(index);
        }
        finishRemoval(ctx, neighbour);
        closeQuietly(ctx.getHandle()::close, ctx.getHandle().project().id());
        return true;
    }

    /** Drops the tab of a project that was closed on the server; its project is closed already. */
    void removeRemote(String projectId) {
        ProjectContext ctx;
        ProjectContext neighbour;
        synchronized (this) {
            ctx = find(projectId);
            if (ctx == null) {
                return;
            }
            neighbour = removeAt(open.indexOf(ctx));
        }
        finishRemoval(ctx, neighbour);
        // Releases the handle's listeners and reconcile thread; the server has closed the
        // project already, so a failing close there is expected.
        try {
            ctx.getHandle().close();
        } catch (RuntimeException e) {
            log.debug("Project {} was already closed on the server", projectId, e);
        }
    }

    /**
     * Removes the tab at {@code index}; returns the one to activate instead ({@code null} after
     * the last). Caller holds the monitor.
     */
    private ProjectContext removeAt(int index) {
        open.remove(index);
        return open.isEmpty() ? null : open.get(Math.min(index, open.size() - 1));
    }

    private void finishRemoval(ProjectContext ctx, ProjectContext neighbour) {
        if (onProjectRemoved != null) {
            onProjectRemoved.accept(ctx);
        }
        if (activeProject.get() == ctx) {
            setActive(neighbour);
        }
    }

    private static void closeQuietly(Runnable close, String projectId) {
        try {
            close.run();
        } catch (RuntimeException e) {
            log.warn("Closing project {} failed", projectId, e);
        }
    }

    // === Active tab ===

    /**
     * Makes {@code ctx} the active tab and, for a tab, runs the active-changed callback; a
     * {@code null} (after the last close) only clears the property. Unknown or already active
     * tabs are ignored.
     */
    public void setActive(ProjectContext ctx) {
        if (ctx == activeProject.get() || (ctx != null && !isOpen(ctx))) {
            return;
        }
        activeProject.set(ctx);
        if (ctx != null && onActiveProjectChanged != null) {
            onActiveProjectChanged.accept(ctx);
        }
    }

    /** The active tab; {@code null} when no project is open. */
    public ReadOnlyObjectProperty<ProjectContext> getActiveProject() {
        return activeProject.getReadOnlyProperty();
    }

    public synchronized boolean hasOpenProjects() {
        return !open.isEmpty();
    }

    /** The tab showing the project with {@code projectId}, or {@code null}. */
    synchronized ProjectContext find(String projectId) {
        for (ProjectContext ctx : open) {
            if (ctx.getHandle().project().id().equals(projectId)) {
                return ctx;
            }
        }
        return null;
    }

    /** The tab holding {@code handle}, or {@code null}. */
    synchronized ProjectContext find(ProjectHandle handle) {
        for (ProjectContext ctx : open) {
            if (ctx.getHandle() == handle) {
                return ctx;
            }
        }
        return null;
    }

    private synchronized boolean isOpen(ProjectContext ctx) {
        return open.contains(ctx);
    }

    // === Callbacks ===

    public void setOnProjectAdded(Consumer<ProjectContext> onProjectAdded) {
        this.onProjectAdded = onProjectAdded;
    }

    public void setOnProjectRemoved(Consumer<ProjectContext> onProjectRemoved) {
        this.onProjectRemoved = onProjectRemoved;
    }

    public void setOnActiveProjectChanged(Consumer<ProjectContext> onActiveProjectChanged) {
        this.onActiveProjectChanged = onActiveProjectChanged;
    }

    /** Asked before a non-forced close; returning {@code false} keeps the tab open. */
    public void setOnCloseRequested(Predicate<ProjectContext> onCloseRequested) {
        this.onCloseRequested = onCloseRequested;
    }
}
