// Stand-in for the LanraZo API server, written from the application's callers.
package ca.lanrazo.server;

import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.client.ClientListener;
import ca.lanrazo.client.LanraZoClient;
import ca.lanrazo.client.Library;
import ca.lanrazo.client.LibraryListener;
import ca.lanrazo.client.MaterialTuningResult;
import ca.lanrazo.client.Project;
import ca.lanrazo.client.ProjectListener;
import ca.lanrazo.client.error.LanraZoException;
import ca.lanrazo.client.error.NoToolpathException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HTTP side of the stand-in server, on 127.0.0.1. One route, {@code POST /call}, invokes a method of the
 * {@link Engine}, its {@link Library} or one of a {@link Project}'s facets by name and arity; {@code GET /events?after=N}
 * returns the listener callbacks recorded after sequence number N, waiting up to a second for one. A call's answer
 * carries the sequence number of the last callback it caused, as {@code seq}, so the client can replay those first.
 */
public final class LanraZoServer implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(LanraZoServer.class);
    private static final int MAX_EVENTS = 1000;
    private static final long POLL_WAIT_MS = 1000;

    private final ObjectMapper mapper = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).build();
    private final Engine engine;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    private final Deque<ObjectNode> events = new ArrayDeque<>();
    private long lastSeq;
    /** The last sequence number recorded on this thread: a call's own callbacks run on the thread serving it. */
    private final ThreadLocal<Long> recordedHere = new ThreadLocal<>();

    private LanraZoServer(Engine engine, HttpServer http) {
        this.engine = engine;
        this.http = http;
    }

    /** Starts a server on 127.0.0.1:{@code port} (0 = ephemeral) with the library kept in {@code libraryDb}. */
    public static LanraZoServer start(int port, Path libraryDb) {
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new LanraZoException("Cannot listen on 127.0.0.1:" + port + ": " + e.getMessage(), e);
        }
        LanraZoServer server = new LanraZoServer(new Engine(libraryDb), http);
        server.engine.library().addListener(server.recorder(LibraryListener.class, "library", null));
        server.engine.addListener(server.recorder(ClientListener.class, "client", null));
        server.engine.addListener(new ClientListener() {
            @Override
            public void onProjectOpened(ProjectDto project) {
                server.engine.attach(project.id())
                        .addListener(server.recorder(ProjectListener.class, "project", project.id()));
            }
        });
        http.createContext("/call", server::handleCall);
        http.createContext("/events", server::handleEvents);
        http.setExecutor(server.executor);
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    @Override
    public void close() {
        http.stop(0);
        executor.shutdownNow();
        engine.close();
    }

    // ---- calls ----

    private void handleCall(HttpExchange exchange) throws IOException {
        ObjectNode response = mapper.createObjectNode();
        recordedHere.remove();
        try {
            JsonNode request = mapper.readTree(exchange.getRequestBody());
            response.set("result", encode(invoke(request)));
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
            if (!(cause instanceof LanraZoException)) {
                log.warn("Call failed", cause);
            }
            String message = cause.getMessage() != null ? cause.getMessage() : cause.toString();
            response.putObject("error")
                    .put("type", cause instanceof NoToolpathException ? "NoToolpathException" : "LanraZoException")
                    .put("message", message);
        }
        if (recordedHere.get() != null) {
            response.put("seq", recordedHere.get());
        }
        send(exchange, response);
    }

    private Object invoke(JsonNode request) throws ReflectiveOperationException {
        String target = request.path("target").asText();
        Object object;
        Class<?> type;
        switch (target) {
            case "client" -> {
                object = engine;
                type = LanraZoClient.class;
            }
            case "library" -> {
                object = engine.library();
                type = Library.class;
            }
            case "project" -> {
                object = engine.attach(request.path("projectId").asText());
                type = Project.class;
                String facet = request.path("facet").asText(null);
                if (facet != null) {
                    Method accessor = Project.class.getMethod(facet);
                    object = accessor.invoke(object);
                    type = accessor.getReturnType();
                }
            }
            default -> throw new LanraZoException("Unknown target: " + target);
        }
        JsonNode args = request.path("args");
        String name = request.path("method").asText();
        Class<?> iface = type;
        Method method = Arrays.stream(iface.getMethods())
                .filter(m -> m.getName().equals(name) && m.getParameterCount() == args.size())
                .findFirst()
                .orElseThrow(() -> new LanraZoException("Unknown method: " + iface.getSimpleName() + "." + name));
        Type[] parameterTypes = method.getGenericParameterTypes();
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = mapper.convertValue(args.get(i), mapper.constructType(parameterTypes[i]));
        }
        return method.invoke(object, values);
    }

    /** Projects travel as their id, tuning results as {projectId, cells}, Optionals as their value or null. */
    private JsonNode encode(Object result) {
        if (result instanceof Project project) {
            return mapper.getNodeFactory().textNode(project.id());
        }
        if (result instanceof MaterialTuningResult tuning) {
            ObjectNode node = mapper.createObjectNode().put("projectId", tuning.project().id());
            // The grid's project is unlisted (no onProjectOpened subscribes it), so its events are recorded from here.
            tuning.project().addListener(recorder(ProjectListener.class, "project", tuning.project().id()));
            node.set("cells", mapper.valueToTree(tuning.cells()));
            return node;
        }
        if (result instanceof Optional<?> optional) {
            return mapper.valueToTree(optional.orElse(null));
        }
        return mapper.valueToTree(result);
    }

    // ---- events ----

    /** A listener that records each callback as {seq, target, projectId, method, args}. */
    private <T> T recorder(Class<T> listenerType, String target, String projectId) {
        return listenerType.cast(Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[] {listenerType},
                (proxy, method, args) -> switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "toString" -> "recorder(" + target + ")";
                    default -> {
                        record(target, projectId, method.getName(), args);
                        yield null;
                    }
                }));
    }

    private synchronized void record(String target, String projectId, String method, Object[] args) {
        recordedHere.set(++lastSeq);
        ObjectNode event = mapper.createObjectNode().put("seq", lastSeq).put("target", target)
                .put("projectId", projectId).put("method", method);
        ArrayNode values = event.putArray("args");
        for (Object arg : args == null ? new Object[0] : args) {
            values.add(mapper.valueToTree(arg));
        }
        events.addLast(event);
        if (events.size() > MAX_EVENTS) {
            events.removeFirst();
        }
        notifyAll();
    }

    /** The events after {@code after} (a negative value asks only for the current sequence number). */
    private synchronized ObjectNode eventsAfter(long after) throws InterruptedException {
        long deadline = System.currentTimeMillis() + POLL_WAIT_MS;
        while (after >= 0 && lastSeq <= after && System.currentTimeMillis() < deadline) {
            wait(Math.max(1, deadline - System.currentTimeMillis()));
        }
        ObjectNode response = mapper.createObjectNode().put("seq", lastSeq);
        ArrayNode list = response.putArray("events");
        if (after >= 0) {
            events.stream().filter(e -> e.get("seq").asLong() > after).forEach(list::add);
        }
        return response;
    }

    private void handleEvents(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        long after = query != null && query.startsWith("after=") ? Long.parseLong(query.substring(6)) : -1;
        try {
            send(exchange, eventsAfter(after));
        } catch (InterruptedException e) {
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, JsonNode body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (var out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
