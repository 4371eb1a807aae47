/*
 * Checks what the app does once started and how its JavaScript bridge answers, under Robolectric
 * with the RecordingWebView shadow. Tests read the host's printed lines in Host.lines, or the text
 * that after returns for one bridge request given as JSON, and match the JavaScript calls sent
 * back to the page.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;
import com.braze.support.BrazeLogger;
import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.view.SplashFragment;
import host.Host;
import host.RecordingWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start and the bridge, through the app as the host starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class StartTest extends HostTest {
    @Test
    public void startOpensTheLauncherAndLoadsTheStartPage() {
        // Once started, the app leaves the Braze SDK logging at its most verbose level.
        assertEquals(Log.VERBOSE, BrazeLogger.getLogLevel());
        assertTrue(host.top().getClass().getName().endsWith("SlideFragmentActivity"));
        // The first page on the stack kept in BMCInit.fragmentList is the splash.
        assertTrue(BMCInit.fragmentList.get(0) instanceof SplashFragment);
        assertTrue(Host.lines.contains("page: http://localhost/index.html"));
        // The page load was played and its client served index.html with status 200.
        assertTrue(Host.lines.contains("served: http://localhost/index.html 200 text/html"));
    }

    @Test
    public void loadedPageGetsDeviceInfoThenOnReady() {
        // The lines are joined into one string so indexOf can compare their order: the device info
        // script must come before the onReady event.
        String all = String.join("\n", Host.lines);
        int info = all.indexOf("js: javascript:bizMOB.Device.Info = {");
        int ready = all.indexOf("js: javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:{}});");
        assertTrue(all, info >= 0 && ready > info);
        assertTrue(all.contains("\"os_type\":\"Android\""));
        // The page asks for the location: its own origin gets it, another origin does not.
        boolean[] granted = new boolean[2];
        // Each callback stores its allow flag in the array, since a lambda can't assign a local.
        shadowOf(host.page()).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost/", (o, allow, retain) -> granted[0] = allow);
        shadowOf(host.page()).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example.com/", (o, allow, retain) -> granted[1] = allow);
        assertTrue(granted[0] && !granted[1]);
    }

    @Test
    public void deviceInfoRequestAnswersItsCallback() {
        String out = after("{\"id\":\"GET_DEVICEINFO\",\"param\":{\"callback\":\"cb1\"}}");
        assertTrue(out, out.contains("js: javascript:bizMOBCore.CallbackManager.responser({callback:'cb1'}, {message:{"));
        // The callback call must end the output, so nothing follows the answer.
        assertTrue(out, out.contains("\"result\":true") && out.endsWith("}}, {});"));
    }

    @Test
    public void unknownIdGetsTheExceptionCallbackAndBadJsonIsDropped() {
        String out = after("{\"id\":\"NO_SUCH_ID\",\"param\":{\"callback\":\"cb2\"}}");
        assertTrue(out, out.contains("responser({callback:'exception'}, {message:{}, error:{"));
        assertTrue(out, out.contains("interface name not found"));
        // Malformed JSON gets no answer at all, not even the exception callback.
        assertEquals("", after("{not json"));
    }

    @Test
    public void registeredCallIdsListsTheInterfaceKeys() {
        String out = after("{\"id\":\"GET_REGISTERED_CALL_IDS\",\"param\":{\"callback\":\"cb3\"}}");
        // Only the start of the list is fixed: these two ids first, in this order.
        assertTrue(out, out.contains("responser({callback:'cb3'}, {message:{\"list\":[\"GET_DEVICEINFO\",\"GET_REGISTERED_CALL_IDS\""));
    }
}
