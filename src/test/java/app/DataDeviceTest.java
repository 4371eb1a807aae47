package app;

import static org.junit.Assert.assertTrue;

import host.Host;
import host.RecordingWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** SQLite, contacts, location, crash logs and the log viewer: issue 6's jobs, through the app as the host runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DataDeviceTest {
    private Host host;

    @Before
    public void start() {
        Host.lines.clear();
        host = new Host().start();
    }

    private String after(String request) {
        int from = Host.lines.size();
        host.step(request);
        return String.join("\n", Host.lines.subList(from, Host.lines.size()));
    }

    private int calls;

    /** Sends a request and lets the app run until the page got its answer (at most 5 s). */
    private String call(String id, String param) {
        String cb = "cb" + (++calls);
        String out = after("{\"id\":\"" + id + "\",\"param\":{\"callback\":\"" + cb + "\"" + (param.isEmpty() ? "" : "," + param) + "}}");
        for (int i = 0; i < 25 && !out.contains("{callback:'" + cb + "'}"); i++) out += after("wait 200");
        return out;
    }

    @Test
    public void sqliteOpensWritesSelectsRunsTransactionsAndCloses() {
        assertTrue(call("OPEN_DATABASE", "\"db_name\":\"test.db\"").contains("{message:{\"result\":true}}"));
        assertTrue(call("EXECUTE_SQL", "\"query\":\"CREATE TABLE t(id INTEGER, name TEXT)\"").contains("\"result\":true"));
        assertTrue(call("EXECUTE_SQL", "\"query\":\"INSERT INTO t VALUES(?,?)\",\"bind_array\":[1,\"one\"]").contains("\"affected_number\":1"));
        assertTrue(call("EXECUTE_BATCH_SQL", "\"query\":\"INSERT INTO t VALUES(?,?)\",\"bind_array\":[[2,\"two\"],[3,\"three\"]]").contains("\"affected_number\":2"));
        // given and committed
        assertTrue(call("BEGIN_TRANSACTION", "").contains("\"result\":true"));
        call("EXECUTE_SQL", "\"query\":\"INSERT INTO t VALUES(?,?)\",\"bind_array\":[4,\"four\"]");
        assertTrue(call("SET_TRANSACTION_SUCCESSFUL", "").contains("\"result\":true"));
        assertTrue(call("END_TRANSACTION", "").contains("\"result\":true"));
        assertTrue(call("BEGIN_TRANSACTION", "").contains("\"result\":true"));
        call("EXECUTE_SQL", "\"query\":\"INSERT INTO t VALUES(?,?)\",\"bind_array\":[5,\"five\"]");
        assertTrue(call("COMMIT_TRANSACTION", "").contains("\"result\":true"));
        // rolled back: gone
        assertTrue(call("BEGIN_TRANSACTION", "").contains("\"result\":true"));
        call("EXECUTE_SQL", "\"query\":\"INSERT INTO t VALUES(?,?)\",\"bind_array\":[6,\"six\"]");
        assertTrue(call("ROLLBACK_TRANSACTION", "").contains("\"result\":true"));
        String rows = call("EXECUTE_SELECT", "\"query\":\"SELECT id, name FROM t WHERE id > ? ORDER BY id\",\"bind_array\":[0]");
        assertTrue(rows, rows.contains("\"rows\":[{\"id\":\"1\",\"name\":\"one\"},{\"id\":\"2\",\"name\":\"two\"},{\"id\":\"3\",\"name\":\"three\"},"
                + "{\"id\":\"4\",\"name\":\"four\"},{\"id\":\"5\",\"name\":\"five\"}]"));
        assertTrue(call("CLOSE_DATABASE", "").contains("{message:{\"result\":true}}"));
        String closed = call("EXECUTE_SELECT", "\"query\":\"SELECT * FROM t\"");
        assertTrue(closed, closed.contains("\"result\":false") && closed.contains("Database open required."));
    }
}
