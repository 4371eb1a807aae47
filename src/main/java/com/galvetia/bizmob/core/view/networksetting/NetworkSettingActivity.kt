/*
 * Shows the app's connection settings in an edit form, checks it and writes it back to the shared
 * AppConfig model. On create, listeners are bound first and then the fields are filled from the
 * model, so filling the form also fires the spinner and viewer-switch listeners. Save first checks
 * for empty fields, then copies every field into the model, saves and commits it, and opens a
 * non-cancelable menu. Picking a menu entry returns its callback string as the "type" extra and
 * closes the activity. The viewer switch, the room field and the back key connect or disconnect
 * the shared AppLog.logUtil sender.
 */
package com.galvetia.bizmob.core.view.networksetting

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.galvetia.bizmob.core.manager.BMCManager
import config.AppConfig
import resource.AssetDrawables
import databinding.NetworkSettingBinding
import json.JsonArrayWrapper
import json.JsonObject2
import log.AppLog
import log.LogSender
import jp.co.burgerkingjapan.R

class NetworkSettingActivity : AppCompatActivity() {
    private lateinit var binding: NetworkSettingBinding
    private val manager = BMCManager
    /**
     * Read once when the activity is built; the !! throws if the manager has no config yet, and
     * all reads and writes in this class go to this one shared object.
     */
    private val model: AppConfig = manager.getManager()!!

    private val TAG = NetworkSettingActivity::class.java.simpleName


    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        super.onCreate(savedInstanceState)

        // Publishes this instance so code outside the class can reach it, for example to call
        // resetViewerRoom or setViewerRoom.
        NetworkSettingActivityHolder.activity = this

        binding = NetworkSettingBinding.inflate(layoutInflater)
        // Enable Full Screen
        enableEdgeToEdge()
        this.setContentView(binding.root)

        // Pads the root content by the system-bar insets so that with edge-to-edge drawing no
        // field sits under the status or navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(android.R.id.content)!!) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Routes the back key through handleBackPressed so an unused viewer connection can be
        // closed before finishing.
        onBackPressedDispatcher.addCallback(this) {
            handleBackPressed()
        }

