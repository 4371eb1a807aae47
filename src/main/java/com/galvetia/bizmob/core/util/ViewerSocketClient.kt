/*
 * Links the app over Socket.IO to a viewer server at a fixed local address, sends it device
 * details and runs the plugins it asks for. connect creates the socket once and opens it only
 * while the model's bizMOBViewerOn flag is set. Once connected, the client either asks the server
 * to create a room or joins the room stored in the model, where -1 means none. Joining registers
 * handlers for join failure, plugin calls and welcome, and the welcome reply carries device
 * details and the plugin list from the bizmob_interfaces XML resource. Viewer state lives in the
 * shared AppConfig model, and disconnect resets and saves it.
 */
package com.galvetia.bizmob.core.util

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.plugin.PluginCallback
import com.galvetia.bizmob.core.view.networksetting.NetworkSettingActivityHolder
import config.AppConfig
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.io.IOException
import json.JsonArrayWrapper
import json.JsonObject2
import kotlin.jvm.internal.Ref
import log.AppLog
import log.LogSender
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import resource.ResourceUtil

class ViewerSocketClient(context: Context) : LogSender {
    private val TAG                         = ViewerSocketClient::class.java.simpleName

    private val SOCKET_EVENT_NAME_CREATE    = "create"
    private val SOCKET_EVENT_NAME_JOIN      = "join"
    private val SOCKET_EVENT_NAME_FAIL      = "joinFail"
    private val SOCKET_EVENT_NAME_WELCOME   = "welcome"
    private val SOCKET_EVENT_NAME_CALLPLUGIN = "callPlugin"

    private val serverUrl =  "http://127.0.0.1:3000"

    private var mContext: Context? = null
    private val manager: BMCManager = BMCManager
    /**
     * The model is read once at construction with !!, so creating a client throws if
     * BMCManager.manager is not yet set.
     */
    private val model: AppConfig = manager.manager!!
    private var socket: Socket? = null

    init {
        mContext = context
    }

    /**
     * State is cleared and saved whether or not a socket exists; afterwards connect opens nothing
     * until bizMOBViewerOn is set again, and the next connection creates a new room because the
     * room is -1.
     */
    override fun disconnect() {
        AppLog.debug(TAG, "disconnect")
        model.bizMOBViewerOn = false
        model.bizMOBViewerRoom = -1
        model.save(model)
        model.commit()
        socket?.let {
            val s = it
            s.disconnect()
            s.close()
        }
    }

    /**
     * Does nothing while no socket exists, and it does not check whether the socket is connected.
     */
    override fun emit(event: String, data: JsonObject2) {
        socket?.let {
            it.emit(event, data)
        }
    }

    override fun connect(listener: LogSender.ResultListener) {
        if (socket == null) {
            val opts = IO.Options()
            opts.reconnection = true

            socket = IO.socket(serverUrl, opts)
        }

        if (model.bizMOBViewerOn) {
            // This object goes only to the error handler, which sets result to false on it and
            // passes it to the listener; a successful connect never uses it.
            val data = JsonObject2()

            socket?.run {
                // Handlers are attached only while the socket is not connected, so calling connect
                // on a live socket changes nothing.
                if (!connected()) {
                    on(Socket.EVENT_CONNECT) {
                        onConnected(this@ViewerSocketClient, listener, it)
                    }

                    on(Socket.EVENT_CONNECT_ERROR) {
                        onConnectError(this@ViewerSocketClient, data, listener, it)
                    }

                    connect()
                }
            }
        }
    }

    /**
     * Prevents duplicate handlers: if the event already has any listener, that listener stays and
     * f is dropped.
     */
    private fun addEvent(eventName: String, f: Emitter.Listener) {
        AppLog.debug(TAG, "addEvent $eventName")
        socket?.run {
            if (!hasListeners(eventName)) {
                on(eventName, f)
            }
        }
    }

