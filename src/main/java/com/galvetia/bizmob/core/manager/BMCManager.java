/*
 * Dispatches JSON requests from a web page, received through the JavaScript bridge or as an "mcnc"
 * URL string, to plugin classes named in the XML resource bizmob_interfaces. The key-to-class-name
 * map is parsed lazily on first use and cached per instance, while resolved Class objects are
 * cached in a static map shared by all instances. Each known request passes a Wi-Fi setting check,
 * is instantiated and run on a fixed thread pool, and its results come back through a
 * CompleteListener to sendCallback or sendEvent. Those deliver to the fragment when one is set,
 * otherwise to the activity, so one of them must be set before any request arrives.
 */
package com.galvetia.bizmob.core.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.webkit.JavascriptInterface;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.plugin.CompleteListener;
import config.AppConfig;
import com.galvetia.bizmob.core.util.BMCUtil;
import com.galvetia.bizmob.core.util.log.Logger;
import resource.ResourceUtil;
import com.galvetia.bizmob.core.view.activity.BMCActivity;
import com.galvetia.bizmob.core.view.fragment.BMCFragment;
import com.galvetia.bizmob.core.view.webview.BmcWebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BMCManager {
    private BmcWebView aWebView;

    private BmcWebView fWebView;

    /**
     * Receives callbacks and supplies the context whenever fragment is null; a non-null fragment
     * takes priority everywhere.
     */
    private BMCActivity activity;

    private BMCFragment fragment;

    /**
     * Maps each interface key to a plugin class name; loaded from the XML resource on first need
     * and then kept for the life of this instance.
     */
    private HashMap<String, String> interfaces;

    /**
     * Static pool created on the first execPlugin call and shared by every instance; it only
     * resolves and starts plugins, which then run as AsyncTasks.
     */
    private static ExecutorService executorService;

    /**
     * Static key-to-Class cache, created only inside getInstance, so registration and lookup
     * depend on getInstance having run at least once; reads and writes lock on BMCManager.class.
     */
    private static HashMap<String, Class<?>> objs;

    private static final String bizmobInterfaceFileName = "bizmob_interfaces";

    private static final String bizmobInterfaceFileExt = "xml";

    public BMCManager() {

    }

    public BMCManager(BMCActivity activity, BmcWebView aWebView) {
        this.activity = activity;
        this.aWebView = aWebView;
    }

    /**
     * JSON array of every plugin key seen while parsing; stays null until getInterfaces first
     * runs.
     */
    private JSONArray pluginList;

    /**
     * Cached on first getPref call, so the context passed then decides which app's "settings"
     * preferences are returned afterwards.
     */
    private static SharedPreferences settingsPref;

    /**
     * Singleton built by getInstance; execPluginWithJSB and catchMcncProtocol read the Wi-Fi
     * setting through this field rather than through this, so it must already exist.
     */
    private static BMCManager manager = null;

    /**
     * Lazily creates the singleton and, in the same step, the static class cache, so the cache is
     * created only once, together with the first instance.
     */
    public static BMCManager getInstance() {
        if (manager == null) {
            manager = new BMCManager();
            objs = new HashMap<>();
        }

        return manager;
    }

    public static SharedPreferences getPref(Context context) {
        if (settingsPref == null) {
            settingsPref = context.getSharedPreferences("settings",
                    Context.MODE_PRIVATE);
        }

        return settingsPref;
    }

    /**
     * Parses the XML resource into a key-to-class-name map, reading the key and value attributes
     * of every plugin element and appending each key to pluginList as well. A duplicate key keeps
     * its last value in the map but appears twice in pluginList.
     */
    public HashMap<String, String> getInterfaces(String fileName, String fileExt) {
        Context context;
        if (pluginList == null)
            pluginList = new JSONArray();

        HashMap<String, String> hashtable = new HashMap<>();

        // Uses the application context of the fragment's activity when a fragment is set, so
        // activity may be null in that case.
        if (fragment == null) {
            context = activity.getApplicationContext();
        } else {
            context = fragment.getActivity().getApplicationContext();
        }

        // The extension argument is passed as the resource type, so "xml" makes this look up
        // res/xml/bizmob_interfaces in this package.
        int resID = context.getResources().getIdentifier(fileName, fileExt, context.getPackageName());

        XmlPullParser xmlResourcParser = context.getResources().getXml(resID);
        // Starts at -1 so the first pass matches no branch and simply advances the parser to its
        // first event.
        int eventType = -1;

        String currentTag = null;
        String key = null;
        String val = null;

        // XmlPullParser uses 1 for END_DOCUMENT, 2 for START_TAG and 3 for END_TAG, so the loop
        // reads start tags until the document ends.
        while (eventType != 1) {
            if (eventType == 2) {
                currentTag = xmlResourcParser.getName();

                if (currentTag.equals("plugin")) {
                    key = xmlResourcParser.getAttributeValue(null, "key");
                    val = xmlResourcParser.getAttributeValue(null, "value");
                    hashtable.put(key, val);
                    pluginList.put(key);
                }

            } else if (eventType == 3) {
                xmlResourcParser.getName().equals("feature");
            }

            try {
                eventType = xmlResourcParser.next();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return hashtable;
    }

    /**
     * Bridge entry point called from page JavaScript with a JSON string that needs an "id" naming
     * an interface key. A missing id or malformed JSON ends in the catch below with only a printed
     * stack trace and no reply to the page. An unknown id gets an "error" callback, and a known
     * one is registered, logged and run unless the Wi-Fi check below blocks it.
     */
    @JavascriptInterface
    public void execPluginWithJSB(String jsonStr) {
        Logger.d("BMCManager","execPluginWithJSB called, request = " + jsonStr);
        JSONObject jsonObj = null;

        try {
            jsonObj = new JSONObject(jsonStr);

            if (interfaces == null) {
                interfaces = getInterfaces(bizmobInterfaceFileName,
                        bizmobInterfaceFileExt);

            }

            String callID = jsonObj.getString("id");
            String serviceInfo = "{}";
            String serviceName = "";

            if (jsonObj.has("service_info")) {
                JSONObject svInfo = jsonObj.getJSONObject("service_info");
                serviceInfo = svInfo.toString();
            }

            if (jsonObj.has("service_name")) {
                serviceName = jsonObj.getString("service_name");
            }

            // Registration happens before execution because execPlugin looks the class up from the
            // static cache, not from the interfaces map.
            if (isKeyDefinedInterfaceFile(callID)) {
                registKeyAndBindingClass(callID, interfaces.get(callID));
                Logger.d("BMCManager","[REQUEST] start message -----------------");
                Logger.d("BMCManager","[REQUEST] serviceInfo : " + serviceInfo);
                Logger.d("BMCManager","[REQUEST] callID : " + callID);
                Logger.d("BMCManager","[REQUEST] jsonData : " + jsonObj.toString());
                Logger.d("BMCManager","[REQUEST] end message -------------------");

                // When the Wi-Fi setting allows it, the request runs without any network check;
                // otherwise BMCUtil.checkWifi decides whether to block this call ID.
                if (manager.getSetting().getAllowWifi()) {
                    // Copied into a final local so the anonymous listener can capture it and tag
                    // every reply with the request's service info.
                    final String info = serviceInfo;
                    execPlugin(callID, jsonObj, new CompleteListener() {

                        @Override
                        public void resultCallback(String target, String callback, JSONObject json) {
                            // Any target other than "event", "callback" or "error" is dropped
                            // without a reply.
                            if (target.equals("event")) {
                                sendEvent(callback, info, json);
                            } else if (target.equals("callback")) {
                                sendCallback(callback, info, json);
                            } else if (target.equals("error")) {
                                // Error results get the service info added to their JSON before
                                // being sent as an ordinary callback under the name the plugin
                                // supplied.
                                try {
                                    json.put("service_info", info);
                                    sendCallback(callback, info, json);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    });
                } else {
                    Context con = null;
                    if (fragment == null) {
                        con = activity;
                    } else {
                        con = fragment.getActivity();
                    }
                    // A true result shows a one-button dialog built from string resources, and the
                    // plugin is not run.
                    if (BMCUtil.checkWifi(con, callID)) {
                        AlertDialog.Builder denyWifiAlert = new AlertDialog.Builder(con).setMessage(con.getString(ResourceUtil.getStringR(con, "txt_denyWifi")))
                                .setPositiveButton(con.getString(ResourceUtil.getStringR(con, "txt_ok")), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alertDialog = denyWifiAlert.create();
                        alertDialog.show();
                    } else {
                        final String info = serviceInfo;
                        execPlugin(callID, jsonObj, new CompleteListener() {

                            @Override
                            public void resultCallback(String target, String callback, JSONObject json) {
                                if (target.equals("event")) {
                                    sendEvent(callback, info, json);
                                } else if (target.equals("callback")) {
                                    sendCallback(callback, info, json);
                                } else if (target.equals("error")) {
                                    try {
                                        json.put("service_info", info);
                                        sendCallback(callback, info, json);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                }
            } else {
                // Reply for ids absent from the interface file, sent to a callback named "error";
                // putting a null param leaves that key out of the JSON.
                JSONObject errorJson = new JSONObject();
                errorJson.put("service_info", serviceInfo);
                errorJson.put("param", (JSONObject) null);
                errorJson.put("error_message", "bizmob_interface.xml > interface name not found");
                sendCallback("error", serviceInfo, errorJson);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the request to the shared pool, whose task resolves the cached Class, creates the
     * plugin with its no-argument constructor, binds it to the fragment or activity with the
     * listener, and starts it as an AsyncTask. Any failure, including a null Class left by a
     * failed lookup (which raises NullPointerException at newInstance), becomes a "plugin not
     * found" error callback sent from the pool thread.
     */
    private void execPlugin(String callID, JSONObject jsonObj, CompleteListener listener) throws JSONException {

        final String pluginName = callID;
        final JSONObject jsonData = jsonObj;
        final CompleteListener _listener = listener;

        if (executorService == null) {
            // Created lazily and never replaced, so at most nine plugin lookups run at once across
            // all instances.
            executorService = Executors.newFixedThreadPool(9);
        }

        executorService.execute(new Runnable() {

            @Override
            public void run() {
                boolean isFail = false;
                try {
                    Class<?> cls = getModel(pluginName);
                    BMCPlugin plugin = (BMCPlugin) cls.newInstance();

                    if (fragment == null) {
                        plugin.setTask(activity, _listener);
                    } else {
                        plugin.setTask(fragment, _listener);
                    }

                    // The plugin's own work runs on the AsyncTask thread pool, so this pool thread
                    // returns right after starting it.
                    plugin.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonData);
                } catch (InstantiationException e) {
                    isFail = true;
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    isFail = true;
                    e.printStackTrace();
                } catch (Exception e) {
                    isFail = true;
                    e.printStackTrace();
                }

                if (isFail) {
                    JSONObject resultJson = new JSONObject();
                    JSONObject paramJson = null;
                    String serviceInfo = "{}";
                    try {
                        // Service info is read only when the request also has a "param" object; a
                        // request with service_info but no param reports "{}".
                        if (jsonData.has("param")) {
                            paramJson = jsonData.getJSONObject("param");

                            if (jsonData.has("service_info")) {
                                JSONObject svInfo = jsonData.getJSONObject("service_info");
                                serviceInfo = svInfo.toString();
                            }
                        }

                        resultJson.put("service_info", serviceInfo);
                        // With no param this stays null, and org.json then leaves the "param" key
                        // out of the result.
                        resultJson.put("param", paramJson);
                        resultJson.put("error_message", "plugin not found");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Logger.d("BMCManager","[RESPONSE] start message -----------------");
                    Logger.d("BMCManager","[RESPONSE] callback : error");
                    Logger.d("BMCManager","[RESPONSE] jsonData : " + resultJson);
                    Logger.d("BMCManager","[RESPONSE] end message -------------------");

                    sendCallback("error", serviceInfo, resultJson);
                }
            }

        });
    }

    /**
     * Native-side entry that skips the Wi-Fi check and passes the caller's listener straight to
     * execPlugin. An id not in the interface file does nothing at all, with no error callback, and
     * the log shows "NativeCall" as the service info.
     */
    public void executeInterfaceFromID(String callID, JSONObject param, CompleteListener listener) throws JSONException {

        if (interfaces == null) {
            interfaces = getInterfaces(bizmobInterfaceFileName,
                    bizmobInterfaceFileExt);

        }

        if (isKeyDefinedInterfaceFile(callID)) {
            registKeyAndBindingClass(callID, interfaces.get(callID));
            Logger.d("BMCManager","[REQUEST] start message -----------------");
            Logger.d("BMCManager","[REQUEST] serviceInfo : " + "NativeCall");
            Logger.d("BMCManager","[REQUEST] callID : " + callID);
            Logger.d("BMCManager","[REQUEST] jsonData : " + param.toString());
            Logger.d("BMCManager","[REQUEST] end message -------------------");
            execPlugin(callID, param, listener);
        }
    }

    /**
     * Runs a request written as an mcnc URL whose remainder is JSON, in the same way as
     * execPluginWithJSB, but JSON errors are thrown to the caller instead of being swallowed.
     */
    public void catchMcncProtocol(String str) throws Exception {
        String protocolStr = str.replace("mcnc:///", "");

        // the second prefix is stripped from the original string
        if (protocolStr.startsWith("mcnc://")) {
            protocolStr = str.replace("mcnc://", "");
        }

        // Declared once and assigned in exactly one of the two branches that run a plugin, which
        // keeps it definitely assigned for the listeners that capture it.
        final String info;

        JSONObject jsonObj = new JSONObject(protocolStr);

        if (interfaces == null) {
            interfaces = getInterfaces(bizmobInterfaceFileName,
                    bizmobInterfaceFileExt);

        }

        // A missing "id" throws JSONException to the caller before any lookup or callback.
        final String callID = jsonObj.getString("id");
        String serviceInfo = "{}";
        String serviceName = "";

        if (jsonObj.has("service_info")) {
            JSONObject svInfo = jsonObj.getJSONObject("service_info");
            serviceInfo = svInfo.toString();
        }

        if (jsonObj.has("service_name")) {
            serviceName = jsonObj.getString("service_name");
        }

        if (isKeyDefinedInterfaceFile(callID)) {
            registKeyAndBindingClass(callID, interfaces.get(callID));
            Logger.d("BMCManager","[REQUEST] start message -----------------");
            Logger.d("BMCManager","[REQUEST] serviceInfo : " + serviceInfo);
            Logger.d("BMCManager","[REQUEST] callID : " + callID);
            Logger.d("BMCManager","[REQUEST] jsonData : " + jsonObj.toString());
            Logger.d("BMCManager","[REQUEST] end message -------------------");

            if (manager.getSetting().getAllowWifi()) {
                info = serviceInfo;
                execPlugin(callID, jsonObj, new CompleteListener() {

                    @Override
                    public void resultCallback(String target, String callback, JSONObject json) {
                        if (target.equals("event")) {
                            sendEvent(callback, info, json);
                        } else if (target.equals("callback")) {
                            sendCallback(callback, info, json);
                        } else if (target.equals("error")) {
                            try {
                                json.put("service_info", info);
                                sendCallback(callback, info, json);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                });
            } else {
                Context con = null;
                if (fragment == null) {
                    con = activity;
                } else {
                    con = fragment.getActivity();
                }
                if (BMCUtil.checkWifi(con, callID)) {
                    AlertDialog.Builder denyWifiAlert = new AlertDialog.Builder(con).setMessage(con.getString(ResourceUtil.getStringR(con, "txt_denyWifi")))
                            .setPositiveButton(con.getString(ResourceUtil.getStringR(con, "txt_ok")), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int arg1) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alertDialog = denyWifiAlert.create();
                    alertDialog.show();
                } else {
                    info = serviceInfo;
                    execPlugin(callID, jsonObj, new CompleteListener() {

                        @Override
                        public void resultCallback(String target, String callback, JSONObject json) {
                            if (target.equals("event")) {
                                sendEvent(callback, info, json);
                            } else if (target.equals("callback")) {
                                sendCallback(callback, info, json);
                            } else if (target.equals("error")) {
                                try {
                                    json.put("service_info", info);
                                    sendCallback(callback, info, json);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        } else {
            // Same "interface name not found" error reply as the bridge path, sent to a callback
            // named "error".
            JSONObject errorJson = new JSONObject();
            errorJson.put("service_info", serviceInfo);
            errorJson.put("param", (JSONObject) null);
            errorJson.put("error_message", "bizmob_interface.xml > interface name not found");
            sendCallback("error", serviceInfo, errorJson);
        }
    }

    /**
     * Logs the response and hands the JSON text to the fragment or activity callback under the
     * given name. When serviceInfo is the literal "nativeButtonClick" instead of JSON, a POP_VIEW
     * callback becomes a new native request, and other callbacks are delivered with an empty
     * service info.
     */
    public void sendCallback(String callback, String serviceInfo, JSONObject jsonData) {
        Logger.d("BMCManager","[RESPONSE] start message -----------------");
        Logger.d("BMCManager","[RESPONSE] serviceInfo : " + serviceInfo);
        Logger.d("BMCManager","[RESPONSE] callback : " + callback);
        Logger.d("BMCManager","[RESPONSE] jsonData : " + jsonData.toString());
        Logger.d("BMCManager","[RESPONSE] end message -------------------");

        if (serviceInfo.equals("nativeButtonClick")) {
            try {
                if (callback.equals("POP_VIEW")) {
                    JSONObject param = new JSONObject();
                    JSONObject popParam = new JSONObject();

                    param.put("id",callback);
                    param.put("param",popParam);

                    // Routed through the singleton rather than this instance, with an empty param
                    // and a listener that ignores results, so POP_VIEW must be a key in the
                    // interface file to have any effect.
                    BMCManager.getInstance().executeInterfaceFromID(callback, param,
                            new CompleteListener() {
                                @Override
                                public void resultCallback(String target, String callback, JSONObject data) {

                                }
                            });

                } else {
                    if (fragment == null) {
                        activity.callback(callback, jsonData.toString(), "");
                    } else {
                        fragment.callback(callback, jsonData.toString(), "");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (fragment == null) {
                activity.callback(callback, jsonData.toString(), serviceInfo);
            } else {
                fragment.callback(callback, jsonData.toString(), serviceInfo);
            }
        }
    }

    /**
     * Activities receive events through the same callback method as ordinary replies, with the
     * service info included, while fragments get them through event without it.
     */
    public void sendEvent(String callback, String serviceInfo, JSONObject jsonData) {
        Logger.d("BMCManager","[RESPONSE] start message -----------------");
        Logger.d("BMCManager","[RESPONSE] serviceInfo : " + serviceInfo);
        Logger.d("BMCManager","[RESPONSE] callback : " + callback);
        Logger.d("BMCManager","[RESPONSE] jsonData : " + jsonData.toString());
        Logger.d("BMCManager","[RESPONSE] end message -------------------");

        if (fragment == null) {
            activity.callback(callback, jsonData.toString(), serviceInfo);
        } else {
            fragment.event(callback, jsonData.toString());
        }
    }

    /**
     * Loads the interface map on first use, so this can be called before any request; a key
     * present with a null value still counts as defined.
     */
    public boolean isKeyDefinedInterfaceFile(String key) {
        if (interfaces == null) {
            interfaces = getInterfaces(bizmobInterfaceFileName,
                    bizmobInterfaceFileExt);

        }

        return interfaces.containsKey(key);
    }

    /**
     * Checks key presence only; a key stored with a null Class still counts as registered.
     */
    private boolean isKeyAlreadyRegisted(String key) {
        return new ArrayList<>(objs.keySet()).contains(key);
    }

    /**
     * A null class name returns null without loading anything; otherwise Class.forName loads and
     * initializes the class, throwing ClassNotFoundException if it is absent.
     */
    private Class<?> createModel(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Class<?> cls = null;

        if (className != null) {
            cls = Class.forName(className);
        }

        return cls;
    }

    /**
     * Linear search for a cached Class whose fully qualified name matches, so keys that share a
     * class reuse one Class object instead of loading it again.
     */
    private Class<?> getExistModel(String className) {
        List<Class<?>> values = new ArrayList<>(objs.values());
        for (Class<?> cls : values) {
            if (cls != null && cls.getName().equals(className)) {
                return cls;
            }
        }

        return null;
    }

    private boolean isValueAlreadyRegisted(String className) {
        List<Class<?>> values = new ArrayList<>(objs.values());
        boolean result = false;

        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) != null && values.get(i).getName().equals(className)) {
                result = true;
                break;
            }
        }

        return result;
    }

    @SuppressWarnings("rawtypes")
    private void setKeyAndModel(String key, Class cls) {
        objs.put(key, cls);
    }

    /**
     * Load failures are only printed, and null is then stored under the key, so getModel returns
     * null and execPlugin reports "plugin not found".
     */
    private void insertNewKeyAndModel(String key, String className) {
        Class<?> cls = null;

        try {
            cls = createModel(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        setKeyAndModel(key, cls);
    }

    private void addKeyAlreadyBindingClass(String key, String className) {
        Class<?> cls = getExistModel(className);

        setKeyAndModel(key, cls);
    }

    /**
     * Registers a key once, with the first registration winning, so a later call with another
     * class name for the same key changes nothing, and a key stored with null is never retried.
     * For keys A and B both mapped to x.Y, A triggers Class.forName, and B finds x.Y among the
     * cached values and shares it. The lock is the same one getModel uses, so bridge threads and
     * pool threads never see a half-written map.
     */
    public void registKeyAndBindingClass(String key, String className) {
        synchronized (BMCManager.class) {
            if (!isKeyAlreadyRegisted(key)) {
                if (isValueAlreadyRegisted(className)) {
                    addKeyAlreadyBindingClass(key, className);
                } else {
                    insertNewKeyAndModel(key, className);
                }
            }
        }
    }

    /**
     * Every storage method below delegates to the config object that AppConfig returns for
     * BMCInit.context, so that context must be set first; the F variants also pass the context,
     * while the M variants take none.
     */
    public String getFStorage(String key) {
        return AppConfig.getModel(BMCInit.context).getFStorage(BMCInit.context, key);
    }

    public SharedPreferences getFStorage() {
        return AppConfig.getModel(BMCInit.context).getFStorage(BMCInit.context);
    }

    public void setFStorage(String key, String value) {
        AppConfig.getModel(BMCInit.context).setFStorage(BMCInit.context, key, value);
    }

    public HashMap<String, String> getMStorage() {
        return AppConfig.getModel(BMCInit.context).getMStorage();
    }

    public void setMStorage(String key, String value) {
        AppConfig.getModel(BMCInit.context).setMStorage(key, value);
    }

    public void clearFStorage() {
        AppConfig.getModel(BMCInit.context).clearFStorage(BMCInit.context);
    }

    public void clearMStorage() {
        AppConfig.getModel(BMCInit.context).clearMStorage();
    }

    public void removeFStoage(String key) {
        AppConfig.getModel(BMCInit.context).removeFStorage(BMCInit.context, key);
    }

    public void removeMStorage(String key) {
        AppConfig.getModel(BMCInit.context).removeMStorage(key);
    }

    /**
     * Returns null for a key that was never registered or whose class failed to load.
     */
    public Class<?> getModel(String key) {
        synchronized (BMCManager.class) {
            return objs.get(key);
        }
    }

    public AppConfig getSetting() {
        return AppConfig.getModel(BMCInit.context);
    }

    /**
     * Catches only to rethrow, so any failure from initSettings reaches the caller unchanged.
     */
    public void initializeSetting() throws Exception {
        try {
            AppConfig.getModel(BMCInit.context).initSettings(BMCInit.context);
        } catch (Exception e) {
            throw e;
        }
    }

    public JSONArray getPluginList() {
        return pluginList;
    }

    /**
     * Setting a non-null fragment redirects context lookups, plugin binding and all replies to it;
     * setting null returns them to the activity.
     */
    public void setFragment(BMCFragment fragment) {
        this.fragment = fragment;
    }


    public void setWebView(BmcWebView webView) {
        aWebView = webView;
    }

    public void setActivity(BMCActivity activity) {
        this.activity = activity;
    }

    public void setFWebView(BmcWebView webView) {
        fWebView = webView;
    }
}
