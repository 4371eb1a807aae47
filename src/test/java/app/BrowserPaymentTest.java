/*
 * Drives the in-app browser and the payment page through bridge requests on the host, then checks
 * the recorded output lines, the fragment stack in BMCInit.fragmentList and the views of the top
 * fragment. Each test starts from the one starting fragment and opens a page, which pushes a new
 * fragment. It inspects that fragment with top() and view(), closes it by request, back or button,
 * and checks the callback that the page beneath receives. The after override waits briefly after
 * each request, so the answer is among the lines that since collects.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import app.web.BaseWebFragment;
import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.view.PaymentFragment;
import com.galvetia.bizmob.view.internal.CustomInternalBrowserFragment;
import host.Host;
import host.RecordingWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import static org.robolectric.Shadows.shadowOf;

/** The in-app browser and the payment page, through the app as the host runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class BrowserPaymentTest extends HostTest {
    /** Each step; a bridge request runs on the plugin's own thread, so the page is given a moment more to answer. */
    @Override
    protected String after(String... steps) {
        // Lines recorded before these steps are skipped, so since(from) returns only what the
        // steps added.
        int from = Host.lines.size();
        for (String step : steps) {
            host.step(step);
            // Only JSON bridge requests start with "{"; host commands such as "back" or "click"
            // get no extra wait.
            if (step.startsWith("{")) host.step("wait 300");
        }
        return since(from);
    }

    private BaseWebFragment top() {
        // The last entry of the fragment list is the fragment on screen; this presumes the list is
        // never empty.
        return BMCInit.fragmentList.get(BMCInit.fragmentList.size() - 1);
    }

    private View view(String name) {
        View root = top().getView();
        // The id is looked up by name in the app's package at run time. getIdentifier yields 0 for
        // an unknown name, so a misspelt id makes the lookup fail rather than find another view.
        return root.findViewById(root.getResources().getIdentifier(name, "id", root.getContext().getPackageName()));
    }

    @Test
    public void internalBrowserOpensWithTitleBarAndClosesWithCallbackBeneath() {
        BaseWebFragment first = top();
        String out = after("{\"id\":\"OPEN_INTERNAL_BROWSER\",\"param\":{\"target_page\":\"shop.html\",\"use_title\":true,\"title\":\"Shop\",\"close_callback\":\"cbClosed\"}}");
        assertTrue(top() instanceof CustomInternalBrowserFragment);
        assertTrue(out, out.contains("page: http://localhost/shop.html"));
        assertEquals(View.VISIBLE, view("titlebar").getVisibility());
        assertEquals("Shop", ((TextView) view("tv_title")).getText().toString());

        out = after("{\"id\":\"CLOSE_INTERNAL_BROWSER\",\"param\":{\"callback\":\"cbDone\",\"message\":\"{\\\"k\\\":1}\"}}");
        // Identity with the first fragment, together with a list size of one, shows that the
        // browser fragment was removed and not just covered.
        assertTrue(top() == first && BMCInit.fragmentList.size() == 1);
        // The message string holds JSON, so the escaped {"k":1} reaches the script as an object
        // literal, not as a quoted string.
        assertTrue(out, out.contains("js: javascript:bizMOBCore.CallbackManager.responser({callback:'cbDone'}, {message:{\"k\":1}});"));

        // POST, then back: no history, so the browser closes with its close_callback.
        out = after("{\"id\":\"OPEN_INTERNAL_BROWSER\",\"param\":{\"target_page\":\"form.html\",\"method\":\"post\",\"target_page_param\":{\"a\":\"1 2\"},\"close_callback\":\"cbClosed\"}}");
        // target_page_param is sent as a form body, so the space in "1 2" arrives form-encoded as
        // "a=1+2".
        assertTrue(out, out.contains("page: POST http://localhost/form.html a=1+2"));
        out = after("back");
        assertTrue(top() == first);
        assertTrue(out, out.contains("responser({callback:'cbClosed'}, {message:{}});"));
    }

    @Test
    public void paymentPageOpensByPostHandsAnAppLinkToItsAppAndClosesByRequestOrButton() {
        BaseWebFragment first = top();
        String out = after("{\"id\":\"SHOW_WEB_PAYMENT\",\"param\":{\"target_page\":\"pay.html\",\"target_page_param\":{\"order\":\"7\"}}}");
        assertTrue(top() instanceof PaymentFragment);
        assertTrue(out, out.contains("page: POST http://localhost/pay.html order=7"));

        // The page navigates to a payment app's link: the WebView engine asks the page's client.
        android.webkit.WebView page = host.page();
        // The payment page asks for the location: its own origin gets it, another origin does not.
        boolean[] granted = new boolean[2];
        // Each callback stores its allow flag in its own slot, so one array holds both answers for
        // the single assertion below.
        shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost/", (o, allow, retain) -> granted[0] = allow);
        shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example.com/", (o, allow, retain) -> granted[1] = allow);
        assertTrue(granted[0] && !granted[1]);
        int from = Host.lines.size();
        // A true return means the client handled the link itself, so the WebView does not load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "lguthepay://pay?order=7"));
        // The app starts the link's activity after a delay, so the host runs for 2000 ms before
        // the lines are read.
        host.settle(2000);
        out = since(from);
        assertTrue(out, out.contains("activity: android.intent.action.VIEW lguthepay://pay?order=7"));

        out = after("{\"id\":\"CLOSE_WEB_PAYMENT\",\"param\":{\"callback\":\"cbPaid\",\"message\":\"ok\"}}");
        assertTrue(top() == first && BMCInit.fragmentList.size() == 1);
        // Here a plain message string is wrapped as {"message":"ok"}, while the internal browser
        // passes its message through as JSON.
        assertTrue(out, out.contains("js: javascript:bizMOBCore.CallbackManager.responser({callback:'cbPaid'}, {message:{\"message\":\"ok\"}});"));

        // By GET, then the title bar's close button.
        out = after("{\"id\":\"SHOW_WEB_PAYMENT\",\"param\":{\"target_page\":\"pay2.html\",\"method\":\"get\"}}");
        assertTrue(out, out.contains("page: http://localhost/pay2.html"));
        // isShown is true only if the button and all its ancestors are visible; the drawable check
        // shows that an icon was set on it.
        assertTrue(view("closeBtn").isShown() && ((ImageView) view("closeBtn")).getDrawable() != null);
        out = after("click closeBtn");
        assertTrue(top() == first);
        // A close by button answers the default callback name 'callback'. Only the prefix is
        // matched, so the message that follows is not checked.
        assertTrue(out, out.contains("js: javascript:bizMOBCore.CallbackManager.responser({callback:'callback'}"));
    }
}
