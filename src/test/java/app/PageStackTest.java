package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.web.BaseWebFragment;
import app.web.BaseWebFragment2;
import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.view.MainFragment;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.app.Activity;
import android.graphics.Color;
import androidx.core.view.WindowCompat;
import android.content.Intent;
import com.galvetia.bizmob.core.provider.BMCLocalFileProvider;
import com.galvetia.bizmob.view.SplashFragment;
import java.io.File;
import org.robolectric.util.ReflectionHelpers;
import android.os.SystemClock;
import android.view.MotionEvent;
import com.galvetia.bizmob.core.util.session.SessionObserver;
import host.Host;
import host.RecordingWebView;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Page stack, popups, title bar and the app's life cycle: issue 3's jobs, through the app as the host runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PageStackTest {
    private Host host;

    @Before
    public void start() {
        Host.lines.clear();
        host = new Host().start();
    }

    private List<String> since(int from) {
        return Host.lines.subList(from, Host.lines.size()).stream().collect(Collectors.toList());
    }

    /** One step; a bridge request runs on the plugin's own thread, so the page is given a moment more to answer. */
    private String after(String request) {
        int from = Host.lines.size();
        host.step(request);
        if (request.startsWith("{")) host.step("wait 300");
        return String.join("\n", since(from));
    }

    private BaseWebFragment top() {
        return BMCInit.fragmentList.get(BMCInit.fragmentList.size() - 1);
    }

    private static final String SHOW_PAGE2 =
            "{\"id\":\"SHOW_WEB\",\"param\":{\"target_page\":\"page2.html\",\"page_name\":\"page2\",\"message\":{\"a\":1}}}";

    @Test
    public void showWebPushesANewPageThatLoadsItsTarget() {
        BaseWebFragment first = top();
        String out = after(SHOW_PAGE2);
        assertEquals(2, BMCInit.fragmentList.size());
        assertTrue(top() instanceof MainFragment);
        assertEquals("page2", top().pageName);
        assertTrue(out, out.contains("page: http://localhost/page2.html"));
        assertTrue(first.isAdded());
    }

    @Test
    public void popViewShowsThePageBeneathWithItsCallbackAndNativeButtonPops() {
        BaseWebFragment first = top();
        after(SHOW_PAGE2);
        String out = after("{\"id\":\"POP_VIEW\",\"param\":{\"callback\":\"cbBack\",\"message\":{\"b\":2}}}");
        assertEquals(1, BMCInit.fragmentList.size());
        assertTrue(top() == first && !first.isHidden());
        assertTrue(out, out.contains("js: javascript:bizMOBCore.CallbackManager.responser({callback:'cbBack'}, {message:{\"b\":2}});"));

        // A native back button whose action is POP_VIEW pops too.
        after(SHOW_PAGE2);
        after(SET_APP.replace("cbLeft", "POP_VIEW"));
        nativeButton(header(), "POP_VIEW").performClick();
        host.settle(2000);
        assertEquals(1, BMCInit.fragmentList.size());
    }

    @Test
    public void replaceWebLoadsTheNewTargetInTheSameFragment() {
        BaseWebFragment first = top();
        String out = after("{\"id\":\"REPLACE_WEB\",\"param\":{\"target_page\":\"page3.html\",\"page_name\":\"page3\",\"message\":\"m\"}}");
        assertTrue(top() == first && BMCInit.fragmentList.size() == 1);
        assertEquals("m", first.getArguments().getString("data"));
        assertEquals("page3", first.pageName);
        assertTrue(out, out.contains("page: http://localhost/page3.html"));
    }

    @Test
    public void slideMenuIsCreatedShownGivenDataAndClosed() {
        BMCSlideFragmentActivity a = (BMCSlideFragmentActivity) host.top();
        String out = after("{\"id\":\"CREATE_MENU_VIEW\",\"param\":{\"target_view\":\"left\",\"target_page\":\"menu.html\"}}");
        assertTrue(out, out.contains("page: http://localhost/menu.html") && a.leftWebView != null);
        after("{\"id\":\"SHOW_MENU_VIEW\",\"param\":{\"target_view\":\"left\",\"message\":{}}}");
        assertTrue(a.isLeftWebViewOpened && a.getDrawerLayout().isDrawerOpen(a.leftWebView));
        out = after("{\"id\":\"SEND_DATA_MENU_VIEW\",\"param\":{\"target_view\":\"left\",\"callback\":\"cbMenu\",\"message\":{\"x\":1}}}");
        assertTrue(out, out.contains("responser({callback:'cbMenu'}, {message:{\"x\":1}});"));
        out = after("{\"id\":\"SEND_DATA_MENU_VIEW\",\"param\":{\"target_view\":\"right\",\"callback\":\"cbMenu\",\"message\":{}}}");
        assertTrue(out, out.contains("responser({eventname:'error'}") && out.contains("view is null"));
        after("{\"id\":\"CLOSE_MENU_VIEW\",\"param\":{\"target_view\":\"left\",\"message\":{}}}");
        assertTrue(!a.isLeftWebViewOpened && !a.getDrawerLayout().isDrawerOpen(a.leftWebView));
    }

    @Test
    public void navigationOpensAPageByNameOrByIndexWithItsCallback() {
        after(SHOW_PAGE2);
        after("{\"id\":\"SHOW_WEB\",\"param\":{\"target_page\":\"page3.html\",\"page_name\":\"page3\"}}");
        assertEquals(3, BMCInit.fragmentList.size());
        String out = after("{\"id\":\"NAVIGATION\",\"param\":{\"type\":\"page\",\"page_name\":\"page2\",\"callback\":\"cbNav\",\"message\":{\"n\":1}}}");
        assertEquals(2, BMCInit.fragmentList.size());
        assertEquals("page2", top().pageName);
        assertTrue(out, out.contains("responser({callback:'cbNav'}, {message:{\"n\":1}});"));
        out = after("{\"id\":\"NAVIGATION\",\"param\":{\"type\":\"index\",\"index\":0,\"callback\":\"cbIdx\"}}");
        assertEquals(1, BMCInit.fragmentList.size());
        assertTrue(out, out.contains("responser({callback:'cbIdx'}, {message:{}});"));
    }

    @Test
    public void popupShowsItsPageAtItsSizeAndDismissHandsTheCallbackBeneath() {
        BaseWebFragment2 page = (BaseWebFragment2) top();
        String out = after("{\"id\":\"SHOW_POPUP_VIEW\",\"param\":{\"target_page\":\"popup.html\",\"width\":300,\"height_percent\":\"50\",\"message\":{}}}");
        assertTrue(out, out.contains("page: http://localhost/popup.html"));
        assertTrue(page.showingPopupView && page.popupWebView.getLayoutParams().width == 300);
        assertTrue(page.popupWebView.getLayoutParams().height > 0);
        out = after("{\"id\":\"DISMISS_POPUP_VIEW\",\"param\":{\"callback\":\"cbPop\",\"message\":{\"p\":1}}}");
        assertTrue(!page.showingPopupView && page.popupWebView == null);
        assertTrue(out, out.contains("js: javascript:bizMOBCore.CallbackManager.responser({callback:\"cbPop\"}, {message:{\"p\":1}});"));
    }

    static final String SET_APP = "{\"id\":\"SET_APP\",\"param\":{\"callback\":\"cbSet\",\"titlebar\":{\"title\":\"Menu\",\"visible\":true,"
            + "\"left\":[{\"id\":\"btnL\",\"image_name\":\"\",\"button_text\":\"Back\",\"action\":\"cbLeft\","
            + "\"badge\":{\"count\":0,\"count_color\":\"FFFF0000\",\"background_image\":\"badge.png\"}}]}}}";

    /** The view in the page's layout that carries the tag under id "action" with this value. */
    private View nativeButton(View v, String action) {
        int key = v.getResources().getIdentifier("action", "id", v.getContext().getPackageName());
        if (action.equals(v.getTag(key))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = nativeButton(((ViewGroup) v).getChildAt(i), action);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View header() {
        View root = ((BaseWebFragment2) top()).wrapper;
        return root.findViewById(root.getResources().getIdentifier("header_view", "id", root.getContext().getPackageName()));
    }

    private boolean shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void setAppShowsTheTitleBarAndANativeButtonTapSendsItsCallback() {
        String out = after(SET_APP);
        assertTrue(out, out.contains("responser({eventname:'onSetLayout'}, {message:{}});"));
        assertEquals(View.VISIBLE, header().getVisibility());
        assertTrue(shows(header(), "Menu"));
        assertTrue(nativeButton(header(), "cbLeft") != null);
        int from = Host.lines.size();
        nativeButton(header(), "cbLeft").performClick();
        host.settle(2000);
        out = String.join("\n", since(from));
        assertTrue(out, out.contains("js: javascript:bizMOBCore.CallbackManager.responser({callback:'cbLeft'}, {message:{}});"));
    }

    @Test
    public void badgeButtonShowsTheCountOnThatButtonAndAnUnknownIdIsAnswered() {
        after(SET_APP);
        int key = header().getResources().getIdentifier("badge", "id", header().getContext().getPackageName());
        TextView badge = nativeButton(header(), "cbLeft").findViewById(key);
        assertEquals(View.INVISIBLE, badge.getVisibility());
        String out = after("{\"id\":\"BADGE_BUTTON\",\"param\":{\"button_id\":\"btnL\",\"count\":5,\"callback\":\"cbBadge\"}}");
        assertEquals("5", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertTrue(out, out.contains("responser({callback:'cbBadge'}, {message:{\"result\":true,\"count\":5,\"exception_msg\":\"\"}});"));
        out = after("{\"id\":\"BADGE_BUTTON\",\"param\":{\"button_id\":\"nope\",\"count\":1,\"callback\":\"cbBadge\"}}");
        assertTrue(out, out.contains("\"result\":false") && out.contains("button_id nope is not found"));
    }

    @Test
    public void statusBarAppliesTheAppModeAtStartThenThePagesStyleAndGivesItsHeight() {
        Activity a = host.top();
        // The app's mode (EXTEND, light) applies from the start.
        assertTrue(WindowCompat.getInsetsController(a.getWindow(), a.getWindow().getDecorView()).isAppearanceLightStatusBars());
        String out = after("{\"id\":\"STATUS_BAR\",\"param\":{\"callback\":\"cbSb\",\"type\":\"set\",\"mode\":\"EXTEND\",\"bgColor\":\"#FF0000\",\"lightMode\":false}}");
        assertTrue(out, out.contains("responser({callback:'cbSb'}, {message:{\"result\":true}}"));
        assertTrue(!top().getStatusBarLightMode());
        assertEquals(Color.RED, a.getWindow().getStatusBarColor());
        assertTrue(!WindowCompat.getInsetsController(a.getWindow(), a.getWindow().getDecorView()).isAppearanceLightStatusBars());
        out = after("{\"id\":\"STATUS_BAR\",\"param\":{\"callback\":\"cbH\",\"type\":\"get\"}}");
        assertTrue(out, out.contains("responser({callback:'cbH'}, {message:{\"status_height\":24,\"result\":true}}"));
    }

    @Test
    public void backSendsOnBackButtonWhenOnOtherwisePopsAndLeavesOnTheLastPage() {
        Activity a = host.top();
        String out = after("back");
        assertTrue(out, out.contains("js: javascript:bizMOBCore.EventManager.responser({eventname:'onBackButton'}, {message:{}});"));
        assertEquals(1, BMCInit.fragmentList.size());

        after(SHOW_PAGE2);
        after("{\"id\":\"ADD_EVENT_BACKBUTTON\",\"param\":{\"useBackEvent\":false}}");
        assertTrue(!top().backAction);
        out = after("back");
        assertEquals(1, BMCInit.fragmentList.size());
        assertTrue(out, out.contains("responser({eventname:'onResume'}") && !out.contains("onBackButton"));

        after("{\"id\":\"ADD_EVENT_BACKBUTTON\",\"param\":{\"useBackEvent\":false}}");
        host.step("back");
        assertEquals(0, BMCInit.fragmentList.size());
        assertTrue(a.isFinishing());
    }

    /** What the system does with the launcher's CLEAR_TOP|SINGLE_TOP intent: hands it to the running launcher. */
    private void deliverToLauncher(Activity launcher) {
        ReflectionHelpers.callInstanceMethod(launcher, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, lastLauncherIntent));
        host.settle(2000);
    }

    /** The intent EXIT_APP started, as the host printed it (the launcher with kill_type). */
    private Intent lastLauncherIntent;

    private String exitApp(String killType) {
        int from = Host.lines.size();
        after("{\"id\":\"EXIT_APP\",\"param\":{\"kill_type\":\"" + killType + "\"}}");
        lastLauncherIntent = new Intent(host.top(), host.top().getClass()).putExtra("kill_type", killType)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return String.join("\n", since(from));
    }

    @Test
    public void exitAppClearsDownloadsAndTheLauncherRestartsOrFinishes() throws Exception {
        File download = new File(BMCLocalFileProvider.Companion.getURI_PREFIX() + "download/old.bin");
        download.getParentFile().mkdirs();
        assertTrue(download.createNewFile() || download.exists());
        Activity launcher = host.top();
        after(SHOW_PAGE2);

        String out = exitApp("restart");
        assertTrue(out, out.contains("activity: com.galvetia.bizmob.burgerking_jp.SlideFragmentActivity {kill_type=restart}"));
        assertTrue(!download.exists());
        int from = Host.lines.size();
        deliverToLauncher(launcher);
        assertEquals(1, BMCInit.fragmentList.size());
        assertTrue(top() instanceof SplashFragment);
        assertTrue(since(from).contains("page: http://localhost/index.html"));

        exitApp("exit");
        deliverToLauncher(launcher);
        assertTrue(launcher.isFinishing() && BMCInit.fragmentList.isEmpty());
    }

    private void touch(Activity a) {
        long now = SystemClock.uptimeMillis();
        a.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void sessionTimeoutIsSetAndTouchesRestartTheCountUntilThePageGetsOnSessionTimeout() throws InterruptedException {
        Activity launcher = host.top();
        // As on a device, the window in front has the focus (the timeout only fires in a focused window).
        ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(
                launcher.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        try {
            String out = after("{\"id\":\"SESSION_TIMEOUT\",\"param\":{\"callback\":\"cbSt\",\"session_timeout\":2}}");
            assertTrue(out, out.contains("responser({callback:'cbSt'}, {message:{\"session_timeout\":2,\"result\":true}}"));
            int from = Host.lines.size();
            touch(launcher);
            // The person touches the screen every 1.5 s (real time: the session clock is a timer).
            for (int i = 0; i < 3; i++) {
                Thread.sleep(1500);
                touch(launcher);
            }
            assertTrue(String.join("\n", since(from)), !String.join("\n", since(from)).contains("session_timeout=true"));
            host.step("wait 4000");
            out = String.join("\n", since(from));
            assertTrue(out, out.contains("activity: com.galvetia.bizmob.burgerking_jp.SlideFragmentActivity {session_timeout=true}"));
            from = Host.lines.size();
            ReflectionHelpers.callInstanceMethod(launcher, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class,
                    new Intent(launcher, launcher.getClass()).putExtra("session_timeout", true)));
            host.settle(2000);
            out = String.join("\n", since(from));
            assertTrue(out, out.contains("js: javascript:bizMOBCore.EventManager.responser({eventname:'onSessionTimeout'}, {message:{\"sec\":2}});"));
        } finally {
            SessionObserver.setTime(7200);
        }
    }

    @Test
    public void aPageShownAgainGetsFStorageAndOnResume() {
        BMCManager.INSTANCE.setPreference("k", "v");
        after(SHOW_PAGE2);
        String out = after("{\"id\":\"POP_VIEW\",\"param\":{}}");
        int storage = out.indexOf("js: javascript:bizMOB.FStorage = {\"k\":\"3k6eQUqhi8c5BVZcYOP+fg==\"}");
        assertTrue(out, storage >= 0 && out.contains("js: javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});"));

        // The person leaves the app and comes back: the activity pauses and resumes.
        List<org.robolectric.android.controller.ActivityController<?>> screens = ReflectionHelpers.getField(host, "screens");
        int from = Host.lines.size();
        screens.get(0).pause().resume();
        host.settle(2000);
        out = String.join("\n", since(from));
        assertTrue(out, out.contains("js: javascript:bizMOB.FStorage = {\"k\":\"3k6eQUqhi8c5BVZcYOP+fg==\"}\njs: javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});"));
    }
}
