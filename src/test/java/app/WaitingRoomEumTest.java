package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.quavifen.QuavifenWebView;
import host.Host;
import host.RecordingWebView;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import standin.QueueServer;

/**
 * Issue 9: the waiting room and the EUM telemetry that the Application starts, against the stand-ins
 * on the ports of strings.xml (queue 18081, EUM 18082). Each test starts its stand-ins, then the app.
 * The SDK objects live as long as the test JVM, while each test is a new start of the app; EumSdk stays
 * initialized once it was, so the EUM test whose settings fetch fails runs first (names sort the order).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WaitingRoomEumTest {
    private Host host;
    private QueueServer queue;

    @Before
    public void clear() {
        Host.lines.clear();
    }

    @After
    public void stopStandIns() {
        if (queue != null) queue.stop();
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
    public void waitingRoomCountsDownShowsTheQueueAndClosesWhenLetIn() throws Exception {
        // Closed for 10 s from the first request, then 3 others ahead, let in at 1 a second.
        queue = new QueueServer(18081).opensAfter(10000).ahead(3).tps(1).start();
        host = new Host().start();
        assertTrue(all(), until(() -> all().contains("activity: com.quavifen.QuavifenWebView {projectKey=project1"), 10000));
        assertTrue(all(), all().contains("status=PRE_WAIT}"));
        host.step("open");
        Activity room = host.top();
        assertTrue(room instanceof QuavifenWebView);
        assertTrue(all(), until(room::isFinishing, 25000));
        String out = all();
        assertTrue(out, out.matches("(?s).*js: javascript:setCountdown\\('00', '00', '00', '0[1-9]'\\).*"));
        assertTrue(out, out.contains("js: javascript:setCountdown('00', '00', '00', '00')"));
        assertTrue(out, out.contains("js: javascript:setVWRControlType('session')"));
        assertTrue(out, out.matches("(?s).*js: javascript:setVWRMetrics\\('00:00:0([1-3])', 0, \\1, 0\\).*"));
        assertTrue(out, out.contains("js: javascript:setLiveMessage('You are number "));
    }

    @Test
    public void waitingRoomShowsTheBlockPageWhenBlocked() throws Exception {
        queue = new QueueServer(18081).block(true).start();
        host = new Host().start();
        assertTrue(all(), until(() -> all().contains("status=BLOCK}"), 10000));
        host.step("open");
        Activity room = host.top();
        assertTrue(all(), until(() -> shadowOf(webViewOf(room)).getLastLoadDataWithBaseURL() != null, 5000));
        assertTrue(shadowOf(webViewOf(room)).getLastLoadDataWithBaseURL().data.contains("<h1>Service blocked</h1>"));
        assertFalse(room.isFinishing());
    }

    @Test
    public void waitingRoomUnreachableLetsTheVisitorThrough() {
        host = new Host().start();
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
