package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity;
import host.Host;
import host.RecordingWebView;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Dialogs, progress and the small device plugins: issue 4's jobs 3, 5, 6, 7, 9, 10 and 11. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DevicePluginsTest {
    private Host host;

    @Before
    public void start() {
        Host.lines.clear();
        host = new Host().start();
    }

    private List<String> since(int from) {
        return Host.lines.subList(from, Host.lines.size()).stream().collect(Collectors.toList());
    }

    private String after(String request) {
        int from = Host.lines.size();
        host.step(request);
        return String.join("\n", since(from));
    }

    private static String answer(String callback) {
        return "js: javascript:bizMOBCore.CallbackManager.responser({callback:'" + callback + "'}, {message:{}}, {});";
    }

    @Test
    public void messageBoxAlertConfirmAndListSendTheTappedButtonsCallback() {
        String out = after("{\"id\":\"POPUP_MESSAGE_BOX\",\"param\":{\"title\":\"T\",\"message\":\"M\",\"buttons\":[{\"text\":\"OK\",\"callback\":\"ok1\"}]}}");
        assertEquals("dialog: T | M [OK]", out);
        assertEquals(answer("ok1"), after("click OK"));
        out = after("{\"id\":\"POPUP_MESSAGE_BOX\",\"param\":{\"title\":\"T\",\"message\":\"M\",\"buttons\":[{\"text\":\"No\",\"callback\":\"no2\"},{\"text\":\"Yes\",\"callback\":\"yes2\"}]}}");
        assertEquals("dialog: T | M [Yes] [No]", out);
        assertEquals(answer("no2"), after("click No"));
        after("{\"id\":\"POPUP_MESSAGE_BOX\",\"param\":{\"title\":\"T\",\"message\":\"M\",\"buttons\":[{\"text\":\"a\",\"callback\":\"a3\"},{\"text\":\"b\",\"callback\":\"b3\"},{\"text\":\"c\",\"callback\":\"c3\"}]}}");
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("TM", shadowOf(list).getTitle().toString());
        int from = Host.lines.size();
        shadowOf(list).clickOnItem(2);
        host.settle(5000);
        assertEquals(answer("c3"), String.join("\n", since(from)));
    }

    @Test
    public void messageBoxWithNoButtonsShowsNothing() {
        assertEquals("", after("{\"id\":\"POPUP_MESSAGE_BOX\",\"param\":{\"title\":\"T\",\"message\":\"M\"}}"));
    }

    @Test
    public void progressShowsUpdatesAndDismissesTheActivitysDialogs() {
        BMCFragmentActivity a = (BMCFragmentActivity) host.top();
        String out = after("{\"id\":\"SHOW_PROGRESS\",\"param\":{\"callback\":\"p1\",\"type\":\"progress\",\"title\":\"T\",\"message\":\"loading\"}}");
        assertTrue(out, out.contains("dialog: T | loading"));
        assertTrue(out, out.contains("responser({callback:'p1'}, {message:{\"result\":true,\"data\":{\"callback\":\"p1\",\"type\":\"progress\""));
        assertTrue(a.getProgressDialog().isShowing());
        after("{\"id\":\"DISMISS_PROGRESS\",\"param\":{\"type\":\"progress\"}}");
        assertTrue(!a.getProgressDialog().isShowing());
        out = after("{\"id\":\"SHOW_PROGRESS\",\"param\":{\"type\":\"progress_bar\",\"title\":\"Down\",\"message\":\"m\"}}");
        assertTrue(out, out.contains("dialog: Down | m"));
        after("{\"id\":\"UPDATE_PROGRESS\",\"param\":{\"percent\":40}}");
        assertEquals(40, ((ProgressDialog) a.getProgressBar()).getProgress());
        after("{\"id\":\"DISMISS_PROGRESS\",\"param\":{\"type\":\"progress_bar\"}}");
        assertTrue(!a.getProgressBar().isShowing());
        out = after("{\"id\":\"SHOW_PROGRESS\",\"param\":{}}");
        assertTrue(out, out.contains("dialog:  | Please wait"));
        after("{\"id\":\"DISMISS_PROGRESS\",\"param\":{}}");
        assertTrue(!a.getProgressDialog().isShowing());
    }
}