    /**
     * Requires a room: with -1 it returns without calling the listener. Otherwise the listener
     * gets result true right after the join is emitted, without waiting for the server, and a
     * later joinFail only disconnects.
     */
    fun joinRoom(listener: LogSender.ResultListener) {
        if (model.bizMOBViewerRoom == -1) {
            return
        }

        addEvent(SOCKET_EVENT_NAME_FAIL) {
            onJoinFail(this@ViewerSocketClient, it)
        }

        addEvent(SOCKET_EVENT_NAME_CALLPLUGIN) {
            onCallPlugin(this@ViewerSocketClient, it)
        }

        addEvent(SOCKET_EVENT_NAME_WELCOME) {
            ViewerSocketClient.onWelcome(this@ViewerSocketClient, it)
        }

        val data = JsonObject2().apply {
            put("roomName", model.bizMOBViewerRoom)
            put("result", true)
        }

        socket?.let { socket ->
            socket.emit(SOCKET_EVENT_NAME_JOIN, data)
        }

        listener.onResult(data)
    }

    private fun buildDeviceInfo(): JsonObject2 {
        val data = JsonObject2()

        mContext?.let { context ->
            val appName = context.getString(ResourceUtil.getStringId(context, "app_name"))
            val appId = context.packageName
            val os = Build.VERSION.RELEASE
            val deviceName = Build.MODEL

            // This is a fixed list of level names, not the current AppLog level.
            val logLevel = JsonArrayWrapper()
                .add("Filter")
                .add("Debug")
                .add("Error")
                .add("Info")
                .add("Verbose")
                .add("Warn")

            data.apply {
                put("appName", appName)
                put("appId", appId)
                put("os", "Android")
                put("osVersion", os)
                put("deviceName", deviceName)
                put("logLevel", logLevel)
            }
        }

        return data
    }

