// Stand-in for the LanraZo API client, written from the application's callers.
package ca.lanrazo.client;

import ca.lanrazo.api.dto.library.GridCellDto;
import ca.lanrazo.client.error.LanraZoException;
import ca.lanrazo.client.error.NoToolpathException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HTTP client behind {@link LanraZoClient#connect}: the client, its {@link Library}, each {@link Project} and
 * each facet are {@link Proxy}s that post {target, projectId, facet, method, args} to {@code /call}. A daemon
 * thread polls {@code /events} and replays each recorded callback, by method name, on the listeners added here; the
 * callbacks a call caused are replayed before that call returns, as an in-process library would run them.
 */
final class RemoteClient {

    private static final Logger log = LoggerFactory.getLogger(RemoteClient.class);

    private final ObjectMapper mapper = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).build();
    private final URI baseUrl;
    private final HttpClient http = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(3)).build();
    private final List<ClientListener> clientListeners = new CopyOnWriteArrayList<>();
    private final List<LibraryListener> libraryListeners = new CopyOnWriteArrayList<>();
    private final Map<String, List<ProjectListener>> projectListeners = new ConcurrentHashMap<>();
    private final Thread poller;
    private volatile boolean closed;
    private volatile long lastSeq = -1;

    private RemoteClient(URI baseUrl) {
        this.baseUrl = baseUrl;
        this.poller = Thread.ofPlatform().daemon().name("lanrazo-client-events").unstarted(this::poll);
    }

    static LanraZoClient connect(URI baseUrl) {
        RemoteClient client = new RemoteClient(baseUrl);
        try {
            client.lastSeq = client.fetchEvents().get("seq").asLong();
        } catch (IOException | RuntimeException _) {
            // nothing answers yet: the poller starts from the server's sequence number once it does
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        client.poller.start();
        return client.proxy(LanraZoClient.class, new Target("client", null, null));
    }

    /** Where a proxy's calls go. */
    private record Target(String target, String projectId, String facet) {}

    private <T> T proxy(Class<T> type, Target target) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> dispatch(target, proxy, method, args == null ? new Object[0] : args)));
    }

    private Object dispatch(Target target, Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class) {
            return switch (name) {
                case "equals" -> proxy == args[0];
                case "hashCode" -> System.identityHashCode(proxy);
                default -> "LanraZo " + target;
            };
        }
        // Local calls: listeners, facets, the library handle, closing the connection.
        switch (target.target() + "." + name) {
            case "client.library" -> {
                return proxy(Library.class, new Target("library", null, null));
            }
            case "client.addListener" -> {
                return clientListeners.add((ClientListener) args[0]);
            }
            case "client.removeListener" -> {
                return clientListeners.remove((ClientListener) args[0]);
            }
            case "client.close" -> {
                closed = true;
                poller.interrupt();
                http.shutdownNow();
                return null;
            }
            case "library.addListener" -> {
                return libraryListeners.add((LibraryListener) args[0]);
            }
            case "library.removeListener" -> {
                return libraryListeners.remove((LibraryListener) args[0]);
            }
            case "project.id" -> {
                return target.projectId();
            }
            case "project.addListener" -> {
                return projectListeners.computeIfAbsent(target.projectId(), _ -> new CopyOnWriteArrayList<>())
                        .add((ProjectListener) args[0]);
            }
            case "project.removeListener" -> {
                return projectListeners.getOrDefault(target.projectId(), new CopyOnWriteArrayList<>()).remove((ProjectListener) args[0]);
            }
            default -> {
                if (target.target().equals("project") && target.facet() == null && args.length == 0
                        && method.getReturnType().getEnclosingClass() == Project.class) {
                    return proxy(method.getReturnType(), new Target("project", target.projectId(), name));
                }
            }
        }
        JsonNode result = call(target, name, args);
        if (target.target().equals("project") && target.facet() == null && name.equals("close")) {
            projectListeners.remove(target.projectId());
        }
        return decode(result, method.getGenericReturnType());
    }

    private JsonNode call(Target target, String method, Object[] args) {
        ObjectNode request = mapper.createObjectNode().put("target", target.target())
                .put("projectId", target.projectId()).put("facet", target.facet()).put("method", method);
        ArrayNode values = request.putArray("args");
        for (Object arg : args) {
            values.add(mapper.valueToTree(arg));
        }
        JsonNode response;
        try {
            HttpRequest httpRequest = HttpRequest.newBuilder(baseUrl.resolve("/call"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(mapper.writeValueAsBytes(request))).build();
            response = mapper.readTree(http.send(httpRequest, HttpResponse.BodyHandlers.ofByteArray()).body());
        } catch (IOException e) {
            throw new LanraZoException("LanraZo server at " + baseUrl + " is not reachable"
                    + (e.getMessage() != null ? ": " + e.getMessage() : ""), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new LanraZoException("Interrupted while calling the LanraZo server", e);
        }
        // Only calls that caused callbacks take the lock (a listener may read while it is held); the lock
        // also waits out the poller if it is still replaying them.
        if (response.has("seq")) {
            catchUp(response.get("seq").asLong());
        }
        JsonNode error = response.get("error");
        if (error != null) {
            String message = error.path("message").asText();
            throw error.path("type").asText().equals("NoToolpathException")
                    ? new NoToolpathException(message) : new LanraZoException(message);
        }
        return response.get("result");
    }

    /** Reads a result back with the method's generic return type; Project and MaterialTuningResult become handles. */
    private Object decode(JsonNode result, Type type) {
        if (type == void.class) {
            return null;
        }
        if (type == Project.class) {
            return proxy(Project.class, new Target("project", result.asText(), null));
        }
        if (type == MaterialTuningResult.class) {
            Project project = proxy(Project.class, new Target("project", result.get("projectId").asText(), null));
            List<GridCellDto> cells = mapper.convertValue(result.get("cells"),
                    mapper.getTypeFactory().constructCollectionType(List.class, GridCellDto.class));
            return new MaterialTuningResult() {
                @Override
                public Project project() {
                    return project;
                }

                @Override
                public List<GridCellDto> cells() {
                    return cells;
                }

                @Override
                public void close() {
                    project.close();
                }
            };
        }
        if (type instanceof ParameterizedType p && p.getRawType() == Optional.class) {
            return result == null || result.isNull() ? Optional.empty()
                    : Optional.of(decode(result, p.getActualTypeArguments()[0]));
        }
        JavaType javaType = mapper.constructType(type);
        return mapper.convertValue(result, javaType);
    }

    // ---- events ----

    private JsonNode fetchEvents() throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(baseUrl.resolve("/events?after=" + lastSeq))
                .timeout(Duration.ofSeconds(10)).GET().build();
        return mapper.readTree(http.send(request, HttpResponse.BodyHandlers.ofByteArray()).body());
    }

    private void poll() {
        while (!closed) {
            try {
                replayNew(fetchEvents());
            } catch (InterruptedException e) {
                return;
            } catch (IOException | RuntimeException _) {
                if (closed) {
                    return;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException _) {
                    return;
                }
            }
        }
    }

    /** Replays the events of {@code response} not replayed yet, in order; the poller and callers share the lock. */
    private synchronized void replayNew(JsonNode response) {
        if (lastSeq >= 0) {
            for (JsonNode event : response.get("events")) {
                // Counted before it runs, so a call a listener makes does not replay it again.
                if (event.get("seq").asLong() > lastSeq) {
                    lastSeq = event.get("seq").asLong();
                    replay(event);
                }
            }
        }
        lastSeq = Math.max(lastSeq, response.get("seq").asLong());
    }

    /** Replays the events up to {@code seq} (a call's own) before the call returns. */
    private synchronized void catchUp(long seq) {
        try {
            while (lastSeq < seq && !closed) {
                replayNew(fetchEvents());
            }
        } catch (IOException _) {
            // the poller delivers them once the server answers again
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void replay(JsonNode event) {
        String method = event.get("method").asText();
        switch (event.get("target").asText()) {
            case "client" -> deliver(ClientListener.class, clientListeners, method, event.get("args"));
            case "library" -> deliver(LibraryListener.class, libraryListeners, method, event.get("args"));
            case "project" -> deliver(ProjectListener.class,
                    projectListeners.getOrDefault(event.get("projectId").asText(), List.of()), method, event.get("args"));
            default -> { }
        }
    }

    private <L> void deliver(Class<L> type, List<L> listeners, String name, JsonNode args) {
        if (listeners.isEmpty()) {
            return;
        }
        Method method = Arrays.stream(type.getMethods()).filter(m -> m.getName().equals(name)).findFirst().orElse(null);
        if (method == null) {
            return;
        }
        Type[] types = method.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = mapper.convertValue(args.get(i), mapper.constructType(types[i]));
        }
        for (L listener : listeners) {
            try {
                method.invoke(listener, values);
            } catch (ReflectiveOperationException | RuntimeException e) {
                log.warn("Listener {}.{} failed", type.getSimpleName(), name, e);
            }
        }
    }
}