        // Listeners go in before the form is filled, so setChecked on the viewer switch in
        // populateFromModel calls onViewerSwitchChanged when the saved state is on, and the
        // spinner selection sets which resource section is shown.
        bindListeners()
        populateFromModel()
    }

    private fun clearAppKey(view: View) {
        binding.etAppKey.setText("")
    }

    private fun clearServerIp(view: View) {
        binding.etServerIp.setText("")
    }

    private fun clearServerPort(view: View) {
        binding.etServerPort.setText("")
    }

    private fun clearServerContext(view: View) {
        binding.etServerContext.setText("")
    }

    private fun clearUpdateIp(view: View) {
        binding.etUpdateIp.setText("")
    }

    /**
     * The activity parameter is not read; the binding of this instance is used.
     */
    private fun clearUpdatePort(activity: NetworkSettingActivity, view: View) {
        binding.etUpdatePort.setText("")
    }

    private fun clearUpdateContext(activity: NetworkSettingActivity, view: View) {
        binding.etUpdateContext.setText("")
    }

    private fun clearWebResourceIp(activity: NetworkSettingActivity, view: View) {
        binding.etWebResourceIp.setText("")
    }

    private fun clearWebResourcePort(activity: NetworkSettingActivity, view: View) {
        binding.etWebResourcePort.setText("")
    }

    private fun clearWebResourceContext(activity: NetworkSettingActivity, view: View) {
        binding.etWebResourceContext.setText("")
    }

    private fun clearAbsoluteResourceUrl(activity: NetworkSettingActivity, view: View) {
        binding.etAbsoluteResourceUrl.setText("")
    }

    /**
     * Copies each model value into its widget; text fields take the stored string as is, switches
     * take the stored booleans.
     */
    private fun populateFromModel() {
        binding.etAppKey.setText(model.appKey)
        binding.etServerIp.setText(model.serverIp)
        binding.etServerPort.setText(model.serverPort)
        binding.etServerContext.setText(model.serverContext)
        binding.switchServerSsl.setChecked(model.serverSSL)
        binding.etUpdateIp.setText(model.updateIp)
        binding.etUpdatePort.setText(model.updatePort)
        binding.etUpdateContext.setText(model.updateContext)
        binding.switchUpdateSsl.setChecked(model.updateSSL)

        // Spinner default selection
        val levels = resources.getStringArray(R.array.log_level)
        // indexOf gives -1 when the saved level is not in R.array.log_level, which is why the
        // selection below is guarded.
        val idx = levels.indexOf(model.logLevel)

        // 설정파일에 설정된 logLevel이 없을 때 0번 인덱스로 초기화
        binding.spinnerLogLevel.setSelection(0)
        // 설정파일 logLevel을 기준으로 spinner selection
        if (idx != -1) {
            binding.spinnerLogLevel.setSelection(levels.indexOf(model.logLevel))
        }

        // Web log level checkboxes default selection
        if (model.webLogLevelLog != "0") {
            binding.checkboxLogLevelLog.setChecked(true)
        }
        if (model.webLogLevelDebug != "0") {
            binding.checkboxLogLevelDebug.setChecked(true)
        }
        if (model.webLogLevelWarn != "0") {
            binding.checkboxLogLevelWarn.setChecked(true)
        }
        if (model.webLogLevelError != "0") {
            binding.checkboxLogLevelError.setChecked(true)
        }

        // Resource Mode Spinner default selection
        var contentMode = model.resourceMode
        val resourceMode: String
        // Accepts either the name or its number, so "2", "asset" and "assets" all map to "assets";
        // unknown or null values fall back to "local".
        resourceMode = when (contentMode) {
            "local", "1" -> "local"
            "assets", "asset", "2" -> "assets"
            "web", "3" -> "web"
            "external", "4" -> "external"
            "absolute", "5" -> "absolute"
            else -> "local"
        }

        val resourceModeList = resources.getStringArray(R.array.resource_mode)
        val modeIndex = resourceModeList.indexOf(resourceMode)

        binding.spinnerContentMode.setSelection(0)
        // The saved mode picks the spinner row by its name, so the spinner item text must match
        // the names produced above.
        binding.spinnerContentMode.setSelection(modeIndex)

        binding.etWebResourceIp.setText(model.webResourceIp)
        binding.etWebResourcePort.setText(model.webResourcePort)
        binding.etWebResourceContext.setText(model.webResourceContext)
        binding.switchWebResourceSsl.setChecked(model.contentsSSL)

        binding.etAbsoluteResourceUrl.setText(model.absoluteUrl)

        // bizMOB Viewer room info
        binding.switchBizmobViewer.setChecked(model.bizMOBViewerOn)
        // -1 is the stored "no room" value, so the room field is left as it is in that case.
        if (model.bizMOBViewerRoom != -1) {
            binding.etBizmobViewerRoom.setText(model.bizMOBViewerRoom.toString())
        }
    }

    /**
     * Runs only after onSaveClicked found no empty field, so every text field read here was
     * checked by collectEmptyInputs.
     */
    private fun saveFormToModel() {
        model.appKey = binding.etAppKey.text.toString()
        model.serverIp = binding.etServerIp.text.toString()
        model.serverPort = binding.etServerPort.text.toString()
        model.serverContext = binding.etServerContext.text.toString()
        model.serverSSL = binding.switchServerSsl.isChecked()
        model.updateIp = binding.etUpdateIp.text.toString()
        model.updatePort = binding.etUpdatePort.text.toString()
        model.updateContext = binding.etUpdateContext.text.toString()
        model.updateSSL = binding.switchUpdateSsl.isChecked()

        model.logLevel = binding.spinnerLogLevel.getSelectedItem().toString()

        // An enabled level is stored as the checkbox's view tag, which the layout must set; a
        // cleared box stores "0", the value populateFromModel treats as off.
        model.webLogLevelLog = if (binding.checkboxLogLevelLog.isChecked()) binding.checkboxLogLevelLog.tag.toString() else "0"
        model.webLogLevelDebug = if (binding.checkboxLogLevelDebug.isChecked()) binding.checkboxLogLevelDebug.tag.toString() else "0"
        model.webLogLevelWarn = if (binding.checkboxLogLevelWarn.isChecked()) binding.checkboxLogLevelWarn.tag.toString() else "0"
        model.webLogLevelError = if (binding.checkboxLogLevelError.isChecked()) binding.checkboxLogLevelError.tag.toString() else "0"

        // The mode is stored as its number, "1".."5" in the order of the spinner (R.array.resource_mode).
        model.resourceMode = (binding.spinnerContentMode.selectedItemPosition + 1).toString()

        val resourceMode = model.resourceMode
        // Tells AssetDrawables the new mode number at once, for example spinner row 0 gives "1"
        // and parseInt gives 1.
        AssetDrawables.setResourceMode(Integer.parseInt(resourceMode!!))

        model.webResourceIp = binding.etWebResourceIp.text.toString()
        model.webResourcePort = binding.etWebResourcePort.text.toString()
        model.webResourceContext = binding.etWebResourceContext.text.toString()
        model.contentsSSL = binding.switchWebResourceSsl.isChecked()

        // The data source is always written as "bizmob" regardless of the form.
        model.dataSource = "bizmob"

        model.absoluteUrl = binding.etAbsoluteResourceUrl.text.toString()

        // bizMOB Viewer
        model.bizMOBViewerOn = binding.switchBizmobViewer.isChecked()
        val roomStr = binding.etBizmobViewerRoom.text
        // A blank room field is stored as -1, the "no room" value that the rest of this class
        // checks for. Non-blank text that is not an integer is also stored as -1.
        model.bizMOBViewerRoom = if (roomStr != null && !roomStr.isBlank()) binding.etBizmobViewerRoom.text.toString().toIntOrNull() ?: -1 else -1

        // The model is saved and then committed before any viewer or menu step, so the new
        // settings persist even if the dialog below fails.
        model.saveConfig(model)
        model.commit()

        // The sender is disconnected only when the switch is off and no room was entered; a room
        // of, say, 12 keeps the connection open even with the switch off.
        val viewerOff = model.bizMOBViewerOn == false && model.bizMOBViewerRoom == -1
        if (viewerOff) disconnectViewer()

        showMenuDialog()
    }

    /**
     * The menu is built as JSON objects and then split into two parallel arrays, so menuList[i] is
     * the shown label and menuCallback[i] the value returned for row i.
     */
    private fun showMenuDialog() {
        try {
            val list = JsonArrayWrapper()

            val refresh = JsonObject2()
            refresh.put("text", "Refresh")
            refresh.put("callback", "refresh")

            val restart = JsonObject2()
            restart.put("text", "Restart")
            restart.put("callback", "restart")

            val exit = JsonObject2()
            exit.put("text", "Exit")
            exit.put("callback", "exit")

            list.add(refresh)
            list.add(restart)
            list.add(exit)

            val size = list.length()
            val menuList = Array(size) { "" }
            val menuCallback = Array(size) { "" }

            for (i in 0 until size) {
                val menu = list.getJsonObject(i)
                menuList[i] = menu.getString("text")
                menuCallback[i] = menu.getString("callback")
            }

            val adapter = object : ArrayAdapter<String>(this, R.layout.simple_list_item, menuList) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val view = super.getView(position, convertView, parent)

                    val textView = view.findViewById<TextView>(R.id.item_text)!!

                    // Only the "exit" row is drawn in red; the layout must contain item_text, or
                    // the !! throws.
                    if (menuCallback[position] == "exit") {
                        textView.setTextColor(Color.RED)
                    } else {
                        textView.setTextColor(Color.BLACK)
                    }

                    return view
                }
            }

            // With the viewer on and a room set, a result listener is installed on the shared log
            // sender; it logs each result and drops its "result" key when that is true.
            if (model.bizMOBViewerOn && model.bizMOBViewerRoom != -1) {
                AppLog.logUtil?.setResultListener(object : LogSender.ResultListener {
                    override fun onResult(resultData: JsonObject2) {
                        AppLog.debug(TAG, "resultData : $resultData")
                        if (resultData.getBoolean("result") == true) {
                            resultData.remove("result")
                        }
                    }
                })
            }

            val builder = AlertDialog.Builder(this)
            // Not cancelable, so the only way out is to pick one of the three entries.
            builder.setCancelable(false)
            builder.setAdapter(adapter) { dialog, which ->
                val selectedMenu = menuCallback[which]
                AppLog.debug("selectSaveType", selectedMenu)
                dialog.dismiss()
                val resultIntent = Intent()
                // The caller receives "refresh", "restart" or "exit" under the "type" key with
                // RESULT_OK.
                resultIntent.putExtra("type", selectedMenu)
                setResult(RESULT_OK, resultIntent)
                finish()
            }
            builder.show()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Checking also changes the form: empty context fields are set to "/" as a side effect, so
     * they pass and are later saved as "/".
     */
    private fun hasEmptyInput(view: View): Boolean {
        val emptyInputs = mutableListOf<View>()
        collectEmptyInputs(emptyInputs, view)
        return emptyInputs.isNotEmpty()
    }

    /**
     * This walks the whole view tree depth-first, including hidden web and absolute sections. An
     * empty field whose id name contains "context" is filled with "/" instead of being reported,
     * and empty fields that are not shown or whose id name contains "viewer" are exempt.
     */
    private fun collectEmptyInputs(list: MutableList<View>, view: View) {
        if (view is EditText) {
            if (view.text.toString().trim().isEmpty()) {
                if (view.resources.getResourceEntryName(view.id).contains("context")) {
                    view.setText("/")
                } else if (view.isShown && !view.resources.getResourceEntryName(view.id).contains("viewer")) {
                    list.add(view)
                }
            }
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                collectEmptyInputs(list, view.getChildAt(i))
            }
        }
    }

    /**
     * The on flag is saved and committed before connecting, so the stored config reads as on
     * whatever the connect result.
     */
    private fun connectViewer() {
        model.bizMOBViewerOn = true
        model.saveConfig(model)
        model.commit()

        val ret = AppLog.logUtil

        // Nothing happens when AppLog has no sender; the listener only logs the result and strips
        // a true "result" key.
        ret?.connect(object : LogSender.ResultListener {
            override fun onResult(resultData: JsonObject2) {
                AppLog.debug(TAG, "resultData : $resultData")
                if (resultData.getBoolean("result") == true) {
                    resultData.remove("result")
                }
            }
        })
    }

    private fun disconnectViewer() {
        val ret = AppLog.logUtil
        ret?.disconnect()
    }

    private fun handleBackPressed() {
        // Back closes the connection only when the viewer is on but no room is saved; a saved room
        // keeps the connection across leaving the screen.
        if (model.bizMOBViewerOn && model.bizMOBViewerRoom == -1) disconnectViewer()
        finish()
    }

    private fun onCloseClicked(activity: NetworkSettingActivity, view: View) {
        activity.finish()
    }

    /**
     * Bound to the plus button but does nothing.
     */
    private fun onPlusClicked(view: View) {
    }

    /**
     * The model, not the form, decides the action: checked with no saved room connects, checked
     * with a saved room, for example 7, puts "7" back in the field.
     */
    private fun onViewerSwitchChanged(
        activity: NetworkSettingActivity,
        button: CompoundButton,
        isChecked: Boolean
    ) {
        if (isChecked) {
            val room = activity.model.bizMOBViewerRoom.toString()

            if (activity.model.bizMOBViewerRoom == -1) {
                activity.connectViewer()
            } else {
                activity.binding.etBizmobViewerRoom.setText(room)
            }
        } else {
            // Turning the switch off clears the room field, so a later save stores -1 unless the
            // user types a room again.
            activity.binding.etBizmobViewerRoom.setText("")

            if (activity.model.bizMOBViewerRoom == -1) {
                activity.disconnectViewer()
            }
        }
    }

    private fun onSaveClicked(activity: NetworkSettingActivity, view: View) {
        val rootView = activity.binding.root

        // Any blank visible field other than viewer and context fields blocks saving and shows a
        // short toast instead.
        if (activity.hasEmptyInput(rootView)) {
            Toast.makeText(activity, "빈 항목이 존재합니다.", Toast.LENGTH_SHORT).show()
        } else {
            activity.saveFormToModel()
        }
    }

    // 이벤트 리스너 바인딩
    private fun bindListeners() {
        binding.btnClose.setOnClickListener {
            onCloseClicked(this, it)
        }

        binding.btnPlus.setOnClickListener {
            onPlusClicked(it)
        }

        binding.ivDeleteAppkey.setOnClickListener {
            clearAppKey(it)
        }
        binding.ivDeleteServerIp.setOnClickListener {
            clearServerIp(it)
        }
        binding.ivDeleteServerPort.setOnClickListener {
            clearServerPort(it)
        }
        binding.ivDeleteServerContext.setOnClickListener {
            clearServerContext(it)
        }
        binding.ivDeleteUpdateIp.setOnClickListener {
            clearUpdateIp(it)
        }
        binding.ivDeleteUpdatePort.setOnClickListener {
            clearUpdatePort(this, it)
        }
        binding.ivDeleteUpdateContext.setOnClickListener {
            clearUpdateContext(this, it)
        }
        binding.ivDeleteWebResourceIp.setOnClickListener {
            clearWebResourceIp(this, it)
        }
        binding.ivDeleteWebResourcePort.setOnClickListener {
            clearWebResourcePort(this, it)
        }
        binding.ivDeleteWebResourceContext.setOnClickListener {
            clearWebResourceContext(this, it)
        }
        binding.ivDeleteAbsoluteResourceUrl.setOnClickListener {
            clearAbsoluteResourceUrl(this, it)
        }

        // Section visibility follows the item text, not the position, so renaming "web" or
        // "absolute" in R.array.resource_mode hides those sections.
        binding.spinnerContentMode.setOnItemSelectedListener(object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                val selectedItem = parent.getItemAtPosition(pos).toString()
                // Hidden sections are skipped by the empty-field check because isShown is false,
                // so their blank fields do not block saving.
                if (selectedItem == "web") {
                    binding.llWebResourceInfo.setVisibility(View.VISIBLE)
                    binding.llAbsoluteResourceInfo.setVisibility(View.GONE)
                } else if (selectedItem == "absolute") {
                    binding.llAbsoluteResourceInfo.setVisibility(View.VISIBLE)
                    binding.llWebResourceInfo.setVisibility(View.GONE)
                } else {
                    binding.llWebResourceInfo.setVisibility(View.GONE)
                    binding.llAbsoluteResourceInfo.setVisibility(View.GONE)
                }
            }

            override fun onNothingSelected(view: AdapterView<*>?) {}
        }
        )

        // This also fires for setChecked calls made by populateFromModel and resetViewerRoom, not
        // only for taps.
        binding.switchBizmobViewer.setOnCheckedChangeListener { button, isChecked ->
            onViewerSwitchChanged(this, button, isChecked)
        }

        binding.btnSave.setOnClickListener {
            onSaveClicked(this, it)
        }
    }

    /**
     * Unchecking here goes through onViewerSwitchChanged, which clears the field and disconnects
     * if no room is saved; the room text is then cleared again.
     */
    fun resetViewerRoom() {
        binding.switchBizmobViewer.setChecked(false)
        binding.etBizmobViewerRoom.setText("")
    }

    /**
     * Only the field is changed; the model keeps its room until the form is saved.
     */
    fun setViewerRoom(room: String) {
        binding.etBizmobViewerRoom.setText(room)
    }
}
