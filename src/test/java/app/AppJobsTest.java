/*
 * Drives the app's plugins through the running host and checks what the page hears back. Most
 * steps are JSON requests whose id names a plugin and whose param carries a callback; other steps,
 * such as push, notification, open, result and location, play the person's or the device's part.
 * Host.lines is shared across the whole run, so each check notes its size first and reads only the
 * lines added afterwards. Replies appear as responser calls keyed by callback, built by answer,
 * and until keeps the app running when a reply arrives later.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import com.belrelor.oauth.MainActivity;
import com.braze.Braze;
import com.facebook.AccessToken;
import com.galvetia.bizmob.progress.CustomProgress;
import com.galvetia.bizmob.util.CustomAppConfig;
import com.galvetia.bizmob.util.CustomAppConfigReader;
import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.view.SplashFragment;
import com.galvetia.bizmob.burgerking_jp.SlideFragmentActivity;
import com.galvetia.bizmob.core.util.CryptoUtil;

import com.braze.ui.inappmessage.BrazeInAppMessageManager;
import com.galvetia.bizmob.burgerking_jp.InAppMessageListener;
import host.Host;
import host.RecordingWebView;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's own plugins, through the app as the host starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AppJobsTest extends HostTest {
    /**
     * Notes the size of Host.lines before stepping, runs every step in order, and returns only the
     * lines added since, joined by newlines.
     */
    @Override
    protected String after(String... steps) {
        // Taken before the first step, so lines from app start or earlier tests are never part of
        // the result.
        int from = Host.lines.size();
        for (String s : steps) host.step(s);
        // The device info script is long and said on every page load: left out of what is compared.
        return Host.lines.subList(from, Host.lines.size()).stream()
                .filter(l -> !l.startsWith("js: javascript:bizMOB.Device.Info")).collect(Collectors.joining("\n"));
    }

    /** Steps on (letting the app run) until the host has seen [text], at most 20 s. */
    private String until(String text, String... steps) {
        int from = Host.lines.size();
        String out = after(steps);
        // Each pass steps "wait 100" and rebuilds out from the same starting index, so text heard
        // during the first steps still counts; at most 100 passes run.
        for (int i = 0; i < 100 && !out.contains(text); i++) {
            host.step("wait 100");
            out = since(from);
        }
        return out;
    }

    /**
     * For "b2" this gives responser({callback:'b2'}, {message: and checks append the expected
     * JSON, so the key order in a reply is part of what is matched.
     */
    private static String answer(String callback) {
        return "responser({callback:'" + callback + "'}, {message:";
    }

    @Test
    public void brazeKeepsTheUserIdAnswersEachTypeAndReleasesInAppMessages() {
        // Before any request, the in-app message manager's listener is the app's
        // InAppMessageListener; the last check of this test requires it to be gone.
        assertTrue(BrazeInAppMessageManager.getInstance().getInAppMessageManagerListener() instanceof InAppMessageListener);
        // Eleven requests, b1 to b11, covering the user id, push status, event, purchase and six
        // attribute types.
        String out = after(
                "{\"id\":\"BRAZE\",\"param\":{\"type\":\"regist_user_id\",\"user_id\":\"u-42\",\"callback\":\"b1\"}}",
                "{\"id\":\"BRAZE\",\"param\":{\"type\":\"retrieve_user_id\",\"callback\":\"b2\"}}",
                "{\"id\":\"BRAZE\",\"param\":{\"type\":\"set_push_status\",\"push_state\":\"optedin\",\"callback\":\"b3\"}}",
                "{\"id\":\"BRAZE\",\"param\":{\"type\":\"log_event\",\"callback\":\"b4\",\"data\":{\"event_name\":\"order\",\"properties\":{\"shop\":\"s1\"}}}}",
                "{\"id\":\"BRAZE\",\"param\":{\"type\":\"log_purchase_data\",\"callback\":\"b5\",\"data\":{\"product_id\":\"p1\",\"currency\":\"JPY\",\"price\":390,\"quantity\":2}}}",
                "{\"id\":\"BRAZE\",\"param\":{\"type\":\"set_user_attribute\",\"callback\":\"b6\",\"data\":{\"attribute_key\":\"k\",\"attribute_type\":\"integer\",\"attribute_value\":3}}}",
                "{\"id\":\"BRAZE\",\"param\":{\"type\":\"set_user_attribute\",\"callback\":\"b7\",\"data\":{\"attribute_key\":\"k\",\"attribute_type\":\"double\",\"attribute_value\":1.5}}}",
                "{\"id\":\"BRAZE\",\"param\":{\"type\":\"set_user_attribute\",\"callback\":\"b8\",\"data\":{\"attribute_key\":\"k\",\"attribute_type\":\"boolean\",\"attribute_value\":true}}}",
                "{\"id\":\"BRAZE\",\"param\":{\"type\":\"set_user_attribute\",\"callback\":\"b9\",\"data\":{\"attribute_key\":\"k\",\"attribute_type\":\"date\",\"attribute_value\":\"2026-01-01\"}}}",
                "{\"id\":\"BRAZE\",\"param\":{\"type\":\"set_user_attribute\",\"callback\":\"b10\",\"data\":{\"attribute_key\":\"k\",\"attribute_type\":\"string\",\"attribute_value\":\"v\"}}}",
                "{\"id\":\"BRAZE\",\"param\":{\"type\":\"set_user_attribute\",\"callback\":\"b11\",\"data\":{\"attribute_key\":\"k\",\"attribute_type\":\"array\",\"attribute_value\":[\"a\",\"b\"]}}}");
        // b2 must echo the id u-42 stored by b1, so the first two steps cannot swap.
        assertTrue(out, out.contains(answer("b2") + "{\"result\":true,\"user_id\":\"u-42\"}"));
        // The other ten replies need only begin with result true; any further fields are allowed.
        for (String cb : new String[] {"b1", "b3", "b4", "b5", "b6", "b7", "b8", "b9", "b10", "b11"}) {
            assertTrue(cb + "\n" + out, out.contains(answer(cb) + "{\"result\":true"));
        }
        assertTrue(!(BrazeInAppMessageManager.getInstance().getInAppMessageManagerListener() instanceof InAppMessageListener));
    }

    @Test
    public void bkBrazeRegistChangesUserSendsLocationStateAndSyncsPush() {
        // Braze's first call waits on the main thread: the host lets the app run until the page hears of it.
        String out = until("PUSH_NOTIFICATION", "{\"id\":\"BK_BRAZE\",\"param\":{\"type\":\"regist\",\"user_id\":\"u-7\",\"callback\":\"k1\"}}");
        // The id given to regist is read back from the SDK's current user.
        assertEquals("u-7", Braze.getInstance(RuntimeEnvironment.getApplication()).getCurrentUser().getUserId());
        // regist leads the page to be told to call PUSH_NOTIFICATION with sync_allow_flag.
        assertTrue(out, out.contains("js: javascript:bizMOB.Util.callPlugIn(\"PUSH_NOTIFICATION\", {type : \"sync_allow_flag\""));
        // regist's own callback k1 is not answered in this output.
        assertTrue(out, !out.contains(answer("k1")));
    }

    @Test
    public void bkBrazeLocationStoresTheFlagAndSendsAFixOnceLocationIsAllowed() {
        String out = after(
                "{\"id\":\"BK_BRAZE_LOCATION\",\"param\":{\"type\":\"set_allow_flag\",\"allow_flag\":1,\"callback\":\"l1\"}}",
                "{\"id\":\"BK_BRAZE_LOCATION\",\"param\":{\"type\":\"get_allow_flag\",\"callback\":\"l2\"}}");
        assertTrue(out, out.contains(answer("l1") + "{\"result\":true}"));
        // The allow_flag read back is the 1 stored by l1; os_allow_flag is checked as 2 at this
        // point, before the result ok step.
        assertTrue(out, out.contains(answer("l2") + "{\"result\":true,\"allow_flag\":1,\"os_allow_flag\":2}"));
        // The person allows location on the prompt; the device has location on and then gets a fix.
        host.step("result ok");
        host.step("location 35.68 139.76");
        out = after("{\"id\":\"BK_BRAZE_LOCATION\",\"param\":{\"type\":\"send_location_immediately\",\"callback\":\"l3\"}}");
        assertTrue(out, out.contains(answer("l3") + "{\"result\":true}"));
        // A second fix after send_location_immediately, before the last send time is asked for.
        host.step("location 35.68 139.76");
        out = after("{\"id\":\"BK_BRAZE_LOCATION\",\"param\":{\"type\":\"get_last_sent_timeserial\",\"callback\":\"l4\"}}");
        // The regex needs at least two digits with no leading zero, so a zero, one-digit or
        // missing time serial fails.
        assertTrue(out, out.matches("(?s).*" + java.util.regex.Pattern.quote(answer("l4")) + "\\{\"result\":true,\"last_sent_timeserial\":[1-9][0-9]+\\}.*"));
    }

    @Test
    public void bkBrazeLocationWithoutTypeAnswersItsError() {
        String out = after("{\"id\":\"BK_BRAZE_LOCATION\",\"param\":{\"callback\":\"l5\"}}");
        // A request with no type is answered with result false and the message of the missing type
        // key.
        assertTrue(out, out.contains(answer("l5") + "{\"result\":false,\"error_message\":\"No value for type\"}"));
    }

    @Test
    public void pushNotificationReportsSyncsAndOpensTheOsSetting() {
        String out = after(
                "{\"id\":\"PUSH_NOTIFICATION\",\"param\":{\"type\":\"get_allow_flag\",\"callback\":\"p1\"}}",
                "{\"id\":\"PUSH_NOTIFICATION\",\"param\":{\"type\":\"sync_allow_flag\",\"callback\":\"p2\"}}",
                "{\"id\":\"PUSH_NOTIFICATION\",\"param\":{\"type\":\"disp_os_setting\",\"callback\":\"p3\"}}");
        // Here os_allow_flag comes before result, and the matched text includes that order.
        assertTrue(out, out.contains(answer("p1") + "{\"os_allow_flag\":1,\"result\":true}"));
        assertTrue(out, out.contains(answer("p2") + "{\"result\":true}"));
        // disp_os_setting opens the app details settings screen; only the action and the package:
        // prefix are compared.
        assertTrue(out, out.contains("activity: android.settings.APPLICATION_DETAILS_SETTINGS package:"));
        assertTrue(out, out.contains(answer("p3") + "{\"result\":true}"));
    }

    @Test
    public void brazeDeepLinkReachesThePageAndTheLauncherAndWebLinksGoBrazesWay() {
        // Braze pushes with a link, posted by the app and tapped by the person.
        String out = after("push {\"_ab\":\"true\",\"t\":\"Coupon\",\"a\":\"A coupon\",\"uri\":\"burgerkingjp://coupon?a=b\"}", "notification", "open",
                "push {\"_ab\":\"true\",\"t\":\"News\",\"a\":\"News\",\"uri\":\"https://example.com/news\"}", "notification", "open");
        // Opening a pushed notification goes first through the SDK's trampoline activity.
        assertTrue(out, out.contains("activity: com.braze.push.NotificationTrampolineActivity"));
        // The custom-scheme link's query a=b reaches the page as the JSON {"a":"b"} passed to
        // deepLink.
        assertTrue(out, out.contains("js: javascript:bkjh.deepLink({\"a\":\"b\"});"));
        // The same callback name and data are also handed to SlideFragmentActivity as extras.
        assertTrue(out, out.contains("activity: com.galvetia.bizmob.burgerking_jp.SlideFragmentActivity {external_callback=bkjh.deepLink, external_data={\"a\":\"b\"}}"));
        // The https link is opened with a VIEW intent instead of going to the page.
        assertTrue(out, out.contains("activity: android.intent.action.VIEW https://example.com/news"));
    }

    @Test
    public void bkDeviceInfoGivesItsOwnIdAndTheStoredMemberFields() {
        // commit writes the two member fields synchronously, so they are in the preferences file
        // before the request is sent.
        RuntimeEnvironment.getApplication().getSharedPreferences("BurgerkingStorage", Context.MODE_PRIVATE).edit()
                .putString("apiAccessToken", "tok-1").putString("memberId", "m-1").commit();
        String out = after("{\"id\":\"BK_DEVICE_INFO\",\"param\":{\"callback\":\"d1\"}}");
        // device_id is andn_ followed by the SHA-512 hex of the fixed id string given here.
        assertTrue(out, out.contains(answer("d1") + "{\"device_id\":\"andn_" + CryptoUtil.sha512Hex("a1b2c3d4e5f60718") + "\",\"os_type\":\"Android\""));
        assertTrue(out, out.contains("\"app_key\":\"APP0000000000001\",\"release_flag\":true"));
        // asis_access_token and asis_memberid echo the two values stored above.
        assertTrue(out, out.contains("\"web_log_level\":\"0000\",\"plugin_version\":\"1.0\",\"asis_access_token\":\"tok-1\",\"asis_memberid\":\"m-1\"}"));
    }

    @Test
    public void appTrackingLogsScreensAndEventsToGoogleAndFacebook() {
        String out = after(
                "{\"id\":\"APP_TRACKING\",\"param\":{\"call_type\":\"Google\",\"callback\":\"t1\",\"type_param\":{\"event_type\":\"screen\",\"google_data\":{\"page_name\":\"menu\"}}}}",
                "{\"id\":\"APP_TRACKING\",\"param\":{\"call_type\":\"Google\",\"callback\":\"t2\",\"type_param\":{\"event_type\":\"log\",\"google_data\":{\"event_name\":\"order\",\"event_data\":{\"shop\":\"s1\",\"count\":2}}}}}",
                "{\"id\":\"APP_TRACKING\",\"param\":{\"call_type\":\"Facebook\",\"callback\":\"t3\",\"type_param\":{\"event_type\":\"screen\",\"fb_data\":{\"page_name\":\"menu\"}}}}",
                "{\"id\":\"APP_TRACKING\",\"param\":{\"call_type\":\"Facebook\",\"callback\":\"t4\",\"type_param\":{\"event_type\":\"log\",\"fb_data\":{\"event_name\":\"order\",\"event_data\":{\"shop\":\"s1\"}}}}}",
                // An event with no event_data.
                "{\"id\":\"APP_TRACKING\",\"param\":{\"call_type\":\"Google\",\"callback\":\"t6\",\"type_param\":{\"event_type\":\"log\",\"google_data\":{\"event_name\":\"order\"}}}}");
        for (String cb : new String[] {"t1", "t2", "t3", "t4", "t6"}) {
            // Every one of the five replies carries an empty error_message; t6 shows event_data
            // may be left out.
            assertTrue(cb + "\n" + out, out.contains(answer(cb) + "{\"result\":true,\"error_message\":\"\"}"));
        }
    }

    @Test
    public void appTrackingWithAnUnknownCallTypeAnswersItsError() {
        String out = after("{\"id\":\"APP_TRACKING\",\"param\":{\"call_type\":\"Other\",\"callback\":\"t5\",\"type_param\":{}}}");
        // An unrecognised call_type is answered with result false and a fixed message.
        assertTrue(out, out.contains(answer("t5") + "{\"result\":false,\"error_message\":\"call_type check!\"}"));
    }

    @Test
    public void facebookLoginStartsAndACancelledOrFailedLoginAnswersTheCodesError() {
        // until waits for the Facebook login screen to start; the next step answers it with a
        // cancel.
        String out = until("activity: com.facebook.FacebookActivity", "{\"id\":\"LOGIN_FACEBOOK\",\"param\":{\"callback\":\"f1\"}}");
        assertTrue(out, out.contains("activity: com.facebook.FacebookActivity"));
        out = after("result cancel");
        assertTrue(out, out.contains(answer("f1") + "{\"result\":false,\"error_msg\":\"Login Cancel\"}"));
        until("activity: com.facebook.FacebookActivity", "{\"id\":\"LOGIN_FACEBOOK\",\"param\":{\"callback\":\"f2\"}}");
        // A result with nothing in it: the SDK reports an error.
        out = after("result ok");
        // The expected error_msg is the SDK's own text, matched exactly.
        assertTrue(out, out.contains(answer("f2") + "{\"result\":false,\"error_msg\":\"Unexpected call to LoginManager.onActivityResult\"}"));
    }

    @Test
    public void pinpointGivesTheLocalEndpointAndTriesItsUpdates() {
        String out = after(
                "{\"id\":\"AWS_PINPOINT\",\"param\":{\"type\":\"get_endpointId\",\"callback\":\"a1\"}}",
                "{\"id\":\"AWS_PINPOINT\",\"param\":{\"type\":\"get\",\"callback\":\"a2\"}}",
                "{\"id\":\"AWS_PINPOINT\",\"param\":{\"type\":\"set\",\"subType\":\"login\",\"callback\":\"a3\",\"data\":{\"userId\":\"u-9\"}}}",
                "{\"id\":\"AWS_PINPOINT\",\"param\":{\"type\":\"set\",\"subType\":\"push\",\"callback\":\"a4\",\"data\":{\"ReceivePush\":true}}}");
        // The expected endpoint id is read from the same manager the app uses, so no fixed value
        // is needed.
        String id = SlideFragmentActivity.getPinpointManager(RuntimeEnvironment.getApplication()).getTargetingClient().currentEndpoint().getEndpointId();
        assertTrue(out, out.contains(answer("a1") + "{\"result\":true,\"endpointId\":\"" + id + "\"}"));
        // get answers with an object as result that holds the same EndpointId.
        assertTrue(out, out.contains(answer("a2") + "{\"result\":{") && out.contains("\"EndpointId\":\"" + id + "\""));
        // The service can't be reached: the update throws and the page hears result false.
        assertTrue(out, out.contains(answer("a3") + "{\"result\":false}") && out.contains(answer("a4") + "{\"result\":false}"));
    }

    /**
     * Puts a code, message and data under the three scardrt extra keys; used for the sample
     * screen's result.
     */
    private static Intent cardAuthResult(String code, String msg, String data) {
        return new Intent().putExtra("scardrtcode", code).putExtra("scardrtmsg", msg).putExtra("scardrtdata", data);
    }

    @Test
    public void cardLoginOpensTheAuthScreenAndItsResultReachesThePage() {
        String out = after("{\"id\":\"BELRE_LOR\",\"param\":{\"type\":\"login\",\"callback\":\"c1\"}}");
        // login starts the auth activity with client id, redirect URL and service id as extras.
        assertTrue(out, out.contains("activity: scardauth.SCardAuthActivity {clientid=YOUR_CLIENT_ID, redirecturl=http://127.0.0.1:8080/oauth, serviceid=1T2E3S4T}"));
        // The person signs in: the auth screen comes back to the redirect URL with the SDK's result.
        String back = "result ok http://127.0.0.1:8080/oauth?scardrtcode=0000&scardrtmsg=OK&scardrtdata=code-123";
        // The result's data is the redirect URL with scardrtcode, scardrtmsg and scardrtdata as
        // query parameters; they come back as result_code, result_msg and auth_code with result
        // true.
        out = after("open", back);
        assertTrue(out, out.contains(answer("c1") + "{\"auth_code\":\"code-123\",\"result_msg\":\"OK\",\"result_code\":\"0000\",\"result\":true}"));
        // A sign-in that gives no code: the page hears the SDK's code and message, and result false.
        out = after("{\"id\":\"BELRE_LOR\",\"param\":{\"type\":\"login\",\"callback\":\"c2\"}}", "open",
                back.replace("0000", "9001").replace("OK", "denied").replace("code-123", ""));
        // With code 9001, message denied and an empty auth code, the reply carries those values
        // and result false.
        assertTrue(out, out.contains(answer("c2") + "{\"auth_code\":\"\",\"result_msg\":\"denied\",\"result_code\":\"9001\",\"result\":false}"));
        // Backing out of the auth screen: canceled, and the page hears nothing.
        out = after("{\"id\":\"BELRE_LOR\",\"param\":{\"type\":\"login\",\"callback\":\"c3\"}}", "open", "result");
        // A bare result step returns code 0, canceled, with no extras, and nothing reaches c3.
        assertTrue(out, out.contains("result: 0 {}") && !out.contains(answer("c3")));
    }

    @Test
    public void cardSdkScreenSignsInThroughTheSameAuthScreen() {
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen.findViewById(jp.co.burgerkingjapan.R.id.btn_login).performClick();
        // The login button starts the same auth activity for a result.
        Intent auth = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("scardauth.SCardAuthActivity", auth.getComponent().getClassName());
        // A RESULT_OK with code 0000 and data code-9 makes the screen show the auth code in a
        // dialog.
        shadowOf(screen).receiveResult(auth, Activity.RESULT_OK, cardAuthResult("0000", "OK", "code-9"));
        assertEquals("received authcode >> code-9\n\nrequest accesstoken",
                shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void splashPageGetsTheAppInfoAndOnTheErrorCodeItsText() {
        // appInfo ran during the page load at start, so all of Host.lines is read, not a slice.
        String start = String.join("\n", Host.lines);
        assertTrue(start, start.contains("js: javascript:appInfo('{\"osVer\":\"15\",\"model\":\"robolectric\",\"appKey\":\"APP0000000000001\",\"appName\":"));
        assertTrue(start, start.contains("\"appVer\":\"1.0.1\",\"contentsVer\":\"0.0\"}')"));
        // The first fragment is the splash; its error code and text are set through their element
        // fields before the page reloads.
        SplashFragment splash = (SplashFragment) BMCInit.fragmentList.get(0);
        splash.getErrorCode().element = "BSVP0001";
        splash.getErrorText().element = "maintenance";
        int from = Host.lines.size();
        host.page().loadUrl("http://localhost/index.html");
        // settle gives the reloaded page time to load and run its scripts.
        host.settle(2000);
        String out = since(from);
        // With an error code set, the reload calls updateErrorText with the stored text.
        assertTrue(out, out.contains("js: javascript:updateErrorText('maintenance')"));
    }

    @Test
    public void customProgressShowsTheAppsImageAndTextAndTheCustomConfigIsRead() {
        CustomProgress progress = new CustomProgress(host.top(), false);
        progress.show("Loading");
        // The dialog is given time to show before its views are read.
        host.settle(500);
        assertTrue(progress.isShowing());
        assertEquals("Loading", progress.textView.getText().toString());
        assertTrue(progress.imageView.getDrawable() != null);
        // The shipped settings file has no title or status bar entries: the defaults stay and the
        // navigation bar takes the status bar's.
        assertTrue(!CustomAppConfigReader.LoadCustomAppConfig(RuntimeEnvironment.getApplication(), "app_config.json"));
        assertEquals("F4EBDC", CustomAppConfig.DEFAULT_NAVIGATION_BAR_COLOR);
    }

    @Test
    public void facebookLogoutSignsOutWithNoAnswer() {
        // A current token is set first, so logout has a session to clear; it is null afterwards.
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "0000000000000000", "user-1", null, null, null, null, null, null, null));
        String out = after("{\"id\":\"LOGIN_FACEBOOK\",\"param\":{\"type\":\"logout\",\"callback\":\"f3\"}}");
        assertTrue(AccessToken.getCurrentAccessToken() == null);
        // Logout neither starts the login screen nor answers f3.
        assertTrue(out, !out.contains("FacebookActivity") && !out.contains(answer("f3")));
    }
}
