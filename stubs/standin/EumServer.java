// Stands in for the EUM telemetry service (an outside service), written from what
// com/galsanor/sdkeum/EumSdk.kt and send/EventSender.kt call: GET /setting (EumSdk adds ?ts=...) answers
// {"eumEnable":true} (--off: false; --fail: HTTP 500); POST /collect takes a JSON array of payloads and
// keeps each body; GET /collect gives back every body kept, in order, one JSON array of them.
// Start: java stubs/standin/EumServer.java [--port 18082] [--off] [--fail]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EumServer {
    private final int port;
    private boolean enabled = true;
    private boolean failing;
    private HttpServer server;
    private final List<String> kept = new ArrayList<>();

    public EumServer(int port) {
        this.port = port;
    }

    public EumServer enabled(boolean on) { enabled = on; return this; }
    public EumServer failing(boolean fail) { failing = fail; return this; }

    public EumServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/setting", this::setting);
        server.createContext("/collect", this::collect);
        server.start();
        log("listening on 127.0.0.1:" + port + (failing ? " (settings fail)" : enabled ? "" : " (EUM off)"));
        return this;
    }

    /** The port listened on (the one given, or the free one taken for 0). */
    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** The bodies posted to /collect so far, in order. */
    public synchronized List<String> kept() {
        return new ArrayList<>(kept);
    }

    private void setting(HttpExchange ex) throws IOException {
        log("setting " + ex.getRequestURI() + (failing ? " -> 500" : " -> eumEnable " + enabled));
        if (failing) send(ex, 500, "{\"error\":\"settings unavailable\"}");
        else send(ex, 200, "{\"eumEnable\":" + enabled + "}");
    }

    private void collect(HttpExchange ex) throws IOException {
        if (ex.getRequestMethod().equals("POST")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                kept.add(body);
            }
            log("collected " + body);
            send(ex, 200, "{\"result\":true}");
        } else {
            send(ex, 200, "[" + String.join(",", kept()) + "]");
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void log(String line) {
        System.out.println("eum: " + line);
    }

    public static void main(String[] args) throws IOException {
        List<String> a = Arrays.asList(args);
        int i = a.indexOf("--port");
        new EumServer(i >= 0 ? Integer.parseInt(a.get(i + 1)) : 18082)
                .enabled(!a.contains("--off"))
                .failing(a.contains("--fail"))
                .start();
    }
}
