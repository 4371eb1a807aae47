package host;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** The WebView as the host sees it: every page load and script is kept, in order. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /** Loads not yet played through the WebViewClient (url, view). */
    static final List<Object[]> pendingLoads = new ArrayList<>();

    @RealObject private WebView real;

    @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        record(url);
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        super.loadUrl(url);
        Host.out("page: POST " + url + " " + new String(postData));
        synchronized (pendingLoads) { pendingLoads.add(new Object[] {url, real}); }
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, null);
        Host.out("js: " + script);
        // No JavaScript engine runs here: the script's value comes back as null, as for undefined.
        if (callback != null) Host.post(() -> callback.onReceiveValue("null"));
    }

    private void record(String url) {
        if (url.startsWith("javascript:")) {
            Host.out("js: " + url);
            return;
        }
        Host.out("page: " + url);
        synchronized (pendingLoads) { pendingLoads.add(new Object[] {url, real}); }
    }

    /** A page given as text (as the waiting room gives its page): played like a load of its base URL. */
    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        Host.out("page: data " + baseUrl + " " + data.length() + " chars");
        synchronized (pendingLoads) { pendingLoads.add(new Object[] {baseUrl, real}); }
    }
}
