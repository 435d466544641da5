/*
 * Runs a JDK HttpServer on loopback that the tests use as the launcher's update server. publish()
 * stores a version file and its manifest under a key prefix. file() stores a file body and hands
 * back the download JSON that points at it, and the static helpers wrap such downloads in library
 * and manifest JSON. Each request is answered from routes, first by key plus path and then by the
 * bare path. Keys in refusedKeys get 401. close() ends the server at once.
 */
package ru.dradevik.launcher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.dradevik.launcher.client.impl.DefaultLauncherManifestClient;

/**
 * An update server on loopback for the tests: answers the routes it is given, per developer key
 * ("" for none), and records each request as "path key".
 */
public class TestUpdateServer implements AutoCloseable {
    /**
     * A request without an Authorization header shows as "path null", and one with an empty header
     * ends in a space.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Any request carrying one of these keys gets 401 with no body, whatever routes hold.
     */
    public final Set<String> refusedKeys = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> routes = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TestUpdateServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A client built as Application builds it. */
    public DefaultLauncherManifestClient client() {
        // Its version and manifest paths have the same shape as the routes publish() stores, with
        // ${versionId} in place of the version.
        return new DefaultLauncherManifestClient(url(), null, "/launcher/versioncontrol/version",
                "launcher/versions/${versionId}/launcher-manifest-${versionId}.json");
    }

    /** Publishes a version as the current one of the key's channel. */
    public void publish(String key, String version, String manifest) {
        // A key of "" stores the routes at the bare path, which then also serves every key without
        // routes of its own; publish("good", "2.0-dev", ...) instead stores
        // "good/launcher/versioncontrol/version".
        routes.put(key + "/launcher/versioncontrol/version", version.getBytes(StandardCharsets.UTF_8));
        routes.put(key + "/launcher/versions/" + version + "/launcher-manifest-" + version + ".json", manifest.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves the content at files/name and returns the download JSON that names it. */
    public String file(String name, String content) {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        routes.put("/files/" + name, bytes);
        // For the content "good" this gives a size of 4 and the SHA-1 hex of those four bytes, the
        // same figures the integrity check compares.
        return "{\"url\": \"" + url() + "files/" + name + "\", \"sha1\": \"" + sha1(bytes) + "\", \"size\": " + bytes.length + "}";
    }

    public static String manifest(String version, String libraries, String modules) {
        return """
                {"mainClass": "Main", "version": "%s", "libraries": [%s], "jvmArguments": ["-Xmx1G"],
                 "modules": [%s], "javaAgents": [], "force": false}""".formatted(version, libraries, modules);
    }

    public static String library(String name, String download) {
        return "{\"name\": \"" + name + "\", \"download\": " + download + "}";
    }

    public static String sha1(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Runs of slashes collapse to one, so a path such as //launcher/versioncontrol/version
        // still matches the stored route.
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        String key = exchange.getRequestHeaders().getFirst("Authorization");
        requests.add(path + " " + key);
        boolean refused = key != null && refusedKeys.contains(key);
        // With no header the key is null, so "null/files/a.jar" misses and the bare "/files/a.jar"
        // is served.
        byte[] body = refused ? null : routes.getOrDefault(key + path, routes.get(path));
        int status = refused ? 401 : body == null ? 404 : 200;
        // A length of -1 sends the headers with no body, used for both 401 and 404.
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}
