/*
 * Routes bridge calls from a page's JavaScript and from native code to plugin classes, and sends
 * their results back to the page fragment. The plugin table (key to class name) is read lazily
 * from the bizmob_interfaces XML resource. Each call registers its plugin Class under the call id,
 * then runs it on a fixed pool that creates a BMCPlugin and starts it as an AsyncTask. A
 * PluginCallback router turns the plugin's results into sendResponse or sendEvent, which go to the
 * current fragment. Preference helpers delegate to AppConfig and need BMCInit.context to be set.
 */
package com.galvetia.bizmob.core.manager

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.AsyncTask
import android.webkit.JavascriptInterface
import app.web.BaseWebFragment
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.plugin.PluginCallback
import com.galvetia.bizmob.core.util.BMCUtil
import com.galvetia.bizmob.core.view.webview.BmcWebView
import java.io.IOException
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import log.AppLog
import json.JsonArrayWrapper
import json.JsonException
import json.JsonObject2
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import config.AppConfig
import resource.ResourceUtil

object BMCManager {

    /**
     * Created on the first executeAsync call, not here.
     */
    private lateinit var executorService: ExecutorService
    /**
     * Call id to plugin class name, as read by loadInterfaces; null until the first lookup loads
     * it.
     */
    private var interfaces: HashMap<String, String>? = null
    /**
     * Call id to loaded Class, shared by the pool threads, hence synchronized; a null value marks
     * a key whose class failed to load.
     */
    private val objs: MutableMap<String, Class<*>?> = Collections.synchronizedMap(HashMap<String, Class<*>?>())
    /**
     * Receives every response and event, and is attached to each new plugin; while null, results
     * are dropped.
     */
    private var fragment : BaseWebFragment? = null
    /**
     * Plugin keys in file order, appended to on each loadInterfaces call.
     */
    private var pluginList: JsonArrayWrapper? = null

    private var aWebView: BmcWebView? = null
    private var fWebView: BmcWebView? = null

    private var settingsPref: SharedPreferences? = null

    private const val bizmobInterfaceFileName = "bizmob_interfaces"
    private const val bizmobInterfaceFileExt = "xml"

    fun setFragment(fragment: BaseWebFragment?){
        BMCManager.fragment = fragment
    }

    fun setAWebView(aWebView: BmcWebView?) {
        BMCManager.aWebView = aWebView
    }

    fun setFWebView(fWebView: BmcWebView?){
        BMCManager.fWebView = fWebView
    }

    fun setPreference(name: String?, value: String?) {
        // Like the other AppConfig helpers, throws if BMCInit.context or the AppConfig instance is
        // null.
        AppConfig.getInstance(BMCInit.context!!)!!.setPreference(BMCInit.context!!, name, value)
    }

    fun getPreference(name: String?): String? {
        return AppConfig.getInstance(BMCInit.context!!)!!.getPreference(BMCInit.context!!, name)
    }

    fun removeSetting(name: String?) {
        AppConfig.getInstance(BMCInit.context!!)!!.removeSetting(BMCInit.context!!, name)
    }

    /**
     * 사용자환경설정 - clear
     */
    fun clearPreferences() {
        AppConfig.getInstance(BMCInit.context!!)!!.clearPreferences(BMCInit.context!!)
    }

    fun getDefaultPreferences(): SharedPreferences {
        return AppConfig.getInstance(BMCInit.context!!)!!.getDefaultPreferences(BMCInit.context!!)
    }

    fun clearPreference(name: String?) {
        AppConfig.getInstance(BMCInit.context!!)!!.clearPreference(BMCInit.context!!, name)
    }

    @JvmStatic
    fun getSettingsPreferences(context: Context): SharedPreferences? {
        // Cached on the first call, so later calls ignore their context argument.
        if (settingsPref == null) settingsPref = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        return settingsPref
    }

    /**
     * 사용자환경설정 - get setting(전체)
     */
    fun getPreferences(): SharedPreferences? {
        return AppConfig.getInstance(BMCInit.context!!)!!.getPreferences(BMCInit.context!!)
    }

    fun savePreference(name: String?, value: String?) {
        AppConfig.getInstance(BMCInit.context!!)!!.savePreference(BMCInit.context!!, name, value)
    }

