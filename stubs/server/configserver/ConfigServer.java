/*
 * Stand-in for the mediation's configuration server, which can't be had: a small HTTP server on
 * this machine (127.0.0.1, a free port). A POST to /config answers the configuration file
 * <casId>.json that it keeps per CAS id in stubs/configs, with
 * "${server}" in it replaced by its own address; an unknown CAS id gets 404 and
 * {"error":"Not registered ID"}. A POST to /track is kept in received().
 */
package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ConfigServer {
    private static final Pattern CAS_ID = Pattern.compile("\"casId\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer server;
    private final File dir;
    private final List<String> tracked = new CopyOnWriteArrayList<>();

    public ConfigServer() throws IOException {
        dir = new File("stubs/configs");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config", this::config);
        server.createContext("/track", exchange -> {
            tracked.add(read(exchange));
            answer(exchange, 200, "{}");
        });
        server.start();
    }

    /** The server's address, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<String> received() {
        return tracked;
    }

    public void stop() {
        server.stop(0);
    }

    private void config(HttpExchange exchange) throws IOException {
        Matcher matcher = CAS_ID.matcher(read(exchange));
        File file = matcher.find() ? new File(dir, matcher.group(1) + ".json") : null;
        if (file == null || !file.isFile()) {
            answer(exchange, 404, "{\"error\":\"Not registered ID\"}");
            return;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        answer(exchange, 200, text.replace("${server}", url()));
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
