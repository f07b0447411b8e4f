package ca.lanrazo.application.session;

import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.ProjectStateDto.PartStateDto;
import ca.lanrazo.api.dto.UndoStateDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathGeometryDto;
import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;
import ca.lanrazo.application.diagnostics.UncaughtExceptionLogger;
import ca.lanrazo.client.Project;
import ca.lanrazo.client.ProjectListener;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The per-project seam between the user-facing application and the library boundary: exposes
 * {@link GuardedProject} for I/O-bearing work, typed-DTO observable collections (parts / ops /
 * groups / pool / per-part paths / per-path geometry) for the hot UI surfaces, read-only
 * property mirrors for chrome bindings, per-panel selection ids, and thin
 * {@link java.util.concurrent.Executor}-based {@link #runOnBackground} / {@link #runOnFx}
 * helpers.
 *
 * <p>Library state arrives as {@link ProjectStateDto} through a {@link ProjectListener}. Each
 * change is handled on a single reconcile thread, which resolves per-path
 * {@link PathGeometryDto}s through {@link GeometryCache} and reads the undo state and pool, then
 * applies everything in one {@code fxExecutor.execute} batch so the UI never sees a partial
 * update. Lists are reconciled via {@link ObservableReconcile}. Listeners added through
 * {@link #addListener} are marshalled onto the FX thread by {@link FxMarshallingListener}.
 *
 * <p>Per-panel selection ids ({@link #selectedPartIdProperty}, etc.) are plain
 * {@link StringProperty}s owned by the client. Part, operation and group ids that vanish from a
 * new state are cleared to {@code null} when that state is applied.
 *
 * <p>{@link #runOnBackground} logs uncaught exceptions through
 * {@link UncaughtExceptionLogger#logging}.
 */
public final class ProjectHandle implements AutoCloseable {

    /** The library project (used for client-side lifecycle: {@code listener} and {@code close}). */
    private final Project project;
    private final GuardedProject guarded;
    private final Executor fxExecutor;
    private final Executor bgExecutor;
    /** Off-FX-thread reconcile + geometry-batch executor. Single-threaded daemon; shut down by {@link #close()}. */
    private final ExecutorService reconcileExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "lanrazo-reconcile");
        t.setDaemon(true);
        return t;
    });
    /** FX listener → marshalling adapter map so {@link #removeListener(ProjectListener)} can find the adapter. */
    private final Map<ProjectListener, ProjectListener> fxListeners = new ConcurrentHashMap<>();
    private final ObservableList<PartStateDto> partsList = FXCollections.observableArrayList();
    private final ObservableList<OperationDto> operationsList = FXCollections.observableArrayList();
    private final ObservableList<GroupDto> groupsList = FXCollections.observableArrayList();
    /**
     * Callers get read-only views; only applyState changes the backing lists.
     */
    private final ObservableList<PartStateDto> partsView = FXCollections.unmodifiableObservableList(partsList);
    private final ObservableList<OperationDto> operationsView = FXCollections.unmodifiableObservableList(operationsList);
    private final ObservableList<GroupDto> groupsView = FXCollections.unmodifiableObservableList(groupsList);
    private final PoolProjection poolProjection = new PoolProjection();
    private final GeometryCache geometryCache = new GeometryCache();
    private final ReadOnlyBooleanWrapper dirty;
    private final ReadOnlyStringWrapper title;
    private final ReadOnlyObjectWrapper<ProjectDto> projectDto;
    private final ReadOnlyObjectWrapper<UndoStateDto> undoState;
    private final StringProperty selectedPartId = new SimpleStringProperty(this, "selectedPartId");
    private final StringProperty selectedOperationId = new SimpleStringProperty(this, "selectedOperationId");
    private final StringProperty selectedGroupId = new SimpleStringProperty(this, "selectedGroupId");
    private final StringProperty selectedPathId = new SimpleStringProperty(this, "selectedPathId");

    private final ProjectListener listener = new ProjectListener() {
        @Override
        public void onStateChanged(ProjectStateDto state) {
            // Off-FX: fetch the new state's geometry + pool snapshots on the reconcile daemon, then
            // batch state apply + geometry swap + undo DTO + pool swap in ONE fxExecutor snapshot.
            // Waiting until that batch is queued means the call that made the change returns only
            // after it, so FX work the caller queues next sees the new state.
            CompletableFuture.runAsync(() -> reconcile(state), reconcileExecutor).join();
        }
    };

    /** Convenience constructor: background jobs run inline. */
    public ProjectHandle(Project project, Executor fxExecutor) {
        this(project, fxExecutor, null);
    }

    /**
     * Builds a handle that registers a single state listener against the library project and
     * seeds its observables from the current snapshot. {@code bgExecutor} may be {@code null} —
     * {@code #runOnBackground} then runs tasks inline.
     */
    public ProjectHandle(Project project, Executor fxExecutor, Executor bgExecutor) {
        this.project = Objects.requireNonNull(project, "project");
        this.guarded = new GuardedProject(project);
        this.fxExecutor = Objects.requireNonNull(fxExecutor, "fxExecutor");
        // May be null; runOnBackground then runs tasks inline.
        this.bgExecutor = bgExecutor;
        // The chrome properties are seeded synchronously from this snapshot, so they are never
        // null before the first FX batch.
        ProjectDto p = project.project();
        this.dirty = new ReadOnlyBooleanWrapper(this, "dirty", p.dirty());
        this.title = new ReadOnlyStringWrapper(this, "title", p.name());
        this.projectDto = new ReadOnlyObjectWrapper<>(this, "projectDto", p);
        // Starts as null; the first FX batch sets it, and a failed read leaves it null.
        this.undoState = new ReadOnlyObjectWrapper<>(this, "undoState", null);
        // The listener is registered before the seed snapshot is read, so a change landing between
        // the two still triggers a reconcile and is not missed.
        project.addListener(listener);
        // Initial fan-out: the seed state is read and reconciled like any change, in one FX batch so
        // the open-project UI never paints a partial dataset. It runs on the reconcile thread, so the
        // batch of a change read after the seed is queued after the seed batch, not overwritten by it.
        // Until this batch runs on the FX executor, the lists and pool stay empty and undoState
        // stays null, while dirty, title and projectDto already hold the seed values set above.
        CompletableFuture.runAsync(() -> reconcile(project.state()), reconcileExecutor).join();
    }

    /**
     * Reconcile thread only: fetches the state's geometry, undo state and pool, then applies them
     * with the state in one FX batch.
     */
    private void reconcile(ProjectStateDto state) {
        Map<String, PathGeometryDto> geometry =
                geometryCache.fetch(state.parts(), project.paths()::partGeometry);
        // A failed undo read becomes null rather than an exception; the pool reads fall
        // back to empty lists.
        UndoStateDto undo = ReplicaReads.orElse(() -> project.undo().state(), null);
        List<ToolPresetDto> presets = ReplicaReads.orElse(
                () -> project.pool().toolPresets(), List.of());
        List<ToolDto> tools = ReplicaReads.orElse(
                () -> project.pool().tools(), List.of());
        // All four updates go into one FX task, so no FX-thread observer sees new parts
        // alongside an old pool or undo state. Geometry comes before the lists, so list
        // observers find the new paths' geometry.
        fxExecutor.execute(() -> {
            poolProjection.swap(presets, tools);
            geometryCache.swap(geometry);
            applyState(state);
            undoState.set(undo);
        });
    }

    /** FX thread only: reconciles lists under stable keys, mirrors observables, clears stale selections. */
    private void applyState(ProjectStateDto state) {
        ObservableReconcile.reconcile(partsList, state.parts(), part -> part.part().id());
        ObservableReconcile.reconcile(operationsList, state.operations(), OperationDto::id);
        ObservableReconcile.reconcile(groupsList, state.groups(), GroupDto::id);
        ProjectDto p = state.project();
        dirty.set(p.dirty());
        title.set(p.name());
        projectDto.set(p);
        // Selections are checked only after the lists are reconciled, so an id is cleared only
        // when it is missing from the new state. selectedPathId is never cleared here.
        ObservableReconcile.clearSelectionIfAbsent(selectedPartId, partsList, part -> part.part().id());
        ObservableReconcile.clearSelectionIfAbsent(selectedOperationId, operationsList, OperationDto::id);
        ObservableReconcile.clearSelectionIfAbsent(selectedGroupId, groupsList, GroupDto::id);
    }

    /** The project surface whose blocking calls are checked against the FX thread. */
    public GuardedProject project() {
        return guarded;
    }

    /** Undoes the most recent change via {@link #runOnBackground}. */
    public void undo() {
        runOnBackground(() -> project.undo().undo());
    }

    /** Re-applies the most recently undone change; mirrors {@link #undo}. */
    public void redo() {
        runOnBackground(() -> project.undo().redo());
    }

    /** Parts reconciled by part id — observe to react to structure changes; read paths via {@link #pathsOf(String)}. */
    public ObservableList<PartStateDto> parts() {
        return partsView;
    }

    /** Operations reconciled by {@link OperationDto#id()}. */
    public ObservableList<OperationDto> operations() {
        return operationsView;
    }

    /** Groups reconciled by {@link GroupDto#id()}. */
    public ObservableList<GroupDto> groups() {
        return groupsView;
    }

    /** Mirror of {@code pool().toolPresets()}, swapped in one batch per state change alongside {@link #poolTools()}. */
    public ObservableList<ToolPresetDto> poolPresets() {
        return poolProjection.presets();
    }

    /** Mirror of {@code pool().tools()}, swapped in one batch per state change alongside {@link #poolPresets()}. */
    public ObservableList<ToolDto> poolTools() {
        return poolProjection.tools();
    }

    /** Returns the {@link PathDto}s of the given {@code partId} from the last reconciled snapshot, or an empty list. */
    public List<PathDto> pathsOf(String partId) {
        // partsList changes only inside FX tasks. The scan returns the first matching part, and an
        // unknown or null id gives an empty list.
        for (PartStateDto part : partsList) {
            if (part.part().id().equals(partId)) return part.paths();
        }
        return List.of();
    }

    /** Returns the cached {@link PathGeometryDto} of the given {@code pathId}. */
    public PathGeometryDto geometryOf(String pathId) {
        return geometryCache.geometryOf(pathId);
    }

    /** {@code true} when the project has changed since its last save. */
    public ReadOnlyBooleanProperty dirtyProperty() {
        return dirty.getReadOnlyProperty();
    }

    public boolean isDirty() {
        return dirty.get();
    }

    /** Project display name. */
    public ReadOnlyStringProperty titleProperty() {
        return title.getReadOnlyProperty();
    }

    public String title() {
        return title.get();
    }

    /** Whole {@link ProjectDto} mirror for chrome / title / dirty-prompt bindings. */
    public ReadOnlyObjectProperty<ProjectDto> projectDtoProperty() {
        return projectDto.getReadOnlyProperty();
    }

    public ProjectDto projectDto() {
        return projectDto.get();
    }

    /** Last fetched {@link UndoStateDto}; {@code null} when it could not be read. */
    public ReadOnlyObjectProperty<UndoStateDto> undoStateProperty() {
        return undoState.getReadOnlyProperty();
    }

    /** Selected part id; cleared when the part leaves the state. */
    public StringProperty selectedPartIdProperty() {
        return selectedPartId;
    }

    /** Selected operation id; cleared when the operation leaves the state. */
    public StringProperty selectedOperationIdProperty() {
        return selectedOperationId;
    }

    /** Selected group id; cleared when the group leaves the state. */
    public StringProperty selectedGroupIdProperty() {
        return selectedGroupId;
    }

    public StringProperty selectedPathIdProperty() {
        return selectedPathId;
    }

    /** Registers an FX-thread listener; the wrapper marshals every fire onto the FX thread. */
    public void addListener(ProjectListener fxListener) {
        Objects.requireNonNull(fxListener, "fxListener");
        ProjectListener adapter = new FxMarshallingListener(fxExecutor, fxListener);
        // Adding the same listener again replaces its map entry. After that, removeListener and
        // close detach only the newest adapter.
        fxListeners.put(fxListener, adapter);
        project.addListener(adapter);
    }

    /** Removes a previously added FX listener; a no-op when {@code fxListener} was never registered. */
    public void removeListener(ProjectListener fxListener) {
        ProjectListener adapter = fxListeners.remove(fxListener);
        if (adapter != null) project.removeListener(adapter);
    }

    /** The off-FX-thread worker; may be {@code null} (then {@link #runOnBackground} runs inline). */
    public Executor backgroundExecutor() {
        return bgExecutor;
    }

    /** Dispatches {@code task} to the background executor when non-null, otherwise runs inline; uncaught exceptions are logged. */
    public void runOnBackground(Runnable task) {
        Objects.requireNonNull(task, "task");
        // The task is wrapped before the branch, so the inline path and the executor path run the
        // same logging wrapper.
        Runnable guarded = UncaughtExceptionLogger.logging(task);
        if (bgExecutor != null) {
            bgExecutor.execute(guarded);
        } else {
            // With no background executor the task runs on the caller's thread, so undo and redo
            // block whichever thread calls them.
            guarded.run();
        }
    }

    /** Dispatches {@code task} to the FX executor — a thin alias for {@link Executor#execute} that reads inside this facade. */
    public void runOnFx(Runnable task) {
        Objects.requireNonNull(task, "task");
        fxExecutor.execute(task);
    }

    /** Drops every listener registration, shuts down the reconcile executor and forwards {@link Project#close()}. */
    @Override
    public void close() {
        // Removing the state listener first stops new reconcile work from being queued. shutdown()
        // still lets already queued tasks finish, and those can post FX batches after close
        // returns.
        project.removeListener(listener);
        for (ProjectListener adapter : fxListeners.values()) {
            project.removeListener(adapter);
        }
        fxListeners.clear();
        reconcileExecutor.shutdown();
        // The project is closed last, after every listener registration is gone.
        project.close();
    }
}
