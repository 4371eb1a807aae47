package standin.viewer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the bizMOB viewer's log server, which can't be had here: a socket.io server (Engine.IO
 * 4 over HTTP long-polling, no upgrade) at {@code /socket.io/}, with the viewer's rooms. A device
 * emits "create" and gets a new room ("create" {roomName}); it emits "join" {roomName} and gets
 * "welcome" {socketId} for a room that exists, "joinFail" otherwise; then it sends "welcome" (its
 * device info and plugin ids) and its "log" lines, which the room keeps. {@link #callPlugin} sends a
 * plugin call to the devices of a room, as the viewer's page does.
 *
 * <p>Start: {@code java ... standin.viewer.ViewerServer [PORT]} (default 3000), on 127.0.0.1; it prints what
 * the rooms get, and a line {@code ROOM JSON} on its input is a plugin call to that room's device.
 */
public class ViewerServer {
    /** One Engine.IO session: the packets waiting for the client's next poll. */
    static final class Session {
        final String sid = UUID.randomUUID().toString().replace("-", "");
        final String socketId = UUID.randomUUID().toString().replace("-", "");
        final BlockingQueue<String> out = new LinkedBlockingQueue<>();
        volatile boolean open = true;
        volatile int room = -1;
    }

    /** A room: the device info its device sent and the events (log lines) it got, in order. */
    public static final class Room {
        public volatile JSONObject welcome;
        public final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<>());
    }

    public final Map<Integer, Room> rooms = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger nextRoom = new AtomicInteger(1000);
    private final HttpServer http;
    /** Set by main: what each room gets is printed, as the viewer's page shows it. */
    private volatile boolean print;

    private ViewerServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/socket.io/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-viewer");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    public static ViewerServer start(int port) throws IOException {
        return new ViewerServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        for (Session s : sessions.values()) s.open = false;
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ViewerServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 3000);
        s.print = true;
        System.out.println("stand-in viewer server on http://127.0.0.1:" + s.port() + "/socket.io/");
        // The viewer's page: a line "ROOM {\"id\":...,\"param\":{...}}" sends that plugin call to the room's device.
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] p = line.trim().split(" ", 2);
            if (p.length == 2) s.callPlugin(Integer.parseInt(p[0]), new JSONObject(p[1]));
        }
        Thread.currentThread().join();
    }

    /** The viewer's part: sends a plugin call {id, param} to the devices that joined room. */
    public void callPlugin(int room, JSONObject call) {
        for (Session s : sessions.values()) if (s.room == room) emit(s, "callPlugin", call);
    }

    private static void emit(Session s, String event, Object data) {
        s.out.add("42" + new JSONArray().put(event).put(data));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = new java.util.HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) q.put(kv.substring(0, eq), java.net.URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
            if (!"4".equals(q.get("EIO")) || !"polling".equals(q.get("transport"))) {
                send(ex, 400, "{\"code\":3,\"message\":\"Bad request\"}");
                return;
            }
            String sid = q.get("sid");
            if (sid == null) {
                Session s = new Session();
                sessions.put(s.sid, s);
                send(ex, 200, "0" + new JSONObject().put("sid", s.sid).put("upgrades", new JSONArray())
                        .put("pingInterval", 25000).put("pingTimeout", 20000).put("maxPayload", 1000000));
                return;
            }
            Session s = sessions.get(sid);
            if (s == null || !s.open) {
                send(ex, 400, "{\"code\":1,\"message\":\"Session ID unknown\"}");
                return;
            }
            if (ex.getRequestMethod().equals("POST")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String packet : body.split("\u001e")) receive(s, packet);
                send(ex, 200, "ok");
                return;
            }
            // A poll: what is waiting, or a ping when nothing comes.
            String first = s.out.poll(20, TimeUnit.SECONDS);
            if (!s.open) {
                send(ex, 200, "1");
                return;
            }
            StringBuilder b = new StringBuilder(first == null ? "2" : first);
            String more;
            while ((more = s.out.poll()) != null) b.append('\u001e').append(more);
            send(ex, 200, b.toString());
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** One Engine.IO packet from the client. */
    private void receive(Session s, String packet) throws Exception {
        if (packet.isEmpty()) return;
        char type = packet.charAt(0);
        if (type == '1') {                       // close
            s.open = false;
            sessions.remove(s.sid);
        } else if (type == '4') {                // message: a socket.io packet
            String sio = packet.substring(1);
            if (sio.startsWith("0")) {           // connect to the main namespace
                s.out.add("40" + new JSONObject().put("sid", s.socketId));
            } else if (sio.startsWith("1")) {    // disconnect
                s.room = -1;
            } else if (sio.startsWith("2")) {    // event
                JSONArray ev = new JSONArray(sio.substring(sio.indexOf('[')));
                onEvent(s, ev.getString(0), ev.length() > 1 ? ev.get(1) : new JSONObject());
            }
        }
        // '3' (pong) keeps the session; nothing to do.
    }

    private void onEvent(Session s, String event, Object data) throws Exception {
        JSONObject in = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
        switch (event) {
            case "create": {
                int room = nextRoom.getAndIncrement();
                rooms.put(room, new Room());
                emit(s, "create", new JSONObject().put("roomName", room));
                if (print) System.out.println("room " + room + " created");
                break;
            }
            case "join": {
                int room = in.optInt("roomName", -1);
                if (!rooms.containsKey(room)) {
                    emit(s, "joinFail", new JSONObject().put("roomName", room).put("message", "no room " + room));
                    break;
                }
                s.room = room;
                emit(s, "welcome", new JSONObject().put("socketId", s.socketId));
                break;
            }
            default: {
                Room r = rooms.get(s.room);
                if (r == null) break;
                if (event.equals("welcome")) r.welcome = in;
                else r.logs.add(new JSONObject().put("event", event).put("data", in));
                if (print) System.out.println("room " + s.room + " " + event + ": " + in);
            }
        }
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
