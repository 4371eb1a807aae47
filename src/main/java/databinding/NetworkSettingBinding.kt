/*
 * Inflates the network settings layout, whose root is a ScrollView, and looks up each widget once
 * by id while the object is built. Every lookup ends in !!, so construction throws
 * NullPointerException if the layout lacks any of these ids. The views follow the layout's groups:
 * app key, server, update server, log levels, contents mode, contents server, absolute URL and
 * viewer. Most EditTexts have a matching ImageView whose name starts with ivDelete.
 */
package databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import jp.co.burgerkingjapan.R

/** View binding of res/layout/network_setting.xml (NetworkSettingActivity). */
class NetworkSettingBinding private constructor(val root: ScrollView) {
    /**
     * Property initializers run in declaration order after root is set, so each lookup searches
     * the already inflated tree. A view of another class at one of these ids fails with
     * ClassCastException at its assignment.
     */
    val btnClose: Button = root.findViewById(R.id.btn_close)!!
    val btnPlus: Button = root.findViewById(R.id.btn_plus)!!
    val btnSave: Button = root.findViewById(R.id.btn_save)!!
    /**
     * Each text field here is paired with the ImageView declared just after it, which is named
     * after the same setting.
     */
    val etAppKey: EditText = root.findViewById(R.id.et_app_key)!!
    val ivDeleteAppkey: ImageView = root.findViewById(R.id.iv_delete_appkey)!!
    val etServerIp: EditText = root.findViewById(R.id.et_server_ip)!!
    val ivDeleteServerIp: ImageView = root.findViewById(R.id.iv_delete_server_ip)!!
    val etServerPort: EditText = root.findViewById(R.id.et_server_port)!!
    val ivDeleteServerPort: ImageView = root.findViewById(R.id.iv_delete_server_port)!!
    val etServerContext: EditText = root.findViewById(R.id.et_server_context)!!
    val ivDeleteServerContext: ImageView = root.findViewById(R.id.iv_delete_server_context)!!
    val switchServerSsl: Switch = root.findViewById(R.id.switch_server_ssl)!!
    val etUpdateIp: EditText = root.findViewById(R.id.et_update_ip)!!
    val ivDeleteUpdateIp: ImageView = root.findViewById(R.id.iv_delete_update_ip)!!
    val etUpdatePort: EditText = root.findViewById(R.id.et_update_port)!!
    val ivDeleteUpdatePort: ImageView = root.findViewById(R.id.iv_delete_update_port)!!
    val etUpdateContext: EditText = root.findViewById(R.id.et_update_context)!!
    val ivDeleteUpdateContext: ImageView = root.findViewById(R.id.iv_delete_update_context)!!
    val switchUpdateSsl: Switch = root.findViewById(R.id.switch_update_ssl)!!
    /**
     * The log level is one Spinner choice, while the log, debug, warn and error levels below each
     * have a CheckBox of their own.
     */
    val spinnerLogLevel: Spinner = root.findViewById(R.id.spinner_log_level)!!
    val checkboxLogLevelLog: CheckBox = root.findViewById(R.id.checkbox_log_level_log)!!
    val checkboxLogLevelDebug: CheckBox = root.findViewById(R.id.checkbox_log_level_debug)!!
    val checkboxLogLevelWarn: CheckBox = root.findViewById(R.id.checkbox_log_level_warn)!!
    val checkboxLogLevelError: CheckBox = root.findViewById(R.id.checkbox_log_level_error)!!
    /**
     * Two LinearLayout groups follow this spinner: llWebResourceInfo and llAbsoluteResourceInfo.
     * They are held as whole containers as well as through their child fields.
     */
    val spinnerContentMode: Spinner = root.findViewById(R.id.spinner_content_mode)!!
    val llWebResourceInfo: LinearLayout = root.findViewById(R.id.ll_web_resource_info)!!
    val etWebResourceIp: EditText = root.findViewById(R.id.et_web_resource_ip)!!
    val ivDeleteWebResourceIp: ImageView = root.findViewById(R.id.iv_delete_web_resource_ip)!!
    val etWebResourcePort: EditText = root.findViewById(R.id.et_web_resource_port)!!
    val ivDeleteWebResourcePort: ImageView = root.findViewById(R.id.iv_delete_web_resource_port)!!
    val etWebResourceContext: EditText = root.findViewById(R.id.et_web_resource_context)!!
    val ivDeleteWebResourceContext: ImageView = root.findViewById(R.id.iv_delete_web_resource_context)!!
    val switchWebResourceSsl: Switch = root.findViewById(R.id.switch_web_resource_ssl)!!
    val llAbsoluteResourceInfo: LinearLayout = root.findViewById(R.id.ll_absolute_resource_info)!!
    val etAbsoluteResourceUrl: EditText = root.findViewById(R.id.et_absolute_resource_url)!!
    val ivDeleteAbsoluteResourceUrl: ImageView = root.findViewById(R.id.iv_delete_absolute_resource_url)!!
    /**
     * The viewer room is typed into an EditText, so it arrives as text, while AppConfig keeps
     * bizMOBViewerRoom as an Int with -1 for none. A caller must convert between the two.
     */
    val switchBizmobViewer: Switch = root.findViewById(R.id.switch_bizmob_viewer)!!
    val etBizmobViewerRoom: EditText = root.findViewById(R.id.et_bizmob_viewer_room)!!

    companion object {
        /**
         * The layout is inflated with a null parent and attachToRoot set to false, so the root is
         * not attached to anything and the caller must place it, for example with setContentView.
         * The cast throws ClassCastException if the layout's root is not a ScrollView.
         */
        fun inflate(inflater: LayoutInflater): NetworkSettingBinding =
            NetworkSettingBinding(inflater.inflate(R.layout.network_setting, null, false) as ScrollView)
    }
}
