package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.quavifen.QuavifenWebView;
import host.Host;
import host.RecordingWebView;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowResources;
import standin.EumServer;
import standin.QueueServer;

/**
 * The waiting room and the EUM telemetry that the Application starts, against the stand-ins.
 * Each test starts its stand-ins on free ports and points the app's settings there (apps of other runs on
 * this machine use the ports of strings.xml), then starts the app: the Application is made when the host
 * starts, not before the test, since its EUM settings fetch needs the stand-in.
 * The SDK objects live as long as the test JVM, while each test is a new start of the app; EumSdk stays
 * initialized once it was, so the EUM test whose settings fetch fails runs first (names sort the order).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, WaitingRoomEumTest.PointedResources.class})
@LazyApplication(LazyLoad.ON)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WaitingRoomEumTest {
    private Host host;
    private QueueServer queue;
    private EumServer eum;

    /** The app's resources, with the QuaviFen and EUM server settings of strings.xml pointed at other ports. */
    @Implements(Resources.class)
    public static class PointedResources extends ShadowResources {
        static int queuePort, eumPort;
        @RealObject private Resources res;

        @Implementation
        protected String getString(int id) {
            String value = res.getText(id).toString();
            if (!res.getResourceEntryName(id).matches("quavifen_.*_url|eum_.*_url")) return value;
            return value.replace(":18081/", ":" + queuePort + "/").replace(":18082/", ":" + eumPort + "/");
        }
    }

    /** A port nothing listens on. */
    private static int deadPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private void start(int queuePort, int eumPort) {
        PointedResources.queuePort = queuePort;
        PointedResources.eumPort = eumPort;
        host = new Host().start();
    }

    /** The process starts and the EUM settings come (the fetch gives up after 1 s) before the first screen. */
    private void startAfterSettings(int queuePort, int eumPort) throws InterruptedException {
        PointedResources.queuePort = queuePort;
        PointedResources.eumPort = eumPort;
        RuntimeEnvironment.getApplication();
        Thread.sleep(2000);
        start(queuePort, eumPort);
    }

    @Before
    public void clear() {
        Host.lines.clear();
    }

    @After
    public void stopStandIns() {
        if (queue != null) queue.stop();
        if (eum != null) eum.stop();
    }

    private String all() {
        return String.join("\n", Host.lines);
    }

    /** Lets the app run until the condition holds, at most maxMs. */
    private boolean until(BooleanSupplier condition, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) host.settle(200);
        return condition.getAsBoolean();
    }

    /** The room's WebView: the one view in its content. */
    private static WebView webViewOf(Activity room) {
        ViewGroup content = room.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void eumFailedSettingsSendNothingAndAppStarts() throws Exception {
        eum = new EumServer(0).failing(true).start();
        startAfterSettings(deadPort(), eum.port());
        host.step("wait 1500");
        assertTrue(host.top().getClass().getName().endsWith("SlideFragmentActivity"));
        assertTrue(all().contains("served: http://localhost/index.html 200 text/html"));
        assertEquals(0, eum.kept().size());
    }

    /** What the collector kept, one line a payload: its event, with the screen or the error it names. */
    private List<String> sent() {
        List<String> out = new ArrayList<>();
        try {
            for (String body : eum.kept()) {
                JSONArray payloads = new JSONArray(body);
                for (int i = 0; i < payloads.length(); i++) {
                    JSONObject p = payloads.getJSONObject(i);
                    String line = p.getJSONObject("app").getString("client_id") + " " + p.getJSONObject("event").getString("type");
                    if (p.has("error")) line += " " + p.getJSONObject("error").getString("type") + " " + p.getJSONObject("error").getString("message");
                    else if (p.has("view")) line += " " + p.getJSONObject("view").getString("type") + " " + p.getJSONObject("view").getString("name");
                    out.add(line);
                }
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return out;
    }

    @Test
    public void eumOnSendsSessionScreensAndError() throws Exception {
        eum = new EumServer(0).start();
        startAfterSettings(deadPort(), eum.port());
        assertTrue(String.valueOf(sent()), until(() -> sent().contains("eum-client-local view fragment SplashFragment"), 5000));
        Thread worker = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker");
        worker.start();
        worker.join();
        assertTrue(String.valueOf(sent()), until(() -> sent().size() == 4, 5000));
        // Each payload is posted on its own, so they may come in any order.
        assertEquals(Set.of("eum-client-local session_start",
                "eum-client-local view activity SlideFragmentActivity",
                "eum-client-local view fragment SplashFragment",
                "eum-client-local error java.lang.IllegalStateException boom"), new HashSet<>(sent()));
    }

    @Test
    public void waitingRoomCountsDownShowsTheQueueAndClosesWhenLetIn() throws Exception {
        // Closed for 20 s from the first request, then 3 others ahead, let in at 1 a second.
        queue = new QueueServer(0).opensAfter(20000).ahead(3).tps(1).start();
        start(queue.port(), deadPort());
        assertTrue(all(), until(() -> all().contains("activity: com.quavifen.QuavifenWebView {projectKey=project1"), 10000));
        assertTrue(all(), all().contains("status=PRE_WAIT}"));
        host.step("open");
        Activity room = host.top();
        assertTrue(room instanceof QuavifenWebView);
        assertTrue(all(), until(room::isFinishing, 40000));
        String out = all();
        assertTrue(out, out.matches("(?s).*js: javascript:setCountdown\\('00', '00', '00', '0[1-9]'\\).*"));
        assertTrue(out, out.contains("js: javascript:setCountdown('00', '00', '00', '00')"));
        assertTrue(out, out.contains("js: javascript:setVWRControlType('session')"));
        assertTrue(out, out.matches("(?s).*js: javascript:setVWRMetrics\\('00:00:0([1-3])', 0, \\1, 0\\).*"));
        assertTrue(out, out.contains("js: javascript:setLiveMessage('You are number "));
    }

    @Test
    public void waitingRoomShowsTheBlockPageWhenBlocked() throws Exception {
        queue = new QueueServer(0).block(true).start();
        start(queue.port(), deadPort());
        assertTrue(all(), until(() -> all().contains("status=BLOCK}"), 10000));
        host.step("open");
        Activity room = host.top();
        assertTrue(all(), until(() -> shadowOf(webViewOf(room)).getLastLoadDataWithBaseURL() != null, 5000));
        assertTrue(shadowOf(webViewOf(room)).getLastLoadDataWithBaseURL().data.contains("<h1>Service blocked</h1>"));
        assertFalse(room.isFinishing());
    }

    @Test
    public void waitingRoomUnreachableLetsTheVisitorThrough() throws Exception {
        start(deadPort(), deadPort());
        assertTrue(until(() -> ShadowLog.getLogsForTag("QuaviFen").size() >= 3, 10000));
        assertFalse(all(), all().contains("com.quavifen.QuavifenWebView"));
        assertTrue(host.top().getClass().getName().endsWith("SlideFragmentActivity"));
        assertTrue(all().contains("served: http://localhost/index.html 200 text/html"));
        // The host's device reports no network, so the error handler takes its offline path, then the visitor goes on.
        String log = ShadowLog.getLogsForTag("QuaviFen").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
        assertTrue(log, log.contains("Request failed with \"ConnectException\""));
        assertTrue(log, log.endsWith("Queue server not reached (1001 Network Not Connected): the visitor goes on."));
    }
}
