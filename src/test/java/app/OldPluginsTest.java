package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.manager.BMCManager;
import host.Host;
import host.RecordingWebView;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** OLD Java plugins built on the one BMCPlugin. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class OldPluginsTest extends HostTest {
    /** Plays a step, then waits (at most 10 s) until the plugin, which answers nothing, has done its part. */
    private void stepUntil(String line, BooleanSupplier done) {
        host.step(line);
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) host.settle(100);
    }

    @Test
    public void mstorageKeepsWhatIsSetAndRemoveRemovesIt() {
        Map<String, String> m = BMCManager.INSTANCE.getMStorage();
        stepUntil("{\"id\":\"SET_MSTORAGE\",\"param\":{\"data\":[{\"key\":\"a\",\"value\":\"1\"},{\"key\":\"b\",\"value\":\"2\"}]}}",
                () -> m.containsKey("b"));
        assertEquals("1", m.get("a"));
        String out = shownAgain();
        assertTrue(out, out.contains("js: javascript:bizMOB.MStorage = {\"a\":\"1\",\"b\":\"2\"}"));
        stepUntil("{\"id\":\"REMOVE_MSTORAGE\",\"param\":{\"data\":[\"a\"]}}", () -> !m.containsKey("a"));
        out = shownAgain();
        assertTrue(out, out.contains("js: javascript:bizMOB.MStorage = {\"b\":\"2\"}"));
    }

    /** What the page gets when it is shown again, after another page is shown above it and popped. */
    private String shownAgain() {
        int from = Host.lines.size();
        stepUntil("{\"id\":\"SHOW_WEB\",\"param\":{\"target_page\":\"page2.html\",\"page_name\":\"page2\"}}", () -> BMCInit.fragmentList.size() == 2);
        stepUntil("{\"id\":\"POP_VIEW\",\"param\":{}}", () -> BMCInit.fragmentList.size() == 1);
        return since(from);
    }
}