    private fun loadPluginList(): JsonArrayWrapper {
        val plugins = JsonArrayWrapper()
        mContext?.run {
            val resources: Resources = mContext!!.getResources()
            // getIdentifier yields 0 when the resource is absent, and getXml(0) then throws
            // Resources.NotFoundException.
            val xmlResId: Int = resources.getIdentifier("bizmob_interfaces", "xml",
                    mContext!!.getPackageName())

            val xrp: XmlPullParser = mContext!!.getResources().getXml(xmlResId)

            // The value -1 only forces the first pass, which the when skips before next() reads
            // the first real event; each START_TAG named plugin adds {id: its key attribute,
            // param: {}}, and other tags are ignored.
            var xmlEventType: Int = -1
            while (xmlEventType != XmlPullParser.END_DOCUMENT) {

                var plugin = JsonObject2()
                when (xmlEventType) {
                    XmlPullParser.START_TAG -> {
                        if (xrp.name == "plugin") {
                            plugin.put("id", xrp.getAttributeValue(null, "key"))
                            plugin.put("param", JsonObject2())
                            plugins.add(plugin)
                        }
                    }
                    else -> {
                    }
                }
                try {
                    xmlEventType = xrp.next()
                } catch (e: XmlPullParserException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        return plugins
    }

    companion object {
        /**
         * With no stored room, it registers the create handler and asks the server for a room;
         * otherwise it joins the stored room and passes the listener on.
         */
        private fun onConnected(client: ViewerSocketClient, listener: LogSender.ResultListener, it: Array<Any>) {
            AppLog.debug(client.TAG, "connect success")
            AppLog.debug(client.TAG, "socket.id : ${client.socket?.id()}")

            if (client.model.bizMOBViewerRoom == -1) {
                client.addEvent(client.SOCKET_EVENT_NAME_CREATE) {
                    onRoomCreated(client, it)
                }

                val data = JsonObject2()
                client.socket?.emit(client.SOCKET_EVENT_NAME_CREATE, data)
            } else {
                client.joinRoom(listener)
            }
        }

        private fun onRoomCreated(client: ViewerSocketClient, it: Array<Any>) {
            // Payloads arrive as org.json.JSONObject and are copied through their text; any other
            // first argument ends the handler silently.
            val data = (it[0] as? org.json.JSONObject)?.let { o -> JsonObject2(o.toString()) } ?: return

            AppLog.debug(client.TAG, "eventName : ${client.SOCKET_EVENT_NAME_CREATE}, data : $data")

            // The room name is passed to the settings activity if one is held; otherwise it is
            // dropped here.
            NetworkSettingActivityHolder.activity?.let { setting ->
                setting.setViewerRoom(data.get("roomName").toString())
            }
        }

        private fun onConnectError(client: ViewerSocketClient, data: JsonObject2, listener: LogSender.ResultListener, it: Array<Any>) {
            AppLog.debug(client.TAG, "connect error")

            data.put("result", false)
            listener.onResult(data)

            // The toast and the activity reset are posted to the main looper, because this
            // callback is not guaranteed to run on the main thread.
            Handler(Looper.getMainLooper()).post({
                showServerError(client)
            })

            // Clears the viewer flag and the room, so a failed connect also turns the viewer off.
            client.disconnect()
        }

        private fun showServerError(client: ViewerSocketClient) {
            Toast.makeText(client.mContext!!, "bizMOBViewer 서버 에러", Toast.LENGTH_SHORT).show()
            NetworkSettingActivityHolder.activity?.let { setting ->
                setting.resetViewerRoom()
            }
        }

        private fun onJoinFail(client: ViewerSocketClient, it: Array<Any>) {
            val data = (it[0] as? org.json.JSONObject)?.let { o -> JsonObject2(o.toString()) } ?: return

            AppLog.debug(client.TAG, "eventName : ${client.SOCKET_EVENT_NAME_FAIL}, data : $data")

            client.disconnect()
        }

        private fun onCallPlugin(client: ViewerSocketClient, it: Array<Any>) {
            val data = (it[0] as? org.json.JSONObject)?.let { o -> JsonObject2(o.toString()) } ?: return

            AppLog.debug(client.TAG, "eventName : ${client.SOCKET_EVENT_NAME_CALLPLUGIN}, data : $data")

            // ObjectRef holds the id, so the callback built below shares the same mutable value.
            val id = Ref.ObjectRef<String>().apply { element = "" }
            val emptyParam = JsonObject2()
            // A missing param defaults to an empty object and a missing id to an empty string, and
            // the request is still executed with them.
            val param = if (data.has("param")) data.getJsonObject("param") else emptyParam
            if (data.has("id")) {
                id.element = data.getString("id")
            }

            val request = JsonObject2().apply {
                put("id", id.element)
                put("param", param)
            }

            // The callback only logs the plugin result; nothing is sent back to the server.
            BMCManager.execNativeCall(id.element, request, ViewerPluginCallback(client, id))
        }

        private fun ViewerPluginCallback(client: ViewerSocketClient, id: Ref.ObjectRef<String>): PluginCallback {

            return object : PluginCallback {
                override fun onResult(name: String?, result: String?, data: JsonObject2?) {
                    AppLog.debug(client.TAG, "resultCallback id : ${id.element}, data : $data")
                }
            }
        }

        private fun onWelcome(client: ViewerSocketClient, it: Array<Any>) {
            // A first argument that is not a JSONObject leaves data null, and the !! below then
            // throws NullPointerException.
            val data = (it[0] as? org.json.JSONObject)?.let { o -> JsonObject2(o.toString()) }

            AppLog.debug(client.TAG, "eventName : ${client.SOCKET_EVENT_NAME_WELCOME}, data : $data")

            val socketId = if (data!!.has("socketId")) data.getString("socketId") else ""

            // The reply carries device details, every plugin id from the XML resource, and the
            // socket id echoed from the server, or an empty string when that id is absent.
            val welcomeRequest = JsonObject2().apply {
                put("deviceInfo", client.buildDeviceInfo())
                put("plugins", client.loadPluginList())
                put("socketId", socketId)
            }

            AppLog.debug(client.TAG, "welcome req data : $welcomeRequest")

            client.socket?.run {
                emit(client.SOCKET_EVENT_NAME_WELCOME, welcomeRequest)
            }
        }
    }
}
