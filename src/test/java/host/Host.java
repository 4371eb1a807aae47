package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import app.web.BaseWebFragment;
import com.galvetia.bizmob.core.application.BMCInit;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The host's part of a run: starts the manifest's launcher activity, plays the WebView engine's
 * page loads, hands bridge requests to the page's JavaScript interface, taps, types, presses back,
 * finishes started screens, and prints what it sees, one line each.
 */
public class Host {
    public static final List<String> lines = new ArrayList<>();
    private static final List<Runnable> posted = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private final Map<Activity, Intent> startedBy = new HashMap<>();
    private final Map<Activity, Activity> callers = new HashMap<>();
    private Intent lastStarted;
    private int lastRequestCode = -1;
    private Activity lastCaller;
    /** The last intent started for a result that no screen of the app took: another app's. */
    private Intent pending;
    private int toasts, dialogs;

    public static synchronized void out(String line) {
        lines.add(line);
        System.out.println(line);
    }

    static void post(Runnable r) {
        synchronized (posted) { posted.add(r); }
    }

    /** The launcher activity of the manifest, started as the system starts it. */
    public Host start() {
        // Each start is a new process: the page stack of a former run is gone.
        BMCInit.fragmentList.clear();
        // What a device has and Robolectric leaves empty: its Android id.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // And its AndroidKeyStore provider (a stand-in from stubs/).
        standin.keystore.AndroidKeyStoreProvider.install();
        grantInstallPermissions();
        createProviders();
        camera();
        // And its contacts and media store (stand-ins from stubs/), which the device data steps fill.
        Robolectric.setupContentProvider(standin.device.DeviceContacts.class, android.provider.ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(standin.device.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        installSmsApp();
        // And its accelerometer, which the shake step moves.
        if (sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        out("activity: " + launch.getComponent().getClassName() + " " + extras(launch));
        open(launch, -1);
        settle(10000);
        return this;
    }

    /** What the system grants at install, asking no one: the manifest's permissions of normal protection. */
    private static final List<String> NORMAL = java.util.Arrays.asList(android.Manifest.permission.INTERNET,
            android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.ACCESS_WIFI_STATE, android.Manifest.permission.WAKE_LOCK);

    private static void grantInstallPermissions() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        try {
            for (String p : app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions) {
                if (NORMAL.contains(p)) shadowOf(app).grantPermissions(p);
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The content providers the manifest declares, created as the system creates them at a process's start. */
    private static void createProviders() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        try {
            for (android.content.pm.ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_PROVIDERS | android.content.pm.PackageManager.GET_META_DATA).providers) {
                Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(android.content.ContentProvider.class)).create(p);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device's SMS app, which takes SENDTO sms: and smsto: as a phone's does. */
    public static final ComponentName SMS_APP = new ComponentName("com.example.sms", "com.example.sms.Compose");

    private static void installSmsApp() {
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        IntentFilter takes = new IntentFilter(Intent.ACTION_SENDTO);
        takes.addCategory(Intent.CATEGORY_DEFAULT);
        takes.addDataScheme("sms");
        takes.addDataScheme("smsto");
        shadowOf(pm).addActivityIfNotPresent(SMS_APP);
        shadowOf(pm).addIntentFilterForActivity(SMS_APP, takes);
    }

    private void open(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity caller = top();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
            screens.add(c);
            requestCodes.put(c.get(), requestCode);
            startedBy.put(c.get(), intent);
            if (caller != null) callers.put(c.get(), caller);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).get().isFinishing()) return screens.get(i).get();
        }
        return null;
    }

    /** The intent the app last asked to start. */
    public Intent lastStarted() {
        return lastStarted;
    }

    /** The page's WebView: that of the top page of the stack. */
    public WebView page() {
        BaseWebFragment f = BMCInit.fragmentList.get(BMCInit.fragmentList.size() - 1);
        return f.fWebView;
    }

    /** One line of a script. */
    public void step(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("{")) request(line);
        else if (line.equals("open")) openStarted();
        else if (line.startsWith("click ")) click(line.substring(6));
        else if (line.startsWith("type ")) {
            String[] p = line.substring(5).split(" ", 2);
            ((TextView) view(p[0])).setText(p.length > 1 ? p[1] : "");
        } else if (line.equals("back")) top().onBackPressed();
        else if ((line.equals("result") || line.startsWith("result ")) && pending == null) { resultOk(line.substring(6).trim()); finishTop(); }
        else if (line.equals("result") || line.startsWith("result ")) answerPending(line.substring(6).trim());
        else if (line.startsWith("wait ")) sleep(Long.parseLong(line.substring(5).trim()));
        else if (line.startsWith("shot ")) shot(line.substring(5).trim());
        else if (line.equals("pause")) screen(top()).windowFocusChanged(false).pause().stop();
        else if (line.equals("resume")) screen(top()).restart().resume().windowFocusChanged(true);
        else if (line.equals("restart")) restart();
        else if (line.startsWith("location ")) location(line.substring(9).trim().split(" +"));
        else if (line.startsWith("contact ")) contact(line.substring(8).trim().split(" +"));
        else if (line.startsWith("media ")) media(new java.io.File(line.substring(6).trim()));
        else if (line.startsWith("push ")) push(line.substring(5).trim());
        else if (line.equals("notification")) notification();
        else if (line.equals("shake")) shake();
        else if (line.equals("proxy") || line.startsWith("proxy ")) proxy(line.substring(5).trim().split(" +"));
        else if (line.equals("notifications off") || line.equals("notifications on")) shadowOf(notifications()).setNotificationsEnabled(line.endsWith("on"));
        else if (line.equals("touch")) touch();
        else if (line.startsWith("scan ")) scan(line.substring(5).trim());
        else throw new IllegalArgumentException("unknown step: " + line);
        settle(5000);
    }

    /**
     * The start of the intent the app last asked to start. One for a running screen of the same class
     * with SINGLE_TOP (and CLEAR_TOP, or that screen on top) reaches that screen's onNewIntent, the
     * screens above it finished, as the system hands it.
     */
    private void openStarted() {
        pending = null;
        if (lastStarted == null || lastStarted.getComponent() == null) {
            out("error: open: the app asked to start no screen of its own");
            return;
        }
        int f = lastStarted.getFlags();
        for (ActivityController<? extends Activity> c : screens) {
            if (c.get().isFinishing() || !c.get().getClass().getName().equals(lastStarted.getComponent().getClassName())
                    || (f & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0 || ((f & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0 && c.get() != top())) continue;
            while (top() != c.get()) finishTop();
            c.newIntent(lastStarted);
            return;
        }
        open(lastStarted, lastRequestCode);
    }

    private ActivityController<? extends Activity> screen(Activity a) {
        for (ActivityController<? extends Activity> c : screens) if (c.get() == a) return c;
        throw new IllegalStateException("no screen");
    }

    /** What the page's JavaScript does: hands the request to the WebView's JavaScript interface. */
    public void request(String json) {
        Object bridge = shadowOf(page()).getJavascriptInterface("BMCManager");
        Thread t = new Thread(() -> {
            try {
                bridge.getClass().getMethod("execPluginWithJSB", String.class).invoke(bridge, json);
            } catch (Exception e) {
                out("error: " + e.getCause());
            }
        }, "JavaBridge");
        t.start();
        try { t.join(10000); } catch (InterruptedException ignored) { }
    }

    /** The person's tap on NAME: the view whose id is NAME, else the shown list row whose text is NAME (through the list's item click), else the shown text NAME. */
    private void click(String name) {
        View v = byId(name);
        if (v != null) { v.performClick(); return; }
        for (ListView list : shownLists()) {
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (texts(row).contains(name)) { list.performItemClick(row, i, list.getItemIdAtPosition(i)); return; }
            }
        }
        view(name).performClick();
    }

    private View view(String name) {
        View v = byId(name);
        if (v == null) v = byText(top().getWindow().getDecorView(), name);
        if (v == null) throw new IllegalArgumentException("no view " + name);
        return v;
    }

    /** The view whose id is NAME, on the top activity or its latest dialog, or that dialog's button with the text NAME. */
    private View byId(String name) {
        Activity a = top();
        int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
        View v = id == 0 ? null : a.getWindow().getDecorView().findViewById(id);
        if (v == null) {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && id != 0) v = d.findViewById(id);
            if (v == null && d instanceof android.app.AlertDialog) {
                for (int which : new int[] {-1, -2, -3}) {
                    Button b = ((android.app.AlertDialog) d).getButton(which);
                    if (b != null && name.contentEquals(b.getText())) v = b;
                }
            }
        }
        return v;
    }

    /** The lists a person sees: a shown list dialog's, else the top activity's shown lists. */
    private List<ListView> shownLists() {
        List<ListView> found = new ArrayList<>();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && listOf(d) != null) found.add(listOf(d));
        else for (ListView list : all(top().getWindow().getDecorView(), ListView.class)) if (list.isShown()) found.add(list);
        return found;
    }

