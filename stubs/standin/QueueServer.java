// Stands in for the QuaviFen waiting-room queue server (an outside service), written from what
// com/nf4/network/ApiClient.kt sends and reads: GET /ts.wseq?opcode=N&sid&aid|key, answered "code:name=value&...".
// One queue for every project and segment. Who asks when someone waits goes to the end of the queue; the
// queue is let in at `tps` visitors a second; a let-in key is held (5003) until it is given back (5004).
// --ahead N puts N visitors (of other devices) in the queue before anyone asks; the queue moves from the
// moment the first visitor of the app joins it. --opens-after S keeps the service closed for S seconds from
// the first request (the room counts down to the opening). --block refuses everyone. It also serves the room's pages: /wait.html, /pre.html, /block.html, /error.html.
// Start: java stubs/standin/QueueServer.java [--port 18081] [--ahead N] [--tps T] [--opens-after S] [--block]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class QueueServer {
    private final int port;
    private int ahead;
    private double tps = 1;
    private long opensAfterMs;
    private boolean block;

    private HttpServer server;
    private final AtomicInteger keys = new AtomicInteger();
    /** Keys waiting, head first; "other-N" are the visitors of other devices. */
    private final Deque<String> queue = new ArrayDeque<>();
    /** Keys let in and not given back. */
    private final Set<String> inside = new HashSet<>();
    private long started;
    private long firstRequest = -1;
    /** When the first visitor of this server joined the queue: from then on it moves. */
    private long moving = -1;
    private int letIn;

    public QueueServer(int port) {
        this.port = port;
    }

    public QueueServer ahead(int n) { ahead = n; return this; }
    public QueueServer tps(double t) { tps = t; return this; }
    public QueueServer opensAfter(long ms) { opensAfterMs = ms; return this; }
    public QueueServer block(boolean b) { block = b; return this; }

    public QueueServer start() throws IOException {
        started = System.currentTimeMillis();
        for (int i = 1; i <= ahead; i++) queue.add("other-" + i);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ts.wseq", this::queue);
        server.createContext("/", this::page);
        server.start();
        log("listening on 127.0.0.1:" + port + " (ahead " + ahead + ", tps " + tps + ", opens after "
                + opensAfterMs + " ms" + (block ? ", blocking" : "") + ")");
        return this;
    }

    /** The port listened on (the one given, or the free one taken for 0). */
    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private synchronized void queue(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        long now = System.currentTimeMillis();
        if (firstRequest < 0) firstRequest = now;
        long opensAt = firstRequest + opensAfterMs;
        letInUpTo(now);
        String opcode = q.getOrDefault("opcode", "");
        String key = q.get("key");
        String answer;
        switch (opcode) {
            case "5001":
                if (block) {
                    answer = "301:msg=blocked&vwr_html=" + page("block.html");
                } else if (now < opensAt) {
                    // The window begins a second before the start: the app's clock follows the server's Date
                    // header, which drops the milliseconds.
                    answer = "201:msg=not+open&pre_begin_ts=" + (started / 1000 - 1) * 1000 + "&pre_end_ts=" + opensAt
                            + "&vwr_html=" + page("pre.html");
                } else if (queue.isEmpty()) {
                    key = newKey();
                    inside.add(key);
                    answer = "200:key=" + key + "&nwait=0&nnext=0";
                } else {
                    key = newKey();
                    queue.add(key);
                    if (moving < 0) moving = now;
                    answer = waiting(key);
                }
                break;
            case "5002":
                if (inside.contains(key)) answer = "200:key=" + key + "&nwait=0&nnext=" + queue.size();
                else if (queue.contains(key)) answer = waiting(key);
                else answer = "505:msg=no+such+key";
                break;
            case "5003":
                answer = inside.contains(key) ? "200:key=" + key : "505:msg=no+such+key";
                break;
            case "5004":
                answer = inside.remove(key) || queue.remove(key) ? "200:msg=returned" : "505:msg=no+such+key";
                break;
            default:
                answer = "507:msg=unknown+opcode";
        }
        log(opcode + " " + (key == null ? q.getOrDefault("sid", "") + "/" + q.getOrDefault("aid", "") : key) + " -> " + answer);
        send(ex, 200, "text/plain", answer);
    }

    /** The queue moves: since the first visitor joined it, `tps` visitors a second are let in from its head. */
    private void letInUpTo(long now) {
        if (moving < 0) return;
        int due = (int) ((now - moving) / 1000.0 * tps);
        while (letIn < due && !queue.isEmpty()) {
            String key = queue.poll();
            if (!key.startsWith("other-")) inside.add(key);
            letIn++;
        }
    }

    private String waiting(String key) {
        int position = 0;
        for (String k : queue) {
            if (k.equals(key)) break;
            position++;
        }
        int behind = queue.size() - position - 1;
        return "201:key=" + key + "&nwait=" + position + "&nnext=" + behind + "&tps=" + tps
                + "&live_message=" + URLEncoder.encode("You are number " + (position + 1), StandardCharsets.UTF_8)
                + "&vwr_html=" + page("wait.html");
    }

    private String newKey() {
        return "K" + keys.incrementAndGet();
    }

    /** The URL of one of this server's pages, encoded so that the answer's ':' '&' '=' stay separators. */
    private String page(String name) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        return URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    private void page(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        String title;
        switch (name) {
            case "wait.html": title = "Please wait"; break;
            case "pre.html": title = "Opening soon"; break;
            case "block.html": title = "Service blocked"; break;
            case "error.html": title = "Access refused"; break;
            default: send(ex, 404, "text/plain", "not found"); return;
        }
        send(ex, 200, "text/html", "<html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1></body></html>");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] p = pair.split("=", 2);
            q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void log(String line) {
        System.out.println("queue: " + line);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> a = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            String name = args[i].replaceFirst("^--", "");
            if (name.equals("block")) a.put(name, "true");
            else a.put(name, args[++i]);
        }
        new QueueServer(Integer.parseInt(a.getOrDefault("port", "18081")))
                .ahead(Integer.parseInt(a.getOrDefault("ahead", "0")))
                .tps(Double.parseDouble(a.getOrDefault("tps", "1")))
                .opensAfter((long) (Double.parseDouble(a.getOrDefault("opens-after", "0")) * 1000))
                .block(a.containsKey("block"))
                .start();
    }
}
