/*
 * Exercises the page stack, popups, native title and tool bars, status bar, back key, exit,
 * session timeout and resume by playing bridge requests and host steps. The tests then check
 * BMCInit.fragmentList, fields of the top fragment and activity, views found in the page's layout,
 * and the host's printed lines. The overridden after adds a fixed 300 ms wait after each request,
 * since plugins answer from their own thread. The view helpers search the top fragment's wrapper
 * by tag, text or resource id and compare positions or screenshot pixels. Each test begins with
 * the single page that start leaves in fragmentList.
 */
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import androidx.core.view.WindowCompat;
import com.galvetia.bizmob.core.provider.BMCLocalFileProvider;
import com.galvetia.bizmob.view.SplashFragment;
import java.io.File;
import com.galvetia.bizmob.core.util.session.SessionObserver;
import host.Host;
import host.RecordingWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Page stack, popups, title bar and the app's life cycle, through the app as the host runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PageStackTest extends HostTest {
    /** Each step; a bridge request runs on the plugin's own thread, so the page is given a moment more to answer. */
    @Override
    protected String after(String... steps) {
        int from = Host.lines.size();
        for (String step : steps) {
            host.step(step);
            // A fixed wait rather than polling, so an answer that takes longer than 300 ms would
            // be missing from the returned output.
            if (step.startsWith("{")) host.step("wait 300");
        }
        return since(from);
    }

    private BaseWebFragment top() {
        // The top page is the last entry of fragmentList; this throws once the list is empty,
        // which is why the last-page back test checks the size directly.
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
        // Pushing page2 leaves the first page added beneath it.
        assertTrue(first.isAdded());
    }

    @Test
    public void popViewShowsThePageBeneathWithItsCallbackAndNativeButtonPops() {
        BaseWebFragment first = top();
        after(SHOW_PAGE2);
        String out = after("{\"id\":\"POP_VIEW\",\"param\":{\"callback\":\"cbBack\",\"message\":{\"b\":2}}}");
        assertEquals(1, BMCInit.fragmentList.size());
        // The same first fragment is on top again and shown.
        assertTrue(top() == first && !first.isHidden());
        assertTrue(out, out.contains("js: javascript:bizMOBCore.CallbackManager.responser({callback:'cbBack'}, {message:{\"b\":2}});"));

        // A native back button whose action is POP_VIEW pops too.
        after(SHOW_PAGE2);
        // The title bar's left button, labelled Back, now carries the action POP_VIEW, and tapping
        // it pops page2.
        after(SET_APP.replace("cbLeft", "POP_VIEW"));
        host.step("click Back");
        assertEquals(1, BMCInit.fragmentList.size());
    }

    @Test
    public void replaceWebLoadsTheNewTargetInTheSameFragment() {
        BaseWebFragment first = top();
        String out = after("{\"id\":\"REPLACE_WEB\",\"param\":{\"target_page\":\"page3.html\",\"page_name\":\"page3\",\"message\":\"m\"}}");
        assertTrue(top() == first && BMCInit.fragmentList.size() == 1);
        // The message string is kept in the fragment's arguments under "data".
        assertEquals("m", first.getArguments().getString("data"));
        assertEquals("page3", first.pageName);
        assertTrue(out, out.contains("page: http://localhost/page3.html"));
    }

    @Test
    public void slideMenuIsCreatedShownGivenDataAndClosed() {
        BMCSlideFragmentActivity a = (BMCSlideFragmentActivity) host.top();
        String out = after("{\"id\":\"CREATE_MENU_VIEW\",\"param\":{\"target_view\":\"left\",\"target_page\":\"menu.html\"}}");
        // CREATE_MENU_VIEW on the left side sets leftWebView and loads its page.
        assertTrue(out, out.contains("page: http://localhost/menu.html") && a.leftWebView != null);
        after("{\"id\":\"SHOW_MENU_VIEW\",\"param\":{\"target_view\":\"left\",\"message\":{}}}");
        assertTrue(a.isLeftWebViewOpened && a.getDrawerLayout().isDrawerOpen(a.leftWebView));
        out = after("{\"id\":\"SEND_DATA_MENU_VIEW\",\"param\":{\"target_view\":\"left\",\"callback\":\"cbMenu\",\"message\":{\"x\":1}}}");
        assertTrue(out, out.contains("responser({callback:'cbMenu'}, {message:{\"x\":1}});"));
        // A side that is not a menu, with a right menu there: the plugin's own error answer.
        after("{\"id\":\"CREATE_MENU_VIEW\",\"param\":{\"target_view\":\"right\",\"target_page\":\"menu.html\"}}");
        // With left and right menus made, "top" names no menu; the answer goes out as an
        // EventManager error event saying "view is null".
        out = after("{\"id\":\"SEND_DATA_MENU_VIEW\",\"param\":{\"target_view\":\"top\",\"callback\":\"cbMenu\",\"message\":{}}}");
        assertTrue(out, out.contains("responser({eventname:'error'}") && out.contains("view is null"));
        after("{\"id\":\"CLOSE_MENU_VIEW\",\"param\":{\"target_view\":\"left\",\"message\":{}}}");
        assertTrue(!a.isLeftWebViewOpened && !a.getDrawerLayout().isDrawerOpen(a.leftWebView));
    }

    @Test
    public void navigationOpensAPageByNameOrByIndexWithItsCallback() {
        after(SHOW_PAGE2);
        after("{\"id\":\"SHOW_WEB\",\"param\":{\"target_page\":\"page3.html\",\"page_name\":\"page3\"}}");
        assertEquals(3, BMCInit.fragmentList.size());
        // Navigating by name pops every page above page2: the stack goes from 3 to 2.
        String out = after("{\"id\":\"NAVIGATION\",\"param\":{\"type\":\"page\",\"page_name\":\"page2\",\"callback\":\"cbNav\",\"message\":{\"n\":1}}}");
        assertEquals(2, BMCInit.fragmentList.size());
        assertEquals("page2", top().pageName);
        assertTrue(out, out.contains("responser({callback:'cbNav'}, {message:{\"n\":1}});"));
        // Index 0 pops down to the first page; the callback gets an empty message.
        out = after("{\"id\":\"NAVIGATION\",\"param\":{\"type\":\"index\",\"index\":0,\"callback\":\"cbIdx\"}}");
        assertEquals(1, BMCInit.fragmentList.size());
        assertTrue(out, out.contains("responser({callback:'cbIdx'}, {message:{}});"));
    }

    @Test
    public void popupShowsItsPageAtItsSizeAndDismissHandsTheCallbackBeneath() {
        BaseWebFragment2 page = (BaseWebFragment2) top();
        String out = after("{\"id\":\"SHOW_POPUP_VIEW\",\"param\":{\"target_page\":\"popup.html\",\"width\":300,\"height_percent\":\"50\",\"message\":{}}}");
        assertTrue(out, out.contains("page: http://localhost/popup.html"));
        // The width is used as given (300), and height_percent "50" gives a positive height.
        assertTrue(page.showingPopupView && page.popupWebView.getLayoutParams().width == 300);
        assertTrue(page.popupWebView.getLayoutParams().height > 0);
        out = after("{\"id\":\"DISMISS_POPUP_VIEW\",\"param\":{\"callback\":\"cbPop\",\"message\":{\"p\":1}}}");
        assertTrue(!page.showingPopupView && page.popupWebView == null);
        // This callback is written in double quotes, unlike the single-quoted ones elsewhere.
        assertTrue(out, out.contains("js: javascript:bizMOBCore.CallbackManager.responser({callback:\"cbPop\"}, {message:{\"p\":1}});"));
    }

    /**
     * A left text button "Back" with id btnL, a right image button and a toolbar with text buttons
     * A and B. Tests edit this string, for example replacing cbLeft to change the left action or
     * add a badge.
     */
    static final String SET_APP = "{\"id\":\"SET_APP\",\"param\":{\"callback\":\"cbSet\",\"titlebar\":{\"title\":\"Menu\",\"visible\":true,"
            + "\"left\":[{\"id\":\"btnL\",\"image_name\":\"\",\"button_text\":\"Back\",\"action\":\"cbLeft\"}],"
            + "\"right\":[{\"image_name\":\"native/imageview_close.png\",\"action\":\"cbRight\"}]},"
            + "\"toolbar\":{\"buttons\":[{\"image_name\":\"\",\"button_text\":\"A\",\"action\":\"cbA\"},{\"image_name\":\"\",\"button_text\":\"B\",\"action\":\"cbB\"}]}}}";

    /** The view in the page's layout that carries the tag under id "action" with this value. */
    private View nativeButton(View v, String action) {
        // Native buttons carry their action string as a tag under the resource id named "action".
        // The search is depth-first and returns the first match, or null.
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
        return bar("header_view");
    }

    private View bar(String id) {
        // The top fragment's wrapper layout holds the header_view and bottom_view bars.
        View root = ((BaseWebFragment2) top()).wrapper;
        return root.findViewById(root.getResources().getIdentifier(id, "id", root.getContext().getPackageName()));
    }

    private View shown(View v, String text) {
        // getText returns a CharSequence, hence contentEquals rather than equals.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shown(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Where a view is in its window. */
    private static int[] at(View v) {
        int[] p = new int[2];
        // Gives the view's top-left corner as x and y within its window.
        v.getLocationInWindow(p);
        return p;
    }

    @Test
    public void setAppShowsTheTitleBarAndANativeButtonTapSendsItsCallback() {
        String out = after(SET_APP);
        assertTrue(out, out.contains("responser({eventname:'onSetLayout'}, {message:{}});"));
        assertEquals(View.VISIBLE, header().getVisibility());
        // Left, title and right side by side in the bar's height; the toolbar's buttons side by side.
        View left = nativeButton(header(), "cbLeft"), title = shown(header(), "Menu"), right = nativeButton(header(), "cbRight");
        // In x the order is left, title, right, and the right button's bottom edge stays within
        // the header's bottom edge.
        assertTrue(title.getHeight() > 0 && at(left)[0] < at(title)[0] && at(title)[0] < at(right)[0]
                && at(right)[1] + right.getHeight() <= at(header())[1] + header().getHeight());
        int[] a = at(nativeButton(bar("bottom_view"), "cbA")), b = at(nativeButton(bar("bottom_view"), "cbB"));
        // A and B share a row (same y) with A to the left of B.
        assertTrue(a[1] == b[1] && a[0] < b[0]);
        out = after("click Back");
        assertTrue(out, out.contains("js: javascript:bizMOBCore.CallbackManager.responser({callback:'cbLeft'}, {message:{}});"));
        // A left list whose first entry is not a button: the button after it is shown and answers.
        out = after("{\"id\":\"SET_APP\",\"param\":{\"callback\":\"cbSet\",\"titlebar\":{\"title\":\"T\",\"visible\":true,\"left\":[\"x\",{\"image_name\":\"\",\"button_text\":\"Next\",\"action\":\"cbNext\"}]}}}", "click Next");
        assertTrue(out, out.contains("responser({callback:'cbNext'}, {message:{}});"));
    }

    @Test
    public void shotShowsTheBarsTextsAndImageAndAMessageBoxOverThePage() throws Exception {
        File page = File.createTempFile("page", ".png"), box = File.createTempFile("box", ".png");
        // The "shot" step writes the screen to the given PNG file.
        after(SET_APP, "shot " + page);
        Bitmap shot = BitmapFactory.decodeFile(page.getPath());
        // Each text and the image button is drawn: more than one color where it is.
        for (View shown : new View[] {shown(header(), "Menu"), nativeButton(header(), "cbRight"), shown(bar("bottom_view"), "A"), shown(bar("bottom_view"), "B")}) {
            // More than one distinct color inside a view's area means something was drawn over its
            // background.
            assertTrue(shown.toString(), colors(shot, shown, 0, 0).size() > 1);
        }

        after("{\"id\":\"POPUP_MESSAGE_BOX\",\"param\":{\"title\":\"T\",\"message\":\"Sure?\",\"buttons\":[{\"text\":\"OK\",\"callback\":\"ok1\"}]}}", "shot " + box);
        shot = BitmapFactory.decodeFile(box.getPath());
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View window = dialog.getWindow().getDecorView();
        // The dialog's window sits centered in the shot, so its views are shifted by half the size
        // difference; a 1080-wide shot and a 900-wide window give dx = 90.
        assertTrue(colors(shot, dialog.findViewById(android.R.id.message), (shot.getWidth() - window.getWidth()) / 2, (shot.getHeight() - window.getHeight()) / 2).size() > 1);
    }

    /** The colors the shot has where the view is in its window (moved by dx, dy). */
    private static java.util.Set<Integer> colors(Bitmap shot, View v, int dx, int dy) {
        java.util.Set<Integer> found = new java.util.HashSet<>();
        int[] p = at(v);
        // Both ranges are clamped to the bitmap, so a view partly outside the shot reads only its
        // visible pixels, and one entirely outside gives an empty set.
        for (int x = Math.max(p[0] + dx, 0); x < Math.min(p[0] + dx + v.getWidth(), shot.getWidth()); x++) {
            for (int y = Math.max(p[1] + dy, 0); y < Math.min(p[1] + dy + v.getHeight(), shot.getHeight()); y++) found.add(shot.getPixel(x, y));
        }
        return found;
    }

    @Test
    public void badgeButtonShowsTheCountOnThatButtonAndAnUnknownIdIsAnswered() {
        // The left button gets a badge whose count starts at 0.
        after(SET_APP.replace("\"cbLeft\"", "\"cbLeft\",\"badge\":{\"count\":0,\"count_color\":\"FFFF0000\",\"background_image\":\"badge.png\"}"));
        int key = header().getResources().getIdentifier("badge", "id", header().getContext().getPackageName());
        TextView badge = nativeButton(header(), "cbLeft").findViewById(key);
        // A count of 0 keeps the badge hidden; the BADGE_BUTTON request below sets it to 5 and
        // shows it.
        assertEquals(View.INVISIBLE, badge.getVisibility());
        String out = after("{\"id\":\"BADGE_BUTTON\",\"param\":{\"button_id\":\"btnL\",\"count\":5,\"callback\":\"cbBadge\"}}");
        assertEquals("5", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertTrue(out, out.contains("responser({callback:'cbBadge'}, {message:{\"result\":true,\"count\":5,\"exception_msg\":\"\"}});"));
        out = after("{\"id\":\"BADGE_BUTTON\",\"param\":{\"button_id\":\"nope\",\"count\":1,\"callback\":\"cbBadge\"}}");
        // An id that matches no button is answered with result false and a message naming the id.
        assertTrue(out, out.contains("\"result\":false") && out.contains("button_id nope is not found"));
    }

    @Test
    public void statusBarAppliesTheAppModeAtStartThenThePagesStyleAndGivesItsHeight() {
        Activity a = host.top();
        // The app's mode (EXTEND, light) applies from the start.
        assertTrue(WindowCompat.getInsetsController(a.getWindow(), a.getWindow().getDecorView()).isAppearanceLightStatusBars());
        String out = after("{\"id\":\"STATUS_BAR\",\"param\":{\"callback\":\"cbSb\",\"type\":\"set\",\"mode\":\"EXTEND\",\"bgColor\":\"#FF0000\",\"lightMode\":false}}");
        assertTrue(out, out.contains("responser({callback:'cbSb'}, {message:{\"result\":true}}"));
        // lightMode false reaches both the page's setting and the window's insets controller.
        assertTrue(!top().getStatusBarLightMode());
        assertEquals(Color.RED, a.getWindow().getStatusBarColor());
        assertTrue(!WindowCompat.getInsetsController(a.getWindow(), a.getWindow().getDecorView()).isAppearanceLightStatusBars());
        out = after("{\"id\":\"STATUS_BAR\",\"param\":{\"callback\":\"cbH\",\"type\":\"get\"}}");
        // The "get" type answers the status bar height, 24 here.
        assertTrue(out, out.contains("responser({callback:'cbH'}, {message:{\"status_height\":24,\"result\":true}}"));
    }

    @Test
    public void backSendsOnBackButtonWhenOnOtherwisePopsAndLeavesOnTheLastPage() {
        Activity a = host.top();
        // On the only page, with the back event on, back sends onBackButton and the page stays.
        String out = after("back");
        assertTrue(out, out.contains("js: javascript:bizMOBCore.EventManager.responser({eventname:'onBackButton'}, {message:{}});"));
        assertEquals(1, BMCInit.fragmentList.size());

        after(SHOW_PAGE2);
        // useBackEvent false clears backAction on page2, so the next back pops it and the page
        // beneath gets onResume instead of onBackButton.
        after("{\"id\":\"ADD_EVENT_BACKBUTTON\",\"param\":{\"useBackEvent\":false}}");
        assertTrue(!top().backAction);
        out = after("back");
        assertEquals(1, BMCInit.fragmentList.size());
        assertTrue(out, out.contains("responser({eventname:'onResume'}") && !out.contains("onBackButton"));

        after("{\"id\":\"ADD_EVENT_BACKBUTTON\",\"param\":{\"useBackEvent\":false}}");
        // With the event off on the last page too, back removes it and finishes the activity;
        // top() is not used afterwards since the list is empty.
        host.step("back");
        assertEquals(0, BMCInit.fragmentList.size());
        assertTrue(a.isFinishing());
    }

    private String exitApp(String killType) {
        return after("{\"id\":\"EXIT_APP\",\"param\":{\"kill_type\":\"" + killType + "\"}}");
    }

    @Test
    public void exitAppClearsDownloadsAndTheLauncherRestartsOrFinishes() throws Exception {
        // A file in the download folder under the provider's URI prefix, for EXIT_APP to clear.
        File download = new File(BMCLocalFileProvider.Companion.getURI_PREFIX() + "download/old.bin");
        download.getParentFile().mkdirs();
        // createNewFile returns false when the file is already there; either way it has to exist
        // before the exit.
        assertTrue(download.createNewFile() || download.exists());
        Activity launcher = host.top();
        // For both restart and logout, the launcher is started with the kill_type extra and the
        // download is gone. "open" then delivers the intent to the running launcher, which is left
        // with one SplashFragment loading index.html.
        for (String kill : new String[] {"restart", "logout"}) {
            after(SHOW_PAGE2);
            String out = exitApp(kill);
            assertTrue(out, out.contains("activity: com.galvetia.bizmob.burgerking_jp.SlideFragmentActivity {kill_type=" + kill + "}"));
            assertTrue(!download.exists());
            // The system hands the launcher's CLEAR_TOP|SINGLE_TOP intent to the running launcher.
            out = after("open");
            assertTrue(host.top() == launcher && BMCInit.fragmentList.size() == 1 && top() instanceof SplashFragment);
            assertTrue(out, out.contains("page: http://localhost/index.html"));
        }
        // The "kill" type instead finishes the launcher and empties the page list.
        exitApp("kill");
        after("open");
        assertTrue(launcher.isFinishing() && BMCInit.fragmentList.isEmpty());
    }

    @Test
    public void sessionTimeoutIsSetAndTouchesRestartTheCountUntilThePageGetsOnSessionTimeout() {
        Activity launcher = host.top();
        // The finally block puts the session time back to 7200 s so the 3 s timeout does not carry
        // over into other tests.
        try {
            String out = after("{\"id\":\"SESSION_TIMEOUT\",\"param\":{\"callback\":\"cbSt\",\"session_timeout\":3}}");
            assertTrue(out, out.contains("responser({callback:'cbSt'}, {message:{\"session_timeout\":3,\"result\":true}}"));
            int from = Host.lines.size();
            // The person touches the screen about every 1.5 s (real time: the session clock is a timer).
            after("touch", "wait 1200", "touch", "wait 1200", "touch", "wait 1200", "touch");
            assertTrue(since(from), !since(from).contains("session_timeout=true"));
            // Five seconds without a touch is more than the 3 s timeout.
            host.step("wait 5000");
            out = since(from);
            assertTrue(out, out.contains("activity: com.galvetia.bizmob.burgerking_jp.SlideFragmentActivity {session_timeout=true}"));
            out = after("open");
            // After the timeout screen opens, the launcher is on top and the page gets
            // onSessionTimeout with the timeout in seconds.
            assertTrue(out, host.top() == launcher && out.contains("js: javascript:bizMOBCore.EventManager.responser({eventname:'onSessionTimeout'}, {message:{\"sec\":3}});"));
        } finally {
            SessionObserver.setTime(7200);
        }
    }

    @Test
    public void aPageShownAgainGetsFStorageAndOnResume() {
        // The preference "k" shows up in FStorage in the app's stored form, not as the plain "v".
        BMCManager.INSTANCE.setPreference("k", "v");
        after(SHOW_PAGE2);
        String out = after("{\"id\":\"POP_VIEW\",\"param\":{}}");
        // Only the presence of the FStorage line is checked here; the order is checked after the
        // resume below.
        int storage = out.indexOf("js: javascript:bizMOB.FStorage = {\"k\":\"3k6eQUqhi8c5BVZcYOP+fg==\"}");
        assertTrue(out, storage >= 0 && out.contains("js: javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});"));

        // The person leaves the app and comes back.
        after("pause");
        out = after("resume");
        // After a resume the FStorage line comes right before the onResume line.
        assertTrue(out, out.contains("js: javascript:bizMOB.FStorage = {\"k\":\"3k6eQUqhi8c5BVZcYOP+fg==\"}\njs: javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});"));
    }
}
