package app;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import host.Host;
import host.RecordingWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import static org.robolectric.Shadows.shadowOf;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Config;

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
        // given and committed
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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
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
        after("{\"id\":\"GET_CONTACT\",\"param\":{\"callback\":\"cb1\",\"search_type\":\"name\",\"search_text\":\"\"}}");
        Activity a = host.top();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.READ_CONTACTS));
        // The person denies it.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        String dialog = after("wait 100");
        assertTrue(dialog, dialog.contains("dialog: A permission this feature needs was denied. Allow it in Settings. | Reading contacts needs the contacts permission. Allow it in Settings. [Close] [Settings]"));
        String out = after("click Close");
        assertTrue(out, out.contains("{message:{\"total_count\":0,\"contact_count\":0,\"list\":[],\"result\":false}}"));
    }
}