    /** A list dialog's list. */
    private static ListView listOf(Dialog d) {
        if (d instanceof android.app.AlertDialog) return ((android.app.AlertDialog) d).getListView();
        if (d instanceof androidx.appcompat.app.AlertDialog) return ((androidx.appcompat.app.AlertDialog) d).getListView();
        return null;
    }

    /** The texts a view shows, its own and its children's. */
    private static List<String> texts(View v) {
        List<String> found = new ArrayList<>();
        for (TextView t : all(v, TextView.class)) found.add(t.getText().toString());
        return found;
    }

    /** The view a person taps to hit the shown text: the nearest clickable view that holds it. */
    private static View byText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            return v;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View found = byText(((android.view.ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * What another app does when it is done with the intent the app started for a result (camera,
     * picker, viewer): "ok [URI]" answers RESULT_OK (with the URI as data), anything else
     * RESULT_CANCELED, as when the person backs out.
     */
    private void answerPending(String how) {
        String[] p = how.split(" ", 2);
        int code = p[0].equalsIgnoreCase("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        if (android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(pending.getAction())) {
            // The permission prompt: "ok" allows every permission asked, anything else denies them.
            String[] asked = pending.getStringArrayExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[asked.length];
            if (code == Activity.RESULT_OK) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            else java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
            answer(code, new Intent().putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                    .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            return;
        }
        answer(code, p.length > 1 ? new Intent().setData(Uri.parse(p[1].trim())) : null);
    }

    /** The other app's answer, with its code and data, to the intent the app started for a result. */
    public void answer(int code, Intent data) {
        Intent request = pending;
        pending = null;
        out("result: " + code + " " + (data == null ? "{}" : data.getData() + " " + extras(data)));
        shadowOf(lastCaller).receiveResult(request, code, data);
        settle(5000);
    }

    /**
     * The person's "ok [URI]" on a screen of the app's that set no result (a stand-in SDK screen):
     * RESULT_OK, with the URI as data and its query parameters as string extras.
     */
    private void resultOk(String how) {
        Activity a = top();
        String[] p = how.split(" ", 2);
        if (!p[0].equalsIgnoreCase("ok") || shadowOf(a).getResultCode() != Activity.RESULT_CANCELED || shadowOf(a).getResultIntent() != null) return;
        Intent data = p.length > 1 ? new Intent().setData(Uri.parse(p[1].trim())) : null;
        if (data != null) for (String k : data.getData().getQueryParameterNames()) data.putExtra(k, data.getData().getQueryParameter(k));
        a.setResult(Activity.RESULT_OK, data);
    }

    /** Finishes the top activity and hands its result to the activity below it. */
    public void finishTop() {
        ActivityController<? extends Activity> c = screens.remove(screens.size() - 1);
        Activity done = c.get();
        if (!done.isFinishing()) done.finish();
        int code = shadowOf(done).getResultCode();
        Intent data = shadowOf(done).getResultIntent();
        c.pause().stop().destroy();
        out("result: " + code + " " + extras(data));
        Activity caller = callers.remove(done);
        Integer req = requestCodes.remove(done);
        Intent request = startedBy.remove(done);
        if (caller != null && req != null && req >= 0) {
            shadowOf(caller).receiveResult(request, code, data);
        }
    }

    /** What the person does who closes the app and opens it again: a new process, whose Application starts with what was saved. */
    private void restart() {
        screens.clear();
        RuntimeEnvironment.getApplication().onCreate();
        start();
    }

    private void shot(String file) {
        View root = top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        root.draw(canvas);
        // A dialog shown over it, where the window manager puts it: in the middle, the activity dimmed behind.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            View w = d.getWindow().getDecorView();
            if ((d.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(android.graphics.Color.argb(Math.round(d.getWindow().getAttributes().dimAmount * 255), 0, 0, 0));
            }
            canvas.save();
            canvas.translate((b.getWidth() - w.getWidth()) / 2f, (b.getHeight() - w.getHeight()) / 2f);
            w.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        out("shot: " + file);
    }

    /** The device's position: its location manager (GPS, on) has a fix at LAT LNG. */
    private void location(String[] p) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLatitude(Double.parseDouble(p[0]));
        at.setLongitude(Double.parseDouble(p[1]));
        at.setTime(System.currentTimeMillis());
        at.setAccuracy(5);
        at.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(at);
    }

    private int contacts;

    /** A contact in the device's contacts: NAME PHONE EMAIL COMPANY, one word each. */
    private void contact(String[] p) {
        long id = ++contacts;
        contactRow(id, p[0], Phone.CONTENT_ITEM_TYPE, p[1], Phone.TYPE_MOBILE);
        contactRow(id, p[0], Email.CONTENT_ITEM_TYPE, p[2], null);
        contactRow(id, p[0], Organization.CONTENT_ITEM_TYPE, p[3], null);
    }

    private static void contactRow(long id, String name, String mimetype, String data1, Integer data2) {
        ContentValues v = new ContentValues();
        v.put(Data.CONTACT_ID, id);
        v.put(Data.DISPLAY_NAME, name);
        v.put(Data.MIMETYPE, mimetype);
        v.put(Data.DATA1, data1);
        v.put(Data.DATA2, data2 == null ? null : data2.toString());
        RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, v);
    }

    /** A file put into the device's media store; prints the content URI it has there. */
    private void media(java.io.File file) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        String type = java.net.URLConnection.guessContentTypeFromName(file.getName());
        Uri into = type != null && type.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        out("media: " + RuntimeEnvironment.getApplication().getContentResolver().insert(into, v));
    }

    /** What FCM does with a message for the app: hands its data to the app's messaging service. */
    private void push(String json) {
        Bundle data = new Bundle();
        try {
            org.json.JSONObject o = new org.json.JSONObject(json);
            for (java.util.Iterator<String> k = o.keys(); k.hasNext(); ) {
                String key = k.next();
                data.putString(key, o.getString(key));
            }
            Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName());
            String name = RuntimeEnvironment.getApplication().getPackageManager().resolveService(event, 0).serviceInfo.name;
            int before = shadowOf(notifications()).getAllNotifications().size();
            Robolectric.buildService(Class.forName(name).asSubclass(FirebaseMessagingService.class), event).create().get()
                    .onMessageReceived(new RemoteMessage(data));
            // An SDK may post its notification from its own thread: wait for it a while.
            for (int i = 0; i < 100 && shadowOf(notifications()).getAllNotifications().size() == before; i++) sleep(20);
        } catch (org.json.JSONException | ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The person taps the last notification the app posted: what it holds is started or sent. */
    private void notification() {
        if (notified.isEmpty()) throw new IllegalStateException("no notification");
        PendingIntent tap = notified.get(notified.size() - 1).contentIntent;
        // The system hands it only to a component that the manifest declares.
        Intent target = shadowOf(tap).getSavedIntent();
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        if (pm.queryIntentActivities(target, 0).isEmpty() && pm.queryBroadcastReceivers(target, 0).isEmpty()) {
            throw new IllegalStateException("no declared component takes " + target);
        }
        try {
            tap.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device's camera at the back, which a code reader opens, and its speaker, which plays any sound. */
    private static void camera() {
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
    }

    /**
     * The camera of the open code-reader screen sees a QR code holding TEXT: the display shows the
     * preview's surface (its holder's callbacks hear it, at the view's size), and each preview frame the
     * camera hands the scanner (NV21 at its preview size: the code, drawn with ZXing, in the luminance
     * plane) shows the code, until the screen has its result, at most 5 s.
     */
    private void scan(String text) {
        Activity a = top();
        com.journeyapps.barcodescanner.CameraPreview preview = find(a.getWindow().getDecorView(), com.journeyapps.barcodescanner.CameraPreview.class);
        if (preview == null) throw new IllegalStateException("no code reader open");
        android.view.SurfaceView surface = find(preview, android.view.SurfaceView.class);
        if (!preview.isPreviewActive() && surface != null) {
            android.view.SurfaceHolder holder = surface.getHolder();
            for (android.view.SurfaceHolder.Callback c : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
                c.surfaceCreated(holder);
                c.surfaceChanged(holder, android.graphics.PixelFormat.RGBX_8888, surface.getWidth(), surface.getHeight());
            }
            settle(2000);
        }
        if (preview.getCameraInstance() == null) throw new IllegalStateException("the code reader has no camera open");
        // The library keeps its camera to itself (CameraInstance.getCameraManager is protected).
        android.hardware.Camera camera = ((com.journeyapps.barcodescanner.camera.CameraManager) org.robolectric.util.ReflectionHelpers
                .callInstanceMethod(preview.getCameraInstance(), "getCameraManager")).getCamera();
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        java.util.Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        int side = Math.min(size.width, size.height) / 2;
        try {
            com.google.zxing.common.BitMatrix code = new com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, side, side);
            int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++) for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
            }
        } catch (com.google.zxing.WriterException e) {
            throw new IllegalArgumentException(e);
        }
        long end = System.currentTimeMillis() + 5000;
        while (!a.isFinishing() && shadowOf(a).getResultIntent() == null && System.currentTimeMillis() < end) {
            shadowOf(camera).invokePreviewCallback(frame);
            settle(200);
        }
        if (!a.isFinishing() && shadowOf(a).getResultIntent() == null) out("error: scan: the scanner read no code");
    }

    /** The first view of class [type] in [v]'s tree. */
    private static <T extends View> T find(View v, Class<T> type) {
        List<T> found = all(v, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The views of class [type] in [v]'s tree, [v] first, then its children's trees in order. */
    private static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(v)) found.add(type.cast(v));
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) found.addAll(all(((android.view.ViewGroup) v).getChildAt(i), type));
        return found;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The person shakes the device: its accelerometer reads a shake (about 3 g) for its listeners. */
    private static void shake() {
        Sensor accel = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {0f, 30f, 5f}).build());
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** The device's proxy setting, as Android hands it to the VM: HOST PORT, or none. */
    private static void proxy(String[] p) {
        for (String scheme : new String[] {"http", "https"}) {
            if (p.length == 2) {
                System.setProperty(scheme + ".proxyHost", p[0]);
                System.setProperty(scheme + ".proxyPort", p[1]);
            } else {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
            }
        }
    }

    /** The person touches the screen: a touch (down, then up) in the middle of the top activity's window. */
    private void touch() {
        android.view.Window w = top().getWindow();
        float x = w.getDecorView().getWidth() / 2f, y = w.getDecorView().getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        w.getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        w.getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Lets the app's threads and main looper run until nothing more comes, at most maxMs. */
    public void settle(long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 10) {
            int before = lines.size();
            ShadowLooper.idleMainLooper();
            runPosted();
            playLoads();
            report();
            sleep(20);
            quiet = lines.size() == before && shadowOf(Looper.getMainLooper()).isIdle() && backgroundIdle() ? quiet + 1 : 0;
        }
    }

    /** The packages of the app's own code (src/main/java's top folders, com's one level down). */
    private static final List<String> OWN = new ArrayList<>();
    static {
        java.io.File[] top = new java.io.File("src/main/java").listFiles(java.io.File::isDirectory);
        for (java.io.File d : top == null ? new java.io.File[0] : top) {
            java.io.File[] sub = d.getName().equals("com") ? d.listFiles(java.io.File::isDirectory) : null;
            if (sub == null) OWN.add(d.getName() + ".");
            else for (java.io.File c : sub) OWN.add("com." + c.getName() + ".");
        }
    }

    /**
     * Whether the app's background work is done: no other thread (AsyncTask's pool, where plugins run,
     * or the app's own executors) is in the app's own code. The SDKs' tasks (Facebook's, in AsyncTask's
     * pool) don't hold the run.
     */
    private static boolean backgroundIdle() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement e : t.getValue()) {
                if (own(e.getClassName())) {
                    if (System.getProperty("host.debug") != null) System.err.println("busy: " + t.getKey().getName() + " " + e);
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean own(String className) {
        for (String p : OWN) if (className.startsWith(p)) return true;
        return false;
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) { }
    }

    private void runPosted() {
        List<Runnable> now;
        synchronized (posted) { now = new ArrayList<>(posted); posted.clear(); }
        for (Runnable r : now) r.run();
    }

    /** The WebView engine's part of a load: the client serves the page, then hears it finished. */
    private void playLoads() {
        List<Object[]> now;
        synchronized (RecordingWebView.pendingLoads) {
            now = new ArrayList<>(RecordingWebView.pendingLoads);
            RecordingWebView.pendingLoads.clear();
        }
        for (Object[] load : now) {
            String url = (String) load[0];
            WebView view = (WebView) load[1];
            WebViewClient client = shadowOf(view).getWebViewClient();
            if (client == null) continue;
            client.onPageStarted(view, url, null);
            android.webkit.WebResourceResponse r = client.shouldInterceptRequest(view, pageRequest(url));
            out("served: " + url + " " + (r == null ? "none" : r.getStatusCode() + " " + r.getMimeType()));
            client.onPageFinished(view, url);
        }
    }

    private static WebResourceRequest pageRequest(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** The app's notifications in the order the host saw them posted. */
    private final List<Notification> notified = new ArrayList<>();

    /** Prints the toasts, dialogs and started activities that came since the last look. */
    private void report() {
        for (Notification n : shadowOf(notifications()).getAllNotifications()) if (!notified.contains(n)) notified.add(n);
        List<android.widget.Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) out("toast: " + org.robolectric.util.ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
        List<Dialog> ds = ShadowDialog.getShownDialogs();
        for (; dialogs < ds.size(); dialogs++) out("dialog: " + describe(ds.get(dialogs)));
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            lastStarted = started;
            // The same start, as the instrumentation kept it with its request code.
            Activity caller = top();
            ShadowActivity.IntentForResult forResult = caller == null ? null : shadowOf(caller).getNextStartedActivityForResult();
            lastRequestCode = forResult == null ? -1 : forResult.requestCode;
            lastCaller = caller;
            pending = lastRequestCode >= 0 ? started : null;
            out("activity: " + (started.getComponent() != null ? started.getComponent().getClassName() : started.getAction())
                    + (started.getData() != null ? " " + started.getData() : "")
                    + (started.getType() != null ? " " + started.getType() : "") + " " + extras(started));
        }
    }

    /** A dialog as "title | message [buttons]", a list dialog's rows among its buttons. */
    private static String describe(Dialog d) {
        StringBuilder b = new StringBuilder(d.getClass().getSimpleName());
        if (d instanceof android.app.AlertDialog) {
            org.robolectric.shadows.ShadowAlertDialog s = shadowOf((android.app.AlertDialog) d);
            b = new StringBuilder(String.valueOf(s.getTitle())).append(" | ").append(s.getMessage());
            for (int which : new int[] {-1, -3, -2}) {
                Button button = ((android.app.AlertDialog) d).getButton(which);
                if (button != null && button.getText().length() > 0) b.append(" [").append(button.getText()).append("]");
            }
        }
        ListView list = listOf(d);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getCount(); i++) {
            b.append(" [").append(String.join(" ", texts(list.getAdapter().getView(i, null, list)))).append("]");
        }
        return b.toString();
    }

    static String extras(Intent i) {
        if (i == null || i.getExtras() == null) return "{}";
        Bundle b = i.getExtras();
        StringBuilder s = new StringBuilder("{");
        for (String k : new java.util.TreeSet<>(b.keySet())) {
            if (s.length() > 1) s.append(", ");
            Object v = b.get(k);
            s.append(k).append('=').append(v instanceof Intent ? describe((Intent) v)
                    : v instanceof String[] ? java.util.Arrays.toString((String[]) v)
                    : v instanceof int[] ? java.util.Arrays.toString((int[]) v) : v);
        }
        return s.append('}').toString();
    }

    /** An intent carried in another (a chooser's): its action, type and extras. */
    private static String describe(Intent i) {
        return "Intent(" + i.getAction() + (i.getType() != null ? " " + i.getType() : "") + " " + extras(i) + ")";
    }
}
