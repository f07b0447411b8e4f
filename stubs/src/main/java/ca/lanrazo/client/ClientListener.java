// Stand-in for the LanraZo API client, written from the application's callers.
package ca.lanrazo.client;

import ca.lanrazo.api.dto.ProjectDto;

/** Projects opened and closed on the server, by any client. */
public interface ClientListener {
    default void onProjectOpened(ProjectDto project) {}

    default void onProjectClosed(String projectId) {}
}
