package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.web.BaseWebFragment;
import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.view.MainFragment;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity;
import host.Host;
import json.JsonObject2;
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

    private String after(String request) {
        int from = Host.lines.size();
        host.step(request);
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
        host.step(SHOW_PAGE2);
        String out = after("{\"id\":\"POP_VIEW\",\"param\":{\"callback\":\"cbBack\",\"message\":{\"b\":2}}}");
        assertEquals(1, BMCInit.fragmentList.size());
        assertTrue(top() == first && !first.isHidden());
        assertTrue(out, out.contains("js: javascript:bizMOBCore.CallbackManager.responser({callback:'cbBack'}, {message:{\"b\":2}});"));

        host.step(SHOW_PAGE2);
        BMCManager.INSTANCE.sendResponse("POP_VIEW", "nativeButtonClick", new JsonObject2());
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
        host.step("{\"id\":\"SHOW_MENU_VIEW\",\"param\":{\"target_view\":\"left\",\"message\":{}}}");
        assertTrue(a.isLeftWebViewOpened && a.getDrawerLayout().isDrawerOpen(a.leftWebView));
        out = after("{\"id\":\"SEND_DATA_MENU_VIEW\",\"param\":{\"target_view\":\"left\",\"callback\":\"cbMenu\",\"message\":{\"x\":1}}}");
        assertTrue(out, out.contains("responser({callback:'cbMenu'}, {message:{\"x\":1}});"));
        out = after("{\"id\":\"SEND_DATA_MENU_VIEW\",\"param\":{\"target_view\":\"right\",\"callback\":\"cbMenu\",\"message\":{}}}");
        assertTrue(out, out.contains("responser({eventname:'error'}") && out.contains("view is null"));
        host.step("{\"id\":\"CLOSE_MENU_VIEW\",\"param\":{\"target_view\":\"left\",\"message\":{}}}");
        assertTrue(!a.isLeftWebViewOpened && !a.getDrawerLayout().isDrawerOpen(a.leftWebView));
    }

    @Test
    public void navigationOpensAPageByNameOrByIndexWithItsCallback() {
        host.step(SHOW_PAGE2);
        host.step("{\"id\":\"SHOW_WEB\",\"param\":{\"target_page\":\"page3.html\",\"page_name\":\"page3\"}}");
        assertEquals(3, BMCInit.fragmentList.size());
        String out = after("{\"id\":\"NAVIGATION\",\"param\":{\"type\":\"page\",\"page_name\":\"page2\",\"callback\":\"cbNav\",\"message\":{\"n\":1}}}");
        assertEquals(2, BMCInit.fragmentList.size());
        assertEquals("page2", top().pageName);
        assertTrue(out, out.contains("responser({callback:'cbNav'}, {message:{\"n\":1}});"));
        out = after("{\"id\":\"NAVIGATION\",\"param\":{\"type\":\"index\",\"index\":0,\"callback\":\"cbIdx\"}}");
        assertEquals(1, BMCInit.fragmentList.size());
        assertTrue(out, out.contains("responser({callback:'cbIdx'}, {message:{}});"));
    }
}
