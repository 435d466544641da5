// STAND-IN: a small update server for trying the program on this machine; the game's own update
// server can't be had here. Run: java UpdateServer.java <port> <data folder>
//
// Data folder: public/ is the channel of requests with an empty Authorization header, keys/<key>/
// the channel of a developer key. A channel holds "version" (the current version id, read on every
// request) and <id>.json (that version's manifest). Each download in a manifest names a file under
// files/ by its "url" ("files/..."); the server answers the manifest with the full URL and the
// file's sha1 and size, computed from the file as it is then.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    private static final Pattern MANIFEST_PATH = Pattern.compile("/launcher/versions/([\\w.-]+)/launcher-manifest-\\1\\.json");
    private static final Pattern FILE_PATH = Pattern.compile("/files/([\\w./-]+)");
    private static final Pattern DOWNLOAD_URL = Pattern.compile("\"url\"\\s*:\\s*\"(files/[^\"]+)\"");

    private static Path data;

    public static void main(String[] args) throws IOException {
        data = Path.of(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", UpdateServer::handle);
        server.start();
        System.out.println("Stand-in update server on " + server.getAddress() + ", data " + data);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // The client glues its main URL and paths together, so "//" comes in too.
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        String key = exchange.getRequestHeaders().getFirst("Authorization");
        System.out.println(exchange.getRequestMethod() + " " + path + (key == null || key.isEmpty() ? "" : " key " + key));
        try {
            Matcher file = FILE_PATH.matcher(path);
            if (file.matches()) {
                Path served = inside(data.resolve("files"), file.group(1));
                boolean found = served != null && Files.isRegularFile(served);
                answer(exchange, found ? 200 : 404, found ? Files.readAllBytes(served) : null);
                return;
            }
            Path channel = key == null || key.isEmpty() ? data.resolve("public") : inside(data.resolve("keys"), key);
            if (channel == null || !Files.isDirectory(channel)) {
                answer(exchange, 401, "Unknown developer key".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Matcher manifest = MANIFEST_PATH.matcher(path);
            Path manifestFile = manifest.matches() ? channel.resolve(manifest.group(1) + ".json") : null;
            if (path.equals("/launcher/versioncontrol/version")) {
                answer(exchange, 200, Files.readString(channel.resolve("version")).strip().getBytes(StandardCharsets.UTF_8));
            } else if (manifestFile != null && Files.isRegularFile(manifestFile)) {
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
                answer(exchange, 200, publish(Files.readString(manifestFile), base).getBytes(StandardCharsets.UTF_8));
            } else {
                answer(exchange, 404, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer(exchange, 500, null);
        }
    }

    /** Fills each download of a manifest with its full URL and the served file's sha1 and size. */
    private static String publish(String manifest, String base) throws Exception {
        Matcher url = DOWNLOAD_URL.matcher(manifest);
        StringBuilder result = new StringBuilder();
        while (url.find()) {
            byte[] bytes = Files.readAllBytes(data.resolve(url.group(1)));
            String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
            url.appendReplacement(result, Matcher.quoteReplacement(
                    "\"url\": \"" + base + url.group(1) + "\", \"sha1\": \"" + sha1 + "\", \"size\": " + bytes.length));
        }
        return url.appendTail(result).toString();
    }

    /** Null when the name leaves the folder. */
    private static Path inside(Path folder, String name) {
        Path resolved = folder.resolve(name).normalize();
        return resolved.startsWith(folder) && !resolved.equals(folder) ? resolved : null;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body;
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
