/*
 * Runs the dev-build flow. It opens the network settings screen, switches the viewer on and waits
 * for the room number the server hands out, then saves and restarts. It then checks that the
 * restarted app joins that room and reports its plugin list. Finally the server sends a plugin
 * call, and the test checks that the app runs it and logs the result back. Each wait settles the
 * host in 300 ms slices for at most 15 s. The server is stopped in finally so its port is freed
 * even when an assertion fails.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import config.AppConfig;
import host.Host;
import host.RecordingWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The viewer's log socket: Init attaches it in dev builds only, so mvn test runs this class in the
 * dev build alone (-Dvariant=dev, pom.xml's dev-viewer execution), against the viewer stand-in.
 */
@RunWith(host.VariantRunner.class)
@Config(shadows = RecordingWebView.class)
public class DevViewerTest extends HostTest {
    @Test
    public void viewerSwitchedOnInTheSettingsGetsARoomThenTheAppJoinsSendsItsLogsAndRunsTheViewersPluginCall() throws Exception {
        standin.viewer.ViewerServer viewer = standin.viewer.ViewerServer.start(3000);
        try {
            int from = Host.lines.size();
            // isDev marks the request as a dev one; the settings screen is opened from it.
            host.step("{\"id\":\"SETTING_VIEW\",\"isDev\":true,\"param\":{}}");
            until(from, "activity: com.galvetia.bizmob.core.view.networksetting.NetworkSettingActivity");
            host.step("open");
            android.app.Activity screen = host.top();
            android.widget.TextView room = screen.findViewById(screen.getResources().getIdentifier("et_bizmob_viewer_room", "id", screen.getPackageName()));
            host.step("click switch_bizmob_viewer");
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end && room.getText().length() == 0) host.settle(300);
            // 1000 is the first room this server hands out.
            assertEquals("1000", room.getText().toString());
            from = Host.lines.size();
            host.step("click btn_save");
            host.step("click Restart");
            host.step("result");
            // -1 is Activity.RESULT_OK; the type=restart extra asks the app to restart.
            assertTrue(since(from).contains("result: -1 {type=restart}"));
            AppConfig config = AppConfig.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
            // The room was saved to the config, which the restarted app reads to rejoin.
            assertEquals(1000, config.getBizMOBViewerRoom());

            // The app started again joins the saved room.
            host.step("restart");
            standin.viewer.ViewerServer.Room joined = viewer.rooms.get(1000);
            end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end && joined.welcome == null) host.settle(300);
            // The app's welcome message lists its plugins, REQUEST_TR among them.
            assertTrue(String.valueOf(joined.welcome), joined.welcome.getJSONArray("plugins").toString().contains("{\"id\":\"REQUEST_TR\""));

            // The server pushes a plugin request over the socket; the app runs it, and the
            // resulting log line is sent back to the room.
            viewer.callPlugin(1000, new org.json.JSONObject("{\"id\":\"GET_DEVICEINFO\",\"param\":{\"callback\":\"v1\"}}"));
            end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end && !joined.logs.toString().contains("resultCallback id : GET_DEVICEINFO")) host.settle(300);
            assertTrue(joined.logs.toString(), joined.logs.toString().contains("resultCallback id : GET_DEVICEINFO, data : {"));
        } finally {
            viewer.stop();
        }
    }
}
