package ca.lanrazo.application.service;

import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.client.ClientListener;
import ca.lanrazo.client.LanraZoClient;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the tab strip in step with the projects open on the server, which another client (or
 * the {@code --server} host) may open or close: each open project gets one tab (matched by
 * project id, so the window's own projects are not doubled) and leaves when it is closed there.
 */
public final class OpenProjectsMirror implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(OpenProjectsMirror.class);

    private final LanraZoClient client;
    private final ProjectTabManager tabs;
    private final Executor fxExecutor;
    private final ClientListener listener = new ClientListener() {
        @Override
        public void onProjectOpened(ProjectDto project) {
            fxExecutor.execute(() -> adopt(project.id()));
        }

        @Override
        public void onProjectClosed(String projectId) {
            fxExecutor.execute(() -> {
                if (!closed) {
                    tabs.removeRemote(projectId);
                }
            });
        }
    };
    private boolean started;
    private volatile boolean closed;

    /**
     * @param fxExecutor where tab changes from server events run (the FX thread)
     */
    public OpenProjectsMirror(LanraZoClient client, ProjectTabManager tabs, Executor fxExecutor) {
        this.client = client;
        this.tabs = tabs;
        this.fxExecutor = fxExecutor;
    }

    /**
     * Subscribes to the server's open/close events and gives every project already open there a
     * tab before returning. Later calls do nothing.
     */
    public void start() {
        if (started || closed) {
            return;
        }
        started = true;
        // Subscribing first means nothing opened meanwhile is missed; a project seen both ways
        // gets one tab because tabs are matched by id.
        client.addListener(listener);
        try {
            for (ProjectDto project : client.listProjects()) {
                adopt(project.id());
            }
        } catch (RuntimeException e) {
            log.warn("Could not list the projects open on the server", e);
        }
    }

    private void adopt(String projectId) {
        if (closed) {
            return;
        }
        try {
            tabs.adoptRemote(projectId);
        } catch (RuntimeException e) {
            // E.g. closed again before it could be attached.
            log.warn("Could not open a tab for server project {}", projectId, e);
        }
    }

    /** Stops mirroring; tabs already open stay. */
    @Override
    public void close() {
        closed = true;
        if (started) {
            client.removeListener(listener);
        }
    }
}
