// Stand-in for the LanraZo API client, written from the application's callers.
package ca.lanrazo.client;

import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.library.MaterialTuningGridRequest;
import java.net.URI;
import java.util.List;

/** A connection to a LanraZo server. */
public interface LanraZoClient extends AutoCloseable {
    /** Connects over HTTP to the server at {@code baseUrl}. */
    static LanraZoClient connect(URI baseUrl) {
        return RemoteClient.connect(baseUrl);
    }

    /** Throws LanraZoException when the server does not answer. */
    void health();

    Library library();

    /** A new, unnamed project; stock, material and machine (all nullable) are the user's defaults. */
    Project newProject(Vec3 stock, String material, String machineId);

    /** Opens a .mcam file on the server. */
    Project openProject(String path);

    /** The projects open on the server. */
    List<ProjectDto> listProjects();

    /** A handle to a project open on the server. */
    Project attach(String projectId);

    void addListener(ClientListener listener);

    void removeListener(ClientListener listener);

    MaterialTuningResult materialTuningGrid(MaterialTuningGridRequest request);

    @Override
    void close();
}