    fun clearCache() {
        AppConfig.getInstance(BMCInit.context!!)!!.clearCache(BMCInit.context!!)
    }

    /**
     * Bridge entry point: the request JSON must hold "id" and may hold "service_info" and
     * "service_name"; only JsonException is caught here.
     */
    @JavascriptInterface
    fun execPluginWithJSB(request: String) {
        AppLog.debug("BMCManager", "execPluginWithJSB called, request = $request")
        try {
            // Returns silently once the fragment has no activity, and throws if no fragment was
            // ever set.
            if(fragment!!.activity == null) return
            val jsonData = JsonObject2(request)

            if(interfaces == null) {
                interfaces = loadInterfaces(bizmobInterfaceFileName, bizmobInterfaceFileExt)
            }

            val id = jsonData.getString("id")
            var serviceInfo = "{}"
            var serviceName = ""
            // Defaults are "{}" and "", so the router and error reply always get a string.
            if (jsonData.has("service_info")) serviceInfo = jsonData.getJsonObject("service_info").toString()
            if (jsonData.has("service_name")) serviceName = jsonData.getString("service_name")
            // An unknown id replies on the "error" callback instead of running anything.
            if (hasInterface(id)) {
                registerPlugin(id!!, interfaces!![id])

                AppLog.debug("BMCManager", "[REQUEST] start message -----------------")
                AppLog.debug("BMCManager", "[REQUEST] serviceInfo : $serviceInfo")
                AppLog.debug("BMCManager", "[REQUEST] serviceName : $serviceName")
                AppLog.debug("BMCManager", "[REQUEST] callID : $id")
                AppLog.debug("BMCManager", "[REQUEST] jsonData : $jsonData")
                AppLog.debug("BMCManager", "[REQUEST] end message -------------------")
                // When allowWifi is false, ids that BMCUtil.needsNetwork flags show a dialog and
                // never run; the rest run with DenyWifiResponseRouter.
                if (getManager()!!.allowWifi) {
                    executeAsync(id, jsonData, ServiceResponseRouter(serviceInfo))
                } else {
                    val thisActivity = fragment!!.activity
                    val context = thisActivity!!.applicationContext
                    if (BMCUtil.needsNetwork(context, id)) {
                        AlertDialog.Builder(thisActivity)
                            .setMessage(thisActivity.getString(ResourceUtil.getStringId(thisActivity, "txt_denyWifi")))
                            .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, which -> dismissDialog(dialog, which) }).create().show()
                    } else {
                        executeAsync(id, jsonData, DenyWifiResponseRouter(serviceInfo))
                    }
                }
            } else {
                // Error payload: service_info, a null param and the lookup message.
                val jsonResp = JsonObject2()
                jsonResp.put("service_info", serviceInfo)
                jsonResp.put("param", null)
                jsonResp.put("error_message", "bizmob_interface.xml > interface name not found")

                sendResponse("error", serviceInfo, jsonResp)
            }
        } catch (e: JsonException) {
            e.printStackTrace()
        }
    }

    /**
     * Native counterpart of execPluginWithJSB; an unknown callID is ignored without any reply.
     */
    fun execNativeCall(callID: String, json: JsonObject2, callback: PluginCallback?) {
        if(interfaces == null) {
            interfaces = loadInterfaces(bizmobInterfaceFileName, bizmobInterfaceFileExt)
        }

        if (hasInterface(callID)) {
            registerPlugin(callID, interfaces!![callID])

            AppLog.debug("BMCManager", "[REQUEST] start message -----------------")
            AppLog.debug("BMCManager", "[REQUEST] serviceInfo : NativeCall")
            AppLog.debug("BMCManager", "[REQUEST] callID : $callID")
            AppLog.debug("BMCManager", "[REQUEST] jsonData : $json")
            AppLog.debug("BMCManager", "[REQUEST] end message -------------------")

            executeAsync(callID, json, callback)
        }
    }

    /**
     * The callback name becomes the fragment event name, and serviceInfo its third argument.
     */
    fun sendResponse(callback: String, serviceInfo: String, result: JsonObject2) {
        AppLog.debug("BMCManager", "[RESPONSE] start message -----------------")
        AppLog.debug("BMCManager", "[RESPONSE] serviceInfo : $serviceInfo")
        AppLog.debug("BMCManager", "[RESPONSE] callback : $callback")
        AppLog.debug("BMCManager", "[RESPONSE] jsonData : $result")
        AppLog.debug("BMCManager", "[RESPONSE] end message -------------------")
        // "nativeButtonClick" comes from native buttons: "POP_VIEW" is run as the plugin of that
        // id with its result discarded, other callbacks go to the page with an empty serviceInfo.
        if (serviceInfo == "nativeButtonClick") {
            try {
                if (callback == "POP_VIEW") {
                    val jsonData = JsonObject2()
                    jsonData.put("id", callback)
                    jsonData.put("param", JsonObject2())

                    execNativeCall(callback, jsonData, EmptyResponseCallback())
                } else {
                    if (fragment != null) fragment!!.dispatchEvent(callback, result.toString(), "")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            if (fragment != null) fragment!!.dispatchEvent(callback, result.toString(), serviceInfo)
        }
    }

    /**
     * Unlike sendResponse, events use the fragment's sendMessage and leave out serviceInfo.
     */
    fun sendEvent(callback: String, serviceInfo: String, result: JsonObject2) {
        AppLog.debug("BMCManager", "[RESPONSE] start message -----------------")
        AppLog.debug("BMCManager", "[RESPONSE] serviceInfo : $serviceInfo")
        AppLog.debug("BMCManager", "[RESPONSE] callback : $callback")
        AppLog.debug("BMCManager", "[RESPONSE] jsonData : $result")
        AppLog.debug("BMCManager", "[RESPONSE] end message -------------------")
        if(fragment != null) fragment!!.sendMessage(callback, result.toString())
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * Reads each plugin tag's key and value attributes, e.g. key "X", value "com.a.XPlugin" maps X
     * to that class name; a repeated key keeps the last value.
     */
    fun loadInterfaces(filename: String?, fileext: String?): HashMap<String, String> {
        if (pluginList == null) {
            pluginList = JsonArrayWrapper()
        }
        val hashMap = HashMap<String, String>()
        val context = BMCInit.context!!
        var xrs: XmlPullParser
        // getIdentifier takes the file name and the resource type, here "xml".
        val identifier = context.resources.getIdentifier(filename, fileext, context.packageName)
        xrs = context.resources.getXml(identifier)
        // -1: no event read yet
        var event = -1
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> if (xrs.name == "plugin") {
                    val key = xrs.getAttributeValue(null, "key")
                    val value = xrs.getAttributeValue(null, "value")
                    hashMap[key] = value
                    pluginList!!.put(key)
                }
                XmlPullParser.END_TAG -> if (xrs.name == "feature") {

                }
            }
            // Parse errors are only printed, and the loop then reads again.
            try {
                event = xrs.next()
            } catch (e: XmlPullParserException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return hashMap
    }

    /**
     * Iterates over a copy of the values so the synchronized map is not walked directly.
     */
    private fun findClassByName(name: String?): Class<*>? {
        val classes = ArrayList<Class<*>?>(objs.values)
        for (i in classes.indices) {
            val cls = classes[i]
            if (cls?.name == name) return cls
        }
        return null
    }

    private fun isRegisteredClassName(name: String?): Boolean {
        if (name == null) {
            return false
        } else {
            val classes = ArrayList<Class<*>?>(objs.values)
            for (i in classes.indices) {
                val cls = classes[i]
                if (cls?.name == name) return true
            }
        }
        return false
    }

    /**
     * True even when the key's stored class is null, so a failed load is not retried.
     */
    private fun isRegistered(name: String): Boolean {
        val classNames = ArrayList<String>(objs.keys)
        return classNames.contains(name)
    }

    /**
     * Looks up the key first, then reuses a Class already loaded for another key with the same
     * class name, and loads by name only if neither holds.
     */
    fun registerPlugin(aKey: String, className: String?) {
        if (isRegistered(aKey)) return
        if (isRegisteredClassName(className)) {
            registerClassByName(aKey, className)
        } else {
            loadClassOrNull(aKey, className)
        }
    }

    private fun loadClassOrNull(name: String, className: String?) {
        var clazz: Class<*>? = null
        try {
            clazz = forName(className)
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: InstantiationException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        // Registers null when loading fails; runPlugin then throws on it and replies "plugin not
        // found".
        registerClass(name, clazz)
    }

    private fun registerClassByName(name: String, className: String?) {
        registerClass(name, findClassByName(className))
    }

    /**
     * A null className yields null without calling Class.forName.
     */
    private fun forName(className: String?): Class<*>? {
        var cls: Class<*>? = null
        if (className != null) cls = Class.forName(className)
        return cls
    }

    private fun registerClass(name: String, clazz: Class<*>?) {
        objs[name] = clazz
    }

    fun getPluginClass(callID: String?): Class<*>? {
        return objs[callID]
    }

    fun getPluginList(): JsonArrayWrapper? {
        return pluginList
    }

    fun getManager(): AppConfig? {
        return AppConfig.getInstance(BMCInit.context!!)
    }

    val manager: AppConfig? @JvmName("managerProperty") get() = getManager()

    val preferences: SharedPreferences? @JvmName("preferencesProperty") get() = getPreferences()

    fun getAppConfig(): AppConfig? = getManager()

    /**
     * Builds the plugin list: the interface table from res/xml/bizmob_interfaces.
     */
    fun createPlugins() {
        interfaces = loadInterfaces(bizmobInterfaceFileName, bizmobInterfaceFileExt)
    }

    @Throws(Exception::class)
    fun resetPlugins() {
        AppConfig.getInstance(BMCInit.context!!)!!.resetPlugins(BMCInit.context!!)
    }

    private fun executeAsync(callID: String, jsonData: JsonObject2, routeID: PluginCallback?) {
        // Pool of 9 threads, created once and reused.
        if (!(this::executorService.isInitialized)) executorService = Executors.newFixedThreadPool(9)
        executorService.execute{ runPlugin(callID, routeID, jsonData) }
    }

    /**
     * Runs on a pool thread: any failure to create or start the plugin falls through to the
     * "plugin not found" error reply below.
     */
    private fun runPlugin(callID: String, routeID: PluginCallback?, jsonData: JsonObject2) {
        try {
            val cls = getPluginClass(callID)
            // The class needs a no-argument constructor and must extend BMCPlugin, or the cast
            // throws.
            val instance =  cls!!.newInstance()as BMCPlugin
            if(fragment != null) instance.attach(fragment!!, routeID)
            // The plugin works on the AsyncTask pool, so this pool thread returns at once.
            instance.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonData)
            return
        } catch (e: InstantiationException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        var param: JsonObject2? = null
        val jsonObjResp = JsonObject2()
        var service_info = "{}"
        try {
            // service_info is read only when "param" exists: {"id":"X","service_info":{}} without
            // param still replies with "{}".
            if (jsonData.has("param")) {
                param = jsonData.getJsonObject("param")
                if (jsonData.has("service_info")) service_info =
                    jsonData.getJsonObject("service_info").toString()
            }

            jsonObjResp.put("service_info", service_info)
            jsonObjResp.put("param", param)
            jsonObjResp.put("error_message", "plugin not found")
        } catch (e: JsonException) {
            e.printStackTrace()
        }

        AppLog.debug("BMCManager", "[RESPONSE] start message -----------------")
        AppLog.debug("BMCManager", "[RESPONSE] callback : error")
        AppLog.debug("BMCManager", "[RESPONSE] jsonData : $jsonObjResp")
        AppLog.debug("BMCManager", "[RESPONSE] end message -------------------")

        sendResponse("error", service_info, jsonObjResp)
    }

    /**
     * Loads the table on first use, so callers need not call createPlugins first.
     */
    fun hasInterface(name: String?): Boolean {
        if(interfaces == null) {
            interfaces = loadInterfaces(bizmobInterfaceFileName, bizmobInterfaceFileExt)
        }
        return interfaces!!.containsKey(name)
    }

    /** The OLD framework's forms of this object and of its settings (config.AppConfig). */
    @JvmStatic
    fun getInstance(): BMCManager = this

    fun getSetting(): AppConfig? = getManager()

    /** MStorage: the pages' store in memory (SET_MSTORAGE, REMOVE_MSTORAGE), kept while the app runs. */
    private val mStorage = HashMap<String, String>()

    /**
     * Returns the live map, so callers' changes affect the store.
     */
    fun getMStorage(): HashMap<String, String> = mStorage

    fun setMStorage(key: String, value: String) { mStorage[key] = value }

    fun removeMStorage(key: String) { mStorage.remove(key) }
}
