package app;

import static org.junit.Assert.assertTrue;

import com.braze.ui.inappmessage.BrazeInAppMessageManager;
import com.galvetia.bizmob.burgerking_jp.InAppMessageListener;
import host.Host;
import host.RecordingWebView;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's own jobs (issue 8), through the app as the host starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AppJobsTest {
    private Host host;

    @Before
    public void start() {
        Host.lines.clear();
        host = new Host().start();
    }

    private String after(String... steps) {
        int from = Host.lines.size();
        for (String s : steps) host.step(s);
        // The device info script is long and said on every page load: left out of what is compared.
        return Host.lines.subList(from, Host.lines.size()).stream()
                .filter(l -> !l.startsWith("js: javascript:bizMOB.Device.Info")).collect(Collectors.joining("\n"));
    }

    private static String answer(String callback) {
        return "responser({callback:'" + callback + "'}, {message:";
    }

    @Test
    public void brazeKeepsTheUserIdAnswersEachTypeAndReleasesInAppMessages() {
        assertTrue(BrazeInAppMessageManager.getInstance().getInAppMessageManagerListener() instanceof InAppMessageListener);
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
        assertTrue(out, out.contains(answer("b2") + "{\"result\":true,\"user_id\":\"u-42\"}"));
        for (String cb : new String[] {"b1", "b3", "b4", "b5", "b6", "b7", "b8", "b9", "b10", "b11"}) {
            assertTrue(cb + "\n" + out, out.contains(answer(cb) + "{\"result\":true"));
        }
        assertTrue(!(BrazeInAppMessageManager.getInstance().getInAppMessageManagerListener() instanceof InAppMessageListener));
    }
}
