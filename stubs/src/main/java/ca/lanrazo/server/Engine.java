// Stand-in for the LanraZo API server, written from the application's callers.
package ca.lanrazo.server;

import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.library.MaterialTuningGridRequest;
import ca.lanrazo.client.ClientListener;
import ca.lanrazo.client.LanraZoClient;
import ca.lanrazo.client.MaterialTuningResult;
import ca.lanrazo.client.Project;
import ca.lanrazo.client.error.LanraZoException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The server's in-process engine: the library and the open projects by id. */
public final class Engine implements LanraZoClient {

    private final LibraryStore library;
    private final Map<String, ProjectModel> projects = new LinkedHashMap<>();
    private final List<ClientListener> listeners = new CopyOnWriteArrayList<>();
    /** Ids of the open projects kept out of listProjects and the open/close events (the tuning grids'). */
    private final Set<String> unlisted = ConcurrentHashMap.newKeySet();

    public Engine(Path libraryDb) {
        this.library = new LibraryStore(libraryDb);
    }

    @Override
    public void health() {}

    @Override
    public LibraryStore library() {
        return library;
    }

    @Override
    public Project newProject(Vec3 stock, String material, String machineId) {
        String id = UUID.randomUUID().toString();
        return register(new ProjectModel(id, library, stock, material, machineId));
    }

    /** A new project that attach finds by id but listProjects and the listeners never see (a tuning grid's). */
    Project newUnlistedProject(Vec3 stock, String material) {
        ProjectModel model = new ProjectModel(UUID.randomUUID().toString(), library, stock, material, null);
        unlisted.add(model.id());
        return register(model);
    }

    @Override
    public Project openProject(String path) {
        String id = UUID.randomUUID().toString();
        return register(ProjectModel.open(id, Path.of(path), library));
    }

    private ProjectModel register(ProjectModel model) {
        String id = model.id();
        synchronized (projects) {
            projects.put(id, model);
        }
        model.onClose(() -> {
            synchronized (projects) {
                projects.remove(id);
            }
            if (!unlisted.remove(id)) {
                listeners.forEach(l -> l.onProjectClosed(id));
            }
        });
        if (!unlisted.contains(id)) {
            ProjectDto dto = model.project();
            listeners.forEach(l -> l.onProjectOpened(dto));
        }
        return model;
    }

    @Override
    public List<ProjectDto> listProjects() {
        return openModels().stream().filter(m -> !unlisted.contains(m.id())).map(ProjectModel::project).toList();
    }

    @Override
    public Project attach(String projectId) {
        synchronized (projects) {
            ProjectModel model = projects.get(projectId);
            if (model == null) {
                throw new LanraZoException("No open project with id " + projectId);
            }
            return model;
        }
    }

    @Override
    public void addListener(ClientListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ClientListener listener) {
        listeners.remove(listener);
    }

    @Override
    public MaterialTuningResult materialTuningGrid(MaterialTuningGridRequest request) {
        return MaterialTuning.grid(this, request);
    }

    /** Closes every open project. */
    @Override
    public void close() {
        openModels().forEach(ProjectModel::close);
    }

    private List<ProjectModel> openModels() {
        synchronized (projects) {
            return new ArrayList<>(projects.values());
        }
    }
}
