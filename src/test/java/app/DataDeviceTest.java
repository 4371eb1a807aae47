package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import host.Host;
import host.RecordingWebView;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** SQLite, contacts, location, crash logs and the log viewer: issue 6's jobs, through the app as the host runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DataDeviceTest {
    private Host host;

    @Before
    public void start() {
        Host.lines.clear();
        host = new Host().start();
    }

    private String after(String request) {
        int from = Host.lines.size();
        host.step(request);
        return String.join("\n", Host.lines.subList(from, Host.lines.size()));
    }

    private int calls;

    /** Sends a request and lets the app run until the page got its answer (at most 5 s). */
    private String call(String id, String param) {
        String cb = "cb" + (++calls);
        String out = after("{\"id\":\"" + id + "\",\"param\":{\"callback\":\"" + cb + "\"" + (param.isEmpty() ? "" : "," + param) + "}}");
        for (int i = 0; i < 25 && !out.contains("{callback:'" + cb + "'}"); i++) out += after("wait 200");
        return out;
    }

    @Test
    public void sqliteOpensWritesSelectsRunsTransactionsAndCloses() {
        assertTrue(call("OPEN_DATABASE", "\"db_name\":\"test.db\"").contains("{message:{\"result\":true}}"));
        assertTrue(call("EXECUTE_SQL", "\"query\":\"CREATE TABLE t(id INTEGER, name TEXT)\"").contains("\"result\":true"));
        assertTrue(call("EXECUTE_SQL", "\"query\":\"INSERT INTO t VALUES(?,?)\",\"bind_array\":[1,\"one\"]").contains("\"affected_number\":1"));
        assertTrue(call("EXECUTE_BATCH_SQL", "\"query\":\"INSERT INTO t VALUES(?,?)\",\"bind_array\":[[2,\"two\"],[3,\"three\"]]").contains("\"affected_number\":2"));
        // Marked successful and ended, then committed: both kept.
        assertTrue(call("BEGIN_TRANSACTION", "").contains("\"result\":true"));
        call("EXECUTE_SQL", "\"query\":\"INSERT INTO t VALUES(?,?)\",\"bind_array\":[4,\"four\"]");
        assertTrue(call("SET_TRANSACTION_SUCCESSFUL", "").contains("\"result\":true"));
        assertTrue(call("END_TRANSACTION", "").contains("\"result\":true"));
        assertTrue(call("BEGIN_TRANSACTION", "").contains("\"result\":true"));
        call("EXECUTE_SQL", "\"query\":\"INSERT INTO t VALUES(?,?)\",\"bind_array\":[5,\"five\"]");
        assertTrue(call("COMMIT_TRANSACTION", "").contains("\"result\":true"));
        // rolled back: gone
        assertTrue(call("BEGIN_TRANSACTION", "").contains("\"result\":true"));
        call("EXECUTE_SQL", "\"query\":\"INSERT INTO t VALUES(?,?)\",\"bind_array\":[6,\"six\"]");
        assertTrue(call("ROLLBACK_TRANSACTION", "").contains("\"result\":true"));
        String rows = call("EXECUTE_SELECT", "\"query\":\"SELECT id, name FROM t WHERE id > ? ORDER BY id\",\"bind_array\":[0]");
        assertTrue(rows, rows.contains("\"rows\":[{\"id\":\"1\",\"name\":\"one\"},{\"id\":\"2\",\"name\":\"two\"},{\"id\":\"3\",\"name\":\"three\"},"
                + "{\"id\":\"4\",\"name\":\"four\"},{\"id\":\"5\",\"name\":\"five\"}]"));
        assertTrue(call("CLOSE_DATABASE", "").contains("{message:{\"result\":true}}"));
        String closed = call("EXECUTE_SELECT", "\"query\":\"SELECT * FROM t\"");
        assertTrue(closed, closed.contains("\"result\":false") && closed.contains("Database open required."));
    }

    /** The device's contacts provider as far as the app reads it: its data rows, held in memory. */
    public static class DeviceContacts extends ContentProvider {
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, mimetype TEXT, data1 TEXT, data2 TEXT, data5 TEXT)");
            return true;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return db.query("data", projection, selection, args, null, null, sort);
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("data", null, values)));
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static void contactRow(long id, String name, String mimetype, String data1, Object data2, String data5) {
        ContentValues v = new ContentValues();
        v.put(Data.CONTACT_ID, id);
        v.put(Data.DISPLAY_NAME, name);
        v.put(Data.MIMETYPE, mimetype);
        v.put(Data.DATA1, data1);
        v.put(Data.DATA2, data2 == null ? null : data2.toString());
        v.put(Data.DATA5, data5);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, v);
    }

    @Test
    public void contactsAreSearchedByTypeOnTheDevicesContacts() {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        // The person allows contacts on the prompt of a first search.
        after("{\"id\":\"GET_CONTACT\",\"param\":{\"callback\":\"cb0\",\"search_type\":\"name\",\"search_text\":\"\"}}");
        after("result ok");
        contactRow(1, "Hanako Sato", Phone.CONTENT_ITEM_TYPE, "090-1111-2222", Phone.TYPE_MOBILE, null);
        contactRow(1, "Hanako Sato", Email.CONTENT_ITEM_TYPE, "hanako@example.com", null, null);
        contactRow(1, "Hanako Sato", Organization.CONTENT_ITEM_TYPE, "Acme", null, "Sales");
        contactRow(2, "Taro Suzuki", Phone.CONTENT_ITEM_TYPE, "03-3333-4444", Phone.TYPE_WORK, null);
        String byName = call("GET_CONTACT", "\"search_type\":\"name\",\"search_text\":\"sato\"");
        assertTrue(byName, byName.contains("\"total_count\":1,\"contact_count\":1,\"list\":[{\"fax_number\":\"\",\"department\":\"Sales\","
                + "\"concurrent\":\"\",\"company_telphone\":\"\",\"title\":\"\",\"full_name\":\"Hanako Sato\",\"email\":\"hanako@example.com\","
                + "\"mobile_number\":\"090-1111-2222\",\"company_name\":\"Acme\",\"contact_uid\":\"1\",\"contact_box_id\":\"\"}],\"result\":true"));
        String byPhone = call("GET_CONTACT", "\"search_type\":\"phone\",\"search_text\":\"03-3333\"");
        assertTrue(byPhone, byPhone.contains("\"total_count\":1") && byPhone.contains("\"full_name\":\"Taro Suzuki\""));
    }

    @Test
    public void contactsWithoutThePermissionGetTheDeniedDialogAndAnEmptyList() {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        String asked = after("{\"id\":\"GET_CONTACT\",\"param\":{\"callback\":\"cb1\",\"search_type\":\"name\",\"search_text\":\"\"}}");
        assertTrue(asked, asked.contains("activity: android.content.pm.action.REQUEST_PERMISSIONS {") && asked.contains("[" + Manifest.permission.READ_CONTACTS + "]"));
        // The person denies it.
        String dialog = after("result");
        assertTrue(dialog, dialog.contains("dialog: A permission this feature needs was denied. Allow it in Settings. | Reading contacts needs the contacts permission. Allow it in Settings. [Close] [Settings]"));
        String out = after("click Close");
        assertTrue(out, out.contains("{message:{\"total_count\":0,\"contact_count\":0,\"list\":[],\"result\":false}}"));
    }

    private static void deviceAt(double latitude, double longitude) {
        android.location.LocationManager lm = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.location.Location at = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        at.setLatitude(latitude);
        at.setLongitude(longitude);
        at.setTime(System.currentTimeMillis());
        at.setAccuracy(5);
        at.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(at);
    }

    /**
     * What a device with Google Play services has and Robolectric lacks: the Play services app
     * behind the fused location client. Its stand-in answers from the device's location manager.
     */
    @Implements(LocationServices.class)
    public static class PlayServicesOnTheDevice {
        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
            android.location.LocationManager lm = (android.location.LocationManager) activity.getApplicationContext().getSystemService(android.content.Context.LOCATION_SERVICE);
            return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                    new Class<?>[] {FusedLocationProviderClient.class}, (proxy, method, args) -> {
                        if (method.getName().equals("requestLocationUpdates") && args.length == 3 && args[1] instanceof LocationCallback) {
                            android.location.Location at = lm.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
                            new android.os.Handler((android.os.Looper) args[2]).post(() ->
                                    ((LocationCallback) args[1]).onLocationResult(LocationResult.create(java.util.Collections.singletonList(at))));
                            return Tasks.forResult(null);
                        }
                        if (method.getName().equals("removeLocationUpdates")) return Tasks.forResult(null);
                        throw new UnsupportedOperationException(method.getName());
                    });
        }
    }

    /** The device's geocoder (a network service there): one known address. */
    @Implements(android.location.Geocoder.class)
    public static class DeviceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address a = new Address(Locale.JAPAN);
            a.setAddressLine(0, "1 Marunouchi, Chiyoda, Tokyo");
            a.setLatitude(latitude);
            a.setLongitude(longitude);
            return java.util.Collections.singletonList(a);
        }
    }

    @Test
    @Config(shadows = {RecordingWebView.class, PlayServicesOnTheDevice.class, DeviceGeocoder.class},
            instrumentedPackages = "com.google.android.gms.location")
    public void gmsLocationChecksOpensSettingsAndTakesOneFix() {
        deviceAt(35.6812, 139.7671);
        String check = call("GMS_LOCATION", "\"type\":\"check\"");
        assertTrue(check, check.contains("{message:{\"result\":true,\"gps_enabled\":true}}"));
        String setting = after("{\"id\":\"GMS_LOCATION\",\"param\":{\"callback\":\"cbs\",\"type\":\"setting\"}}");
        assertTrue(setting, setting.contains("activity: android.settings.LOCATION_SOURCE_SETTINGS"));
        // The person comes back from the settings screen.
        String back = after("result cancel");
        assertTrue(back, back.contains("{callback:'cbs'}, {message:{\"result\":true,\"gps_enabled\":true}}"));
        // Without the permission: asked for, denied, the code's error answer.
        after("{\"id\":\"GMS_LOCATION\",\"param\":{\"callback\":\"cbd\"}}");
        String denied = after("result");
        assertTrue(denied, denied.contains("{callback:'cbd'}, {message:{\"result\":false,\"error_code\":\"ERR0001\",\"error_message\":\"Gps permission denied, cannot proceed.\"}}"));
        // Asked again, the person allows it.
        after("{\"id\":\"GMS_LOCATION\",\"param\":{\"callback\":\"cbf\"}}");
        String fix = after("result ok");
        assertTrue(fix, fix.contains("{message:{\"result\":true,\"provider\":\"gps\",\"latitude\":35.6812,\"longitude\":139.7671,"
                + "\"address\":\"1 Marunouchi, Chiyoda, Tokyo\",\"gps_enabled\":true}}"));
    }

    private String bk(String cb, String type, String more) {
        return after("{\"id\":\"BK_LOCATION\",\"param\":{\"callback\":\"" + cb + "\",\"type\":\"" + type + "\"" + more + "}}");
    }

    @Test
    @Config(shadows = {RecordingWebView.class, DeviceGeocoder.class})
    public void bkLocationStartsAnswersTimesOutAndStopsOnTheFrameworkLocationManager() {
        deviceAt(35.6812, 139.7671);
        assertTrue(bk("c1", "check", "").contains("{callback:'c1'}, {message:{\"result\":true,\"gps_enabled\":true}}"));
        bk("c2", "location", "");
        String notStarted = after("result ok");
        assertTrue(notStarted, notStarted.contains("{callback:'c2'}, {message:{\"result\":false,\"error_code\":\"ERR0004\",\"err_message\":\"start please\"}}"));
        assertTrue(bk("c3", "start", ",\"min_time\":1").contains("{callback:'c3'}, {message:{\"result\":true,\"error_message\":\"\"}}"));
        // No fix within wait_time: the timeout answer.
        assertTrue(bk("c4", "location", ",\"wait_time\":2").isEmpty());
        int from = Host.lines.size();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        host.settle(500);
        String timedOut = String.join("\n", Host.lines.subList(from, Host.lines.size()));
        assertTrue(timedOut, timedOut.contains("{callback:'c4'}, {message:{\"result\":false,\"error_code\":\"ERR0003\",\"err_message\":\"get info failed\"}}"));
        // A waiting request gets the next fix.
        bk("c5", "location", ",\"wait_time\":30");
        from = Host.lines.size();
        deviceAt(35.6586, 139.7454);
        host.settle(500);
        String fix = String.join("\n", Host.lines.subList(from, Host.lines.size()));
        assertTrue(fix, fix.contains("{callback:'c5'}, {message:{\"result\":true,\"provider\":\"gps\",\"latitude\":35.6586,\"longitude\":139.7454,\"address\":\"1 Marunouchi, Chiyoda, Tokyo\"}}"));
        assertTrue(bk("c6", "location", "").contains("{callback:'c6'}, {message:{\"result\":true,\"provider\":\"gps\",\"latitude\":35.6586"));
        assertTrue(bk("c7", "stop", "").contains("{callback:'c7'}, {message:{\"result\":true,\"error_message\":\"\"}}"));
        assertTrue(bk("c8", "location", "").contains("{callback:'c8'}, {message:{\"result\":false,\"error_code\":\"ERR0004\""));
        assertTrue(bk("c9", "setting", "").contains("activity: android.settings.LOCATION_SOURCE_SETTINGS"));
        String back = after("result cancel");
        assertTrue(back, back.contains("{callback:'c9'}, {message:{\"result\":true,\"gps_enabled\":true}}"));
    }

    @Test
    public void anUncaughtExceptionIsWrittenToTheCrashLogFolder() throws Exception {
        // Crash reports are written while file logging is on (the start leaves it off).
        log.AppLog.INSTANCE.setWriteFile(true);
        Thread t = new Thread(() -> { throw new IllegalStateException("crash for the log"); }, "crasher");
        t.start();
        t.join();
        java.io.File dir = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "crash_logs");
        java.io.File file = new java.io.File(dir, "errorlog_" + new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()) + ".txt");
        String report = new String(java.nio.file.Files.readAllBytes(file.toPath()));
        assertTrue(report, report.contains("##################Crash Report Start################\n##1. Crash Occurred Time##"));
        assertTrue(report, report.contains("##2. Package Name##\njp.co.burgerkingjapan\n"));
        assertTrue(report, report.contains("java.lang.IllegalStateException: crash for the log"));
    }

    private static String rows(android.app.ListActivity list) {
        StringBuilder b = new StringBuilder();
        android.widget.ListAdapter a = list.getListAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            android.view.View row = a.getView(i, null, list.getListView());
            b.append(((android.widget.TextView) row.findViewById(list.getResources().getIdentifier("txt_name", "id", list.getPackageName()))).getText())
             .append('|')
             .append(((android.widget.TextView) row.findViewById(list.getResources().getIdentifier("txt_data", "id", list.getPackageName()))).getText())
             .append(';');
        }
        return b.toString();
    }

    @Test
    public void crashLogViewerListsFoldersThenFilesOpensAFileAndMailsIt() throws Exception {
        java.io.File root = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "crash_logs");
        new java.io.File(root, "older").mkdirs();
        java.nio.file.Files.write(new java.io.File(root, "older/errorlog_20250101.txt").toPath(), "old report\n".getBytes());
        java.nio.file.Files.write(new java.io.File(root, "errorlog_20260101.txt").toPath(), "##1. Crash Occurred Time##\nboom\n".getBytes());
        String opened = after("{\"id\":\"CRASH_LOG_VIEWER\",\"param\":{\"callback\":\"cl\"}}");
        assertTrue(opened, opened.contains("activity: com.galvetia.bizmob.core.view.crash.CrashLogListViewerActivity {logFilePath=" + root + "/}"));
        host.step("open");
        android.app.ListActivity list = (android.app.ListActivity) host.top();
        assertTrue(list.getTitle().toString(), list.getTitle().toString().equals("Crash Log Viewer"));
        assertTrue(rows(list), rows(list).equals("older|Folder;errorlog_20260101.txt|32;"));
        // Into the folder (opened at the crash-log root, the viewer shows no parent row), then back.
        shadowOf(list.getListView()).performItemClick(0);
        assertTrue(rows(list), rows(list).equals("errorlog_20250101.txt|11;"));
        host.step("back");
        assertTrue(rows(list), rows(list).startsWith("older|Folder;"));
        int from = Host.lines.size();
        shadowOf(list.getListView()).performItemClick(1);
        host.settle(500);
        String tapped = String.join("\n", Host.lines.subList(from, Host.lines.size()));
        assertTrue(tapped, tapped.contains("activity: com.galvetia.bizmob.core.view.crash.CrashLogViewerActivity {logFileName=errorlog_20260101.txt, logFilePath=" + root + "/errorlog_20260101.txt}"));
        String shown = after("open");
        assertTrue(shown, shown.contains("toast: File Opened : " + root + "/errorlog_20260101.txt"));
        Activity viewer = host.top();
        android.widget.TextView log = viewer.findViewById(viewer.getResources().getIdentifier("txt_log", "id", viewer.getPackageName()));
        android.widget.TextView title = viewer.findViewById(viewer.getResources().getIdentifier("txt_title", "id", viewer.getPackageName()));
        assertTrue(log.getText().toString(), log.getText().toString().equals("##1. Crash Occurred Time##\nboom\n") && title.getText().toString().equals("errorlog_20260101.txt"));
        String mail = after("click btn_mailto");
        assertTrue(mail, mail.contains("activity: android.intent.action.CHOOSER"));
        assertTrue(mail, mail.contains("android.intent.extra.INTENT=Intent(android.intent.action.SEND text/plain {android.intent.extra.EMAIL=[support@example.com]"));
    }

    @Test
    public void logViewerShowsTheInMemoryLogBufferAndCloses() {
        // The buffer is kept while in-memory logging is on (the start leaves it off).
        log.AppLog.logging = true;
        log.AppLog.error("DataDeviceTest", "a line for the viewer");
        android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), com.galvetia.bizmob.view.log.LogViewerActivity.class);
        Activity viewer = Robolectric.buildActivity(com.galvetia.bizmob.view.log.LogViewerActivity.class, intent).setup().get();
        android.widget.TextView log = viewer.findViewById(viewer.getResources().getIdentifier("tv_log", "id", viewer.getPackageName()));
        assertTrue(log.getText().toString(), log.getText().toString().contains(" E/DataDeviceTest: a line for the viewer"));
        viewer.findViewById(viewer.getResources().getIdentifier("bt_close", "id", viewer.getPackageName())).performClick();
        assertTrue(viewer.isFinishing());
    }
}
