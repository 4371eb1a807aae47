// Stands in for the view binding of the QuaviFen waiting-room SDK's layout activity.xml (outside code),
// written from QuavifenWebView: a root that fills the screen and holds one WebView, web_view.
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

class ActivityBinding private constructor(val root: FrameLayout, val webView: WebView) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityBinding {
            val context = inflater.context
            val webView = WebView(context).apply { id = View.generateViewId() }
            val root = FrameLayout(context)
            root.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return ActivityBinding(root, webView)
        }
    }
}
