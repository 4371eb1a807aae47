/*
 * Checks the dialog, progress and small device plugins by sending bridge requests and comparing
 * the exact lines the host records: dialogs, started activities and JavaScript answers. Most
 * assertions use assertEquals on the whole output, so any extra recorded line fails the test.
 * Intents held inside choosers are read back through shared and host.lastStarted, and window and
 * dialog state through the top activity.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity;
import host.Host;
import host.RecordingWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Dialogs, progress and the small device plugins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DevicePluginsTest extends HostTest {
    private static String answer(String callback) {
        // The exact script line for an answer with an empty message and an empty third object.
        return "js: javascript:bizMOBCore.CallbackManager.responser({callback:'" + callback + "'}, {message:{}}, {});";
    }

    @Test
    public void messageBoxAlertConfirmAndListSendTheTappedButtonsCallback() {
        String out = after("{\"id\":\"POPUP_MESSAGE_BOX\",\"param\":{\"title\":\"T\",\"message\":\"M\",\"buttons\":[{\"text\":\"OK\",\"callback\":\"ok1\"}]}}");
        // With one button the box is an alert showing that button alone.
        assertEquals("dialog: T | M [OK]", out);
        assertEquals(answer("ok1"), after("click OK"));
        out = after("{\"id\":\"POPUP_MESSAGE_BOX\",\"param\":{\"title\":\"T\",\"message\":\"M\",\"buttons\":[{\"text\":\"No\",\"callback\":\"no2\"},{\"text\":\"Yes\",\"callback\":\"yes2\"}]}}");
        // With two buttons the recorded dialog shows them in the reverse of the request order.
        assertEquals("dialog: T | M [Yes] [No]", out);
        assertEquals(answer("no2"), after("click No"));
        out = after("{\"id\":\"POPUP_MESSAGE_BOX\",\"param\":{\"title\":\"T\",\"message\":\"M\",\"buttons\":[{\"text\":\"a\",\"callback\":\"a3\"},{\"text\":\"b\",\"callback\":\"b3\"},{\"text\":\"c\",\"callback\":\"c3\"}]}}");
        // With three or more buttons the box becomes a list: title and message are joined as "TM",
        // and the message part is left empty.
        assertEquals("dialog: TM |  [a] [b] [c]", out);
        assertEquals(answer("c3"), after("click c"));
    }

    @Test
    public void messageBoxWithNoButtonsShowsNothing() {
        // With no buttons nothing is shown and no line is recorded.
        assertEquals("", after("{\"id\":\"POPUP_MESSAGE_BOX\",\"param\":{\"title\":\"T\",\"message\":\"M\"}}"));
    }

    @Test
    public void progressShowsUpdatesAndDismissesTheActivitysDialogs() {
        // The activity owns the progress dialogs, so its getters let the test check whether they
        // are showing.
        BMCFragmentActivity a = (BMCFragmentActivity) host.top();
        String out = after("{\"id\":\"SHOW_PROGRESS\",\"param\":{\"callback\":\"p1\",\"type\":\"progress\",\"title\":\"T\",\"message\":\"loading\"}}");
        assertTrue(out, out.contains("dialog: T | loading"));
        // The answer echoes the request's params under data.
        assertTrue(out, out.contains("responser({callback:'p1'}, {message:{\"result\":true,\"data\":{\"callback\":\"p1\",\"type\":\"progress\""));
        assertTrue(a.getProgressDialog().isShowing());
        after("{\"id\":\"DISMISS_PROGRESS\",\"param\":{\"type\":\"progress\"}}");
        assertTrue(!a.getProgressDialog().isShowing());
        out = after("{\"id\":\"SHOW_PROGRESS\",\"param\":{\"type\":\"progress_bar\",\"title\":\"Down\",\"message\":\"m\"}}");
        assertTrue(out, out.contains("dialog: Down | m"));
        after("{\"id\":\"UPDATE_PROGRESS\",\"param\":{\"percent\":40}}");
        // percent sets the bar's progress directly, so 40 reads back as 40.
        assertEquals(40, ((ProgressDialog) a.getProgressBar()).getProgress());
        after("{\"id\":\"DISMISS_PROGRESS\",\"param\":{\"type\":\"progress_bar\"}}");
        assertTrue(!a.getProgressBar().isShowing());
        out = after("{\"id\":\"SHOW_PROGRESS\",\"param\":{}}");
        // With no params, the dialog has an empty title and the message "Please wait".
        assertTrue(out, out.contains("dialog:  | Please wait"));
        after("{\"id\":\"DISMISS_PROGRESS\",\"param\":{}}");
        assertTrue(!a.getProgressDialog().isShowing());
    }

    @Test
    public void browserMapDialerSmsAndShareStartTheirIntents() {
        assertEquals("activity: android.intent.action.VIEW https://example.com/ {}",
                after("{\"id\":\"EXTERNAL_BROWSER\",\"param\":{\"url\":\"https://example.com/\"}}"));
        // The location is URL-encoded into a geo: query, so its space becomes %20.
        assertEquals("activity: android.intent.action.VIEW geo:0,0?q=Tokyo%20Station {}",
                after("{\"id\":\"SHOW_MAP\",\"param\":{\"location\":\"Tokyo Station\"}}"));
        // Dashes are removed from the number in the tel: URI.
        assertEquals("activity: android.intent.action.DIAL tel:0312345678 {}",
                after("{\"id\":\"TEL\",\"param\":{\"number\":\"03-1234-5678\"}}"));
        // The message is trimmed, so " hello " becomes "hello", and the number loses its dashes.
        assertEquals("activity: android.intent.action.SENDTO smsto:0312345678 {sms_body=hello}",
                after("{\"id\":\"SMS\",\"param\":{\"number\":\"03-1234-5678\",\"message\":\" hello \"}}"));
        assertEquals("hi", shared("{\"type\":\"text\",\"text\":\"hi\",\"title\":\"Send\"}", "Send").getStringExtra(Intent.EXTRA_TEXT));
        // With no title given, the chooser title defaults to "Share".
        assertEquals(Uri.parse("content://x/a.png"), shared("{\"type\":\"image\",\"image\":\"content://x/a.png\"}", "Share").getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("video/*", shared("{\"type\":\"video\",\"video\":\"content://x/a.mp4\"}", "Share").getType());
        java.io.File f = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "a.txt");
        // A file path is mapped to a FileProvider content URI under the files/ root.
        assertEquals(Uri.parse("content://jp.co.burgerkingjapan.fileprovider/files/a.txt"),
                shared("{\"type\":\"file\",\"file\":\"" + f.getAbsolutePath() + "\"}", "Share").getParcelableExtra(Intent.EXTRA_STREAM));
        // An unknown type answers ERR001 and starts no chooser.
        assertEquals("js: javascript:bizMOBCore.CallbackManager.responser({callback:'s9'}, {message:{\"result\":false,\"error\":{\"code\":\"ERR001\",\"message\":\"Parameter error\"}}}, {});",
                after("{\"id\":\"SHARE_SNS\",\"param\":{\"callback\":\"s9\",\"type\":\"nope\"}}"));
        String out = after("{\"id\":\"SHARE_URL\",\"param\":{\"url\":\"https://example.com/x\"}}");
        assertTrue(out, out.startsWith("activity: android.intent.action.CHOOSER ") && out.endsWith("android.intent.extra.TITLE=https://example.com/x}"));
        // SHARE_URL uses the URL both as the chooser title and as the shared text.
        assertEquals("https://example.com/x", host.lastStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A SHARE_SNS request with that param: the chooser it starts, titled title, and the SEND intent in it. */
    private Intent shared(String param, String title) {
        String out = after("{\"id\":\"SHARE_SNS\",\"param\":" + param + "}");
        assertTrue(out, out.startsWith("activity: android.intent.action.CHOOSER ") && out.endsWith("android.intent.extra.TITLE=" + title + "}"));
        // The chooser carries the SEND intent in EXTRA_INTENT.
        Intent send = host.lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void smsWithNoSmsAppAnswersItsError() {
        // A device without the SMS app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(Host.SMS_APP);
        assertEquals("js: javascript:bizMOBCore.CallbackManager.responser({callback:'m1'}, {message:{\"result\":false,\"error\":{\"code\":\"PLG001\",\"message\":\"Not available SMS.\"}}}, {});",
                after("{\"id\":\"SMS\",\"param\":{\"callback\":\"m1\",\"number\":\"1\"}}"));
    }

    @Test
    public void checkPushAnswersWhetherNotificationsAreOnAndOpensTheirSettings() {
        assertEquals("js: javascript:bizMOBCore.CallbackManager.responser({callback:'n1'}, {message:{\"result\":false}}, {});",
                after("notifications off", "{\"id\":\"CHECK_PUSH\",\"param\":{\"callback\":\"n1\"}}"));
        assertEquals("js: javascript:bizMOBCore.CallbackManager.responser({callback:'n1'}, {message:{\"result\":true}}, {});",
                after("notifications on", "{\"id\":\"CHECK_PUSH\",\"param\":{\"callback\":\"n1\"}}"));
        // type setting opens the app's notification settings with its package as an extra.
        assertEquals("activity: android.settings.APP_NOTIFICATION_SETTINGS {android.provider.extra.APP_PACKAGE=jp.co.burgerkingjapan}",
                after("{\"id\":\"CHECK_PUSH\",\"param\":{\"type\":\"setting\"}}"));
    }

    @Test
    public void brightnessSetsTheWindowAndKeepsTheScreenOnThenResets() {
        android.view.Window w = host.top().getWindow();
        assertEquals("js: javascript:bizMOBCore.CallbackManager.responser({callback:'b1'}, {message:{\"result\":true}}, {});",
                after("{\"id\":\"BRIGHTNESS\",\"param\":{\"callback\":\"b1\",\"type\":\"set\",\"brightness\":0.8,\"stopAutosleep\":true}}"));
        assertEquals(0.8f, w.getAttributes().screenBrightness, 0.001f);
        // stopAutosleep true sets FLAG_KEEP_SCREEN_ON on the window.
        assertTrue((w.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        after("{\"id\":\"BRIGHTNESS\",\"param\":{\"type\":\"reset\"}}");
        // -1 is WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, so the window goes back to
        // the system brightness.
        assertEquals(-1f, w.getAttributes().screenBrightness, 0.001f);
        assertEquals(0, w.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void shakingTrueGivesThePageOnShakeDetectAndFalseStopsIt() {
        // Switching shake on sends no answer.
        assertEquals("", after("{\"id\":\"SHAKE\",\"param\":{\"shaking\":true}}"));
        // A shake reaches the page through EventManager as onShakeDetect, not through
        // CallbackManager.
        assertEquals("js: javascript:bizMOBCore.EventManager.responser({eventname:'onShakeDetect'}, {message:{\"type\":\"Shake\"}});",
                after("shake"));
        // The wait gives the switch-off time to take effect before the next shake.
        after("{\"id\":\"SHAKE\",\"param\":{\"shaking\":false}}", "wait 600");
        assertEquals("", after("shake"));
    }

    @Test
    public void openSettingOpensTheSystemSettings() {
        assertEquals("activity: android.settings.SETTINGS {}", after("{\"id\":\"OPEN_SETTING\",\"param\":{}}"));
    }

    @Test
    public void checkProxyAnswersFromTheProxySetting() {
        // The host step sets a proxy host and port; a bare "proxy" clears it, and isProxy then
        // turns false.
        assertEquals("js: javascript:bizMOBCore.CallbackManager.responser({callback:'x1'}, {message:{\"result\":true,\"isProxy\":true}}, {});",
                after("proxy 10.0.0.1 8080", "{\"id\":\"CHECK_PROXY\",\"param\":{\"callback\":\"x1\"}}"));
        assertEquals("js: javascript:bizMOBCore.CallbackManager.responser({callback:'x1'}, {message:{\"result\":true,\"isProxy\":false}}, {});",
                after("proxy", "{\"id\":\"CHECK_PROXY\",\"param\":{\"callback\":\"x1\"}}"));
    }
}
