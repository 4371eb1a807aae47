/*
 * Sends storage, toast, encryption and sample requests over the bridge and checks what the page
 * gets back. value pulls a result_value out of an EncDec answer so it can be fed to the next
 * request. storage decodes the last storage object pushed to the page into a sorted map string,
 * which the tests compare directly.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Toast;
import host.RecordingWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Storage, toast, encryption and sample plugins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class StorageMessageTest extends HostTest {
    /** The result_value of an EncDec answer, as the page gets it (JSON-escaped). */
    private static String value(String out) {
        // Matches the JSON string body, allowing escaped quotes and backslashes inside, and keeps
        // it escaped so it can be pasted straight back into a request's JSON, as the decryption
        // requests do.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"result_value\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(out);
        assertTrue(out, m.find());
        return m.group(1);
    }

    /** The last bizMOB.NAME the page got, each value decrypted with the app key twice over (the 32-byte AES key). */
    private static String storage(String out, String name) throws Exception {
        // Takes the text after the last assignment to bizMOB.NAME, up to the end of that line; if
        // the page never got one, lastIndexOf gives -1 and substring throws, failing the test.
        String json = out.substring(out.lastIndexOf("js: javascript:bizMOB." + name + " = ")).split(" = ", 2)[1].split("\n")[0];
        org.json.JSONObject o = new org.json.JSONObject(json);
        String key = config.AppConfig.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getAppKey();
        // A TreeMap sorts the keys, so the result reads like {a=1, b=2} whatever order the JSON
        // held them in.
        java.util.Map<String, String> plain = new java.util.TreeMap<>();
        for (String k : o.keySet()) plain.put(k, com.galvetia.bizmob.core.util.CryptoUtil.decrypt(key + key, o.getString(k)));
        return plain.toString();
    }

    @Test
    public void fstorageSetThenRemoveIsWhatThePageGets() throws Exception {
        String out = after("{\"id\":\"SET_FSTORAGE\",\"param\":{\"data\":[{\"key\":\"a\",\"value\":\"1\"},{\"key\":\"b\",\"value\":\"2\"}]}}");
        assertEquals("{a=1, b=2}", storage(out, "FStorage"));
        // Removing pushes nothing to the page; the next set shows its effect, since the pushed
        // object holds every stored key, so b stays and a is gone.
        assertEquals("", after("{\"id\":\"REMOVE_FSTORAGE\",\"param\":{\"data\":[\"a\"]}}"));
        out = after("{\"id\":\"SET_FSTORAGE\",\"param\":{\"data\":[{\"key\":\"c\",\"value\":\"3\"}]}}");
        assertEquals("{b=2, c=3}", storage(out, "FStorage"));
    }

    @Test
    public void pstorageSetGetRemove() throws Exception {
        String out = after("{\"id\":\"SET_PSTORAGE\",\"param\":{\"data\":[{\"key\":\"p\",\"value\":\"1\"}]}}");
        assertEquals("{p=1}", storage(out, "PStorage"));
        out = after("{\"id\":\"GET_PSTORAGE\",\"param\":{}}");
        assertEquals("{p=1}", storage(out, "PStorage"));
        after("{\"id\":\"REMOVE_PSTORAGE\",\"param\":{\"data\":[\"p\"]}}");
        out = after("{\"id\":\"GET_PSTORAGE\",\"param\":{}}");
        // After the remove, the get pushes an empty object rather than nothing.
        assertTrue(out, out.contains("js: javascript:bizMOB.PStorage = {}"));
    }

    @Test
    public void toastShortAndLong() {
        // Without a duration the toast is short; a duration of long makes it long.
        assertEquals("toast: hello", after("{\"id\":\"SHOW_MESSAGE\",\"param\":{\"message\":\"hello\"}}"));
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        assertEquals("toast: bye", after("{\"id\":\"SHOW_MESSAGE\",\"param\":{\"message\":\"bye\",\"duration\":\"long\"}}"));
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void encDecRoundTripsAndRejectsAWrongType() {
        // Encrypts, then decrypts the still-escaped result; each pair must give back hi.
        String b64 = value(after("{\"id\":\"ENC_DEC\",\"param\":{\"callback\":\"e1\",\"type\":\"des256enc\",\"value\":\"hi\"}}"));
        String out = after("{\"id\":\"ENC_DEC\",\"param\":{\"callback\":\"e2\",\"type\":\"des256dec\",\"value\":\"" + b64 + "\"}}");
        assertTrue(out, out.contains("responser({callback:'e2'}, {message:{\"result\":true,\"result_value\":\"hi\""));
        String aes = value(after("{\"id\":\"ENC_DEC\",\"param\":{\"callback\":\"e3\",\"type\":\"aes256enc\",\"value\":\"hi\"}}"));
        out = after("{\"id\":\"ENC_DEC\",\"param\":{\"callback\":\"e4\",\"type\":\"aes256dec\",\"value\":\"" + aes + "\"}}");
        assertTrue(out, out.contains("responser({callback:'e4'}, {message:{\"result\":true,\"result_value\":\"hi\""));
        out = after("{\"id\":\"ENC_DEC\",\"param\":{\"callback\":\"e5\",\"type\":\"sha256\",\"value\":\"hi\"}}");
        assertTrue(out, out.contains("\"result_value\":\"8f434346648f6b96df89dda901c5176b10a6d83961dd3c1ac88b59b2dc327aa4\""));
        // An unknown type still answers its callback, with result false, an empty result_value and
        // an error message starting with type.
        out = after("{\"id\":\"ENC_DEC\",\"param\":{\"callback\":\"e6\",\"type\":\"nope\",\"value\":\"hi\"}}");
        assertTrue(out, out.contains("responser({callback:'e6'}, {message:{\"result\":false,\"result_value\":\"\",\"error_message\":\"type"));
    }

    @Test
    public void sampleEchoesTheRequest() {
        String out = after("{\"id\":\"SAMPLE\",\"param\":{\"callback\":\"s1\",\"x\":1}}");
        // The whole request, callback included, comes back as the message.
        assertEquals("js: javascript:bizMOBCore.CallbackManager.responser({callback:'s1'}, {message:{\"id\":\"SAMPLE\",\"param\":{\"callback\":\"s1\",\"x\":1}}}, {});", out);
    }
}
