/*
 * Exercises the storage and device plugins: it sends bridge requests through the host and matches
 * the recorded JavaScript answers. Two crash-log tests also read files and activities directly.
 * Most requests go through call, which gives each one a fresh callback name and polls until that
 * name's answer appears, so a reply from a plugin thread is not missed. Host "result" steps answer
 * the permission and settings screens: "result ok" grants and a bare "result" denies. The SQLite
 * test needs its steps in the order shown, on one open database.
 */
package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import host.Host;
import host.RecordingWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** SQLite, contacts, location, crash logs and the log viewer, through the app as the host runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DataDeviceTest extends HostTest {
    /**
     * Source of unique callback names; JUnit builds a new instance for each test, so the names
     * restart at cb1 in every test.
     */
    private int calls;

    /** Sends a request and lets the app run until the page got its answer (at most 5 s). */
    private String call(String id, String param) {
        String cb = "cb" + (++calls);
        // An empty param adds nothing; otherwise a comma joins it after the callback field. For
        // example, call("CLOSE_DATABASE", "") sends
        // {"id":"CLOSE_DATABASE","param":{"callback":"cbN"}}.
        String out = after("{\"id\":\"" + id + "\",\"param\":{\"callback\":\"" + cb + "\"" + (param.isEmpty() ? "" : "," + param) + "}}");
        // Up to 25 more waits of 200 ms, 5 s in all. If the answer never comes, the output
        // gathered so far is returned and the caller's assertion fails with it as its message.
        for (int i = 0; i < 25 && !out.contains("{callback:'" + cb + "'}"); i++) out += after("wait 200");
        return out;
    }

    @Test
    public void sqliteOpensWritesSelectsRunsTransactionsAndCloses() {
        assertTrue(call("OPEN_DATABASE", "\"db_name\":\"test.db\"").contains("{message:{\"result\":true}}"));
        assertTrue(call("EXECUTE_SQL", "\"query\":\"CREATE TABLE t(id INTEGER, name TEXT)\"").contains("\"result\":true"));
        // The bind_array values fill the ? placeholders in order; affected_number reports how many
        // rows changed.
        assertTrue(call("EXECUTE_SQL", "\"query\":\"INSERT INTO t VALUES(?,?)\",\"bind_array\":[1,\"one\"]").contains("\"affected_number\":1"));
        // Each inner array binds one run of the statement, so two arrays give affected_number 2.
        assertTrue(call("EXECUTE_BATCH_SQL", "\"query\":\"INSERT INTO t VALUES(?,?)\",\"bind_array\":[[2,\"two\"],[3,\"three\"]]").contains("\"affected_number\":2"));
        // Marked successful and ended, then committed: both kept.
        assertTrue(call("BEGIN_TRANSACTION", "").contains("\"result\":true"));
        // The result is not checked here; row 4 showing up in the later select proves the insert
        // was kept.
        call("EXECUTE_SQL", "\"query\":\"INSERT INTO t VALUES(?,?)\",\"bind_array\":[4,\"four\"]");
        assertTrue(call("SET_TRANSACTION_SUCCESSFUL", "").contains("\"result\":true"));
        assertTrue(call("END_TRANSACTION", "").contains("\"result\":true"));
        assertTrue(call("BEGIN_TRANSACTION", "").contains("\"result\":true"));
        call("EXECUTE_SQL", "\"query\":\"INSERT INTO t VALUES(?,?)\",\"bind_array\":[5,\"five\"]");
        // A commit with no SET_TRANSACTION_SUCCESSFUL before it must also keep its insert, as row
        // 5 in the select shows.
        assertTrue(call("COMMIT_TRANSACTION", "").contains("\"result\":true"));
        // rolled back: gone
        assertTrue(call("BEGIN_TRANSACTION", "").contains("\"result\":true"));
        call("EXECUTE_SQL", "\"query\":\"INSERT INTO t VALUES(?,?)\",\"bind_array\":[6,\"six\"]");
        // Row 6 must be absent from the select below.
        assertTrue(call("ROLLBACK_TRANSACTION", "").contains("\"result\":true"));
        // Binding 0 to id > ? selects every row, and ORDER BY id keeps the expected string stable.
        String rows = call("EXECUTE_SELECT", "\"query\":\"SELECT id, name FROM t WHERE id > ? ORDER BY id\",\"bind_array\":[0]");
        // Every column value comes back as a string, the integer ids included.
        assertTrue(rows, rows.contains("\"rows\":[{\"id\":\"1\",\"name\":\"one\"},{\"id\":\"2\",\"name\":\"two\"},{\"id\":\"3\",\"name\":\"three\"},"
                + "{\"id\":\"4\",\"name\":\"four\"},{\"id\":\"5\",\"name\":\"five\"}]"));
        // Decimals and longs are kept, inserted as rows or bound in a batch.
        call("EXECUTE_SQL", "\"query\":\"CREATE TABLE p(id INTEGER, price REAL, ts INTEGER)\"");
        // INSERT takes a table name and rows as objects keyed by column. The ts value is beyond
        // int range, so this also checks it is not cut to an int.
        assertTrue(call("INSERT", "\"table\":\"p\",\"args\":[{\"id\":1,\"price\":2.5,\"ts\":1700000000000}]").contains("\"result\":true"));
        call("EXECUTE_BATCH_SQL", "\"query\":\"INSERT INTO p VALUES(?,?,?)\",\"bind_array\":[[2,9.5,1700000000001]]");
        String p = call("EXECUTE_SELECT", "\"query\":\"SELECT id, price, ts FROM p ORDER BY id\"");
        // Both the row insert and the batch bind must keep 2.5 and 9.5 and the long values
        // exactly.
        assertTrue(p, p.contains("\"rows\":[{\"id\":\"1\",\"price\":\"2.5\",\"ts\":\"1700000000000\"},{\"id\":\"2\",\"price\":\"9.5\",\"ts\":\"1700000000001\"}]"));
        assertTrue(call("CLOSE_DATABASE", "").contains("{message:{\"result\":true}}"));
        String closed = call("EXECUTE_SELECT", "\"query\":\"SELECT * FROM t\"");
        // After the close, queries fail with this message; the database is not reopened on its
        // own.
        assertTrue(closed, closed.contains("\"result\":false") && closed.contains("Database open required."));
    }

    @Test
    public void contactsAreSearchedByTypeOnTheDevicesContacts() {
        // The person allows contacts on the prompt of a first search.
        after("{\"id\":\"GET_CONTACT\",\"param\":{\"callback\":\"cb0\",\"search_type\":\"name\",\"search_text\":\"\"}}");
        // Granted before any contact exists, so the later searches see only the two contacts added
        // below.
        after("result ok");
        // Adds a device contact, given as name, mobile number, email and company.
        host.step("contact Hanako 090-1111-2222 hanako@example.com Acme");
        host.step("contact Taro 03-3333-4444 taro@example.com Bksoft");
        String byName = call("GET_CONTACT", "\"search_type\":\"name\",\"search_text\":\"hana\"");
        // Fields that were never set come back as empty strings; contact_uid 1 belongs to the
        // first contact added.
        assertTrue(byName, byName.contains("\"total_count\":1,\"contact_count\":1,\"list\":[{\"fax_number\":\"\",\"department\":\"\","
                + "\"concurrent\":\"\",\"company_telphone\":\"\",\"title\":\"\",\"full_name\":\"Hanako\",\"email\":\"hanako@example.com\","
                + "\"mobile_number\":\"090-1111-2222\",\"company_name\":\"Acme\",\"contact_uid\":\"1\",\"contact_box_id\":\"\"}],\"result\":true"));
        // A phone search matches on part of the number, dashes included.
        String byPhone = call("GET_CONTACT", "\"search_type\":\"phone\",\"search_text\":\"03-3333\"");
        assertTrue(byPhone, byPhone.contains("\"total_count\":1") && byPhone.contains("\"full_name\":\"Taro\""));
        String byMail = call("GET_CONTACT", "\"search_type\":\"email\",\"search_text\":\"taro@\"");
        assertTrue(byMail, byMail.contains("\"total_count\":1") && byMail.contains("\"full_name\":\"Taro\""));
        // The lower-case "acme" finds the company "Acme".
        String byCompany = call("GET_CONTACT", "\"search_type\":\"company\",\"search_text\":\"acme\"");
        assertTrue(byCompany, byCompany.contains("\"total_count\":1") && byCompany.contains("\"full_name\":\"Hanako\""));
    }

    @Test
    public void contactsWithoutThePermissionGetTheDeniedDialogAndAnEmptyList() {
        String asked = after("{\"id\":\"GET_CONTACT\",\"param\":{\"callback\":\"cb1\",\"search_type\":\"name\",\"search_text\":\"\"}}");
        // The permission request shows up as an activity with the REQUEST_PERMISSIONS action,
        // listing READ_CONTACTS.
        assertTrue(asked, asked.contains("activity: android.content.pm.action.REQUEST_PERMISSIONS {") && asked.contains("[" + Manifest.permission.READ_CONTACTS + "]"));
        // The person denies it.
        String dialog = after("result");
        // A denial shows the settings dialog and does not answer at once.
        assertTrue(dialog, dialog.contains("dialog: A permission this feature needs was denied. Allow it in Settings. | Reading contacts needs the contacts permission. Allow it in Settings. [Close] [Settings]"));
        String out = after("click Close");
        // Closing the dialog answers the waiting callback with zero counts, an empty list and
        // result false.
        assertTrue(out, out.contains("{message:{\"total_count\":0,\"contact_count\":0,\"list\":[],\"result\":false}}"));
    }

    @Test
    public void gmsLocationChecksOpensSettingsAndTakesOneFix() {
        // Sets the device location first, so every later fix has these known coordinates.
        host.step("location 35.6812 139.7671");
        String check = call("GMS_LOCATION", "\"type\":\"check\"");
        assertTrue(check, check.contains("{message:{\"result\":true,\"gps_enabled\":true}}"));
        // This uses after, not call, because the answer comes only when the settings screen
        // returns.
        String setting = after("{\"id\":\"GMS_LOCATION\",\"param\":{\"callback\":\"cbs\",\"type\":\"setting\"}}");
        assertTrue(setting, setting.contains("activity: android.settings.LOCATION_SOURCE_SETTINGS"));
        // The person comes back from the settings screen.
        String back = after("result cancel");
        // Coming back by cancel still answers, reporting the current GPS state.
        assertTrue(back, back.contains("{callback:'cbs'}, {message:{\"result\":true,\"gps_enabled\":true}}"));
        // Without the permission: asked for, denied, the code's error answer.
        after("{\"id\":\"GMS_LOCATION\",\"param\":{\"callback\":\"cbd\"}}");
        String denied = after("result");
        assertTrue(denied, denied.contains("{callback:'cbd'}, {message:{\"result\":false,\"error_code\":\"ERR0001\",\"error_message\":\"Gps permission denied, cannot proceed.\"}}"));
        // Asked again, the person allows it.
        after("{\"id\":\"GMS_LOCATION\",\"param\":{\"callback\":\"cbf\"}}");
        // Asked again, the grant lets the plugin answer with a fix at the coordinates set above.
        String fix = after("result ok");
        assertTrue(fix, fix.contains("{message:{\"result\":true,\"provider\":\"gps\",\"latitude\":35.6812,\"longitude\":139.7671,"
                + "\"address\":\"Lat 35.6812, Lng 139.7671\",\"gps_enabled\":true}}"));
    }

    /**
     * Builds one BK_LOCATION request. A non-empty more must start with a comma, as in
     * ",\"min_time\":1".
     */
    private String bk(String cb, String type, String more) {
        return after("{\"id\":\"BK_LOCATION\",\"param\":{\"callback\":\"" + cb + "\",\"type\":\"" + type + "\"" + more + "}}");
    }

    @Test
    public void bkLocationStartsAnswersTimesOutAndStopsOnTheFrameworkLocationManager() {
        host.step("location 35.6812 139.7671");
        assertTrue(bk("c1", "check", "").contains("{callback:'c1'}, {message:{\"result\":true,\"gps_enabled\":true}}"));
        bk("c2", "location", "");
        // Granting lets the request run, but location updates were never started, so the answer is
        // ERR0004.
        String notStarted = after("result ok");
        assertTrue(notStarted, notStarted.contains("{callback:'c2'}, {message:{\"result\":false,\"error_code\":\"ERR0004\",\"err_message\":\"start please\"}}"));
        assertTrue(bk("c3", "start", ",\"min_time\":1").contains("{callback:'c3'}, {message:{\"result\":true,\"error_message\":\"\"}}"));
        // No fix within wait_time: the timeout answer.
        assertTrue(bk("c4", "location", ",\"wait_time\":2").isEmpty());
        int from = Host.lines.size();
        // Moving the main looper on by 2 s ends the wait_time of 2; settle then lets the timeout
        // answer reach the page.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        host.settle(500);
        String timedOut = since(from);
        assertTrue(timedOut, timedOut.contains("{callback:'c4'}, {message:{\"result\":false,\"error_code\":\"ERR0003\",\"err_message\":\"get info failed\"}}"));
        // A waiting request gets the next fix.
        bk("c5", "location", ",\"wait_time\":30");
        from = Host.lines.size();
        // A new location update answers the waiting request at once.
        host.step("location 35.6586 139.7454");
        String fix = since(from);
        assertTrue(fix, fix.contains("{callback:'c5'}, {message:{\"result\":true,\"provider\":\"gps\",\"latitude\":35.6586,\"longitude\":139.7454,\"address\":\"Lat 35.6586, Lng 139.7454\"}}"));
        // Once a fix exists, a request with no wait_time answers from it straight away.
        assertTrue(bk("c6", "location", "").contains("{callback:'c6'}, {message:{\"result\":true,\"provider\":\"gps\",\"latitude\":35.6586"));
        assertTrue(bk("c7", "stop", "").contains("{callback:'c7'}, {message:{\"result\":true,\"error_message\":\"\"}}"));
        // After stop, location requests get ERR0004, as they did before start.
        assertTrue(bk("c8", "location", "").contains("{callback:'c8'}, {message:{\"result\":false,\"error_code\":\"ERR0004\""));
        assertTrue(bk("c9", "setting", "").contains("activity: android.settings.LOCATION_SOURCE_SETTINGS"));
        // Returning from settings answers c9 with the GPS state, just as GMS_LOCATION does.
        String back = after("result cancel");
        assertTrue(back, back.contains("{callback:'c9'}, {message:{\"result\":true,\"gps_enabled\":true}}"));
    }

    @Test
    public void anUncaughtExceptionIsWrittenToTheCrashLogFolder() throws Exception {
        // Crash reports are written while file logging is on (the start leaves it off).
        log.AppLog.INSTANCE.setWriteFile(true);
        // The exception goes uncaught on its own thread, so the app's default handler writes the
        // report.
        Thread t = new Thread(() -> { throw new IllegalStateException("crash for the log"); }, "crasher");
        t.start();
        // The handler runs on the dying thread before it ends, so after join the file is complete.
        t.join();
        java.io.File dir = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "crash_logs");
        // One file per day: errorlog_ followed by the current date as yyyyMMdd.
        java.io.File file = new java.io.File(dir, "errorlog_" + new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()) + ".txt");
        String report = new String(java.nio.file.Files.readAllBytes(file.toPath()));
        assertTrue(report, report.contains("##################Crash Report Start################\n##1. Crash Occurred Time##"));
        assertTrue(report, report.contains("##2. Package Name##\njp.co.burgerkingjapan\n"));
        assertTrue(report, report.contains("java.lang.IllegalStateException: crash for the log"));
    }

    /**
     * Renders each adapter row as name|data followed by ";"; a folder row, for example, gives
     * "older|Folder;".
     */
    private static String rows(android.app.ListActivity list) {
        StringBuilder b = new StringBuilder();
        android.widget.ListAdapter a = list.getListAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Passing a null convertView makes the adapter build a fresh row for every position.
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
        // This content is 32 bytes, and the older file's content is 11; the list shows these sizes
        // below.
        java.nio.file.Files.write(new java.io.File(root, "errorlog_20260101.txt").toPath(), "##1. Crash Occurred Time##\nboom\n".getBytes());
        String opened = after("{\"id\":\"CRASH_LOG_VIEWER\",\"param\":{\"callback\":\"cl\"}}");
        // The viewer gets the folder path with a trailing slash.
        assertTrue(opened, opened.contains("activity: com.galvetia.bizmob.core.view.crash.CrashLogListViewerActivity {logFilePath=" + root + "/}"));
        // Brings up the activity that the request started.
        host.step("open");
        android.app.ListActivity list = (android.app.ListActivity) host.top();
        assertTrue(list.getTitle().toString(), list.getTitle().toString().equals("Crash Log Viewer"));
        // Folders come before files; the data column shows "Folder" for a folder and the size in
        // bytes for a file.
        assertTrue(rows(list), rows(list).equals("older|Folder;errorlog_20260101.txt|32;"));
        // Into the folder (a subfolder has a parent row and its own title), then back.
        host.step("click older");
        // A subfolder listing starts with a ".." row leading back to its parent.
        assertTrue(rows(list), rows(list).equals("..|Parent Directory;errorlog_20250101.txt|11;"));
        assertTrue(list.getTitle().toString(), list.getTitle().toString().equals("Current Dir : older"));
        // Back returns to the root listing within the same activity, so the same list object is
        // checked again.
        host.step("back");
        assertTrue(rows(list), rows(list).startsWith("older|Folder;"));
        String tapped = after("click errorlog_20260101.txt");
        assertTrue(tapped, tapped.contains("activity: com.galvetia.bizmob.core.view.crash.CrashLogViewerActivity {logFileName=errorlog_20260101.txt, logFilePath=" + root + "/errorlog_20260101.txt}"));
        String shown = after("open");
        // Opening the file shows a toast with its full path.
        assertTrue(shown, shown.contains("toast: File Opened : " + root + "/errorlog_20260101.txt"));
        Activity viewer = host.top();
        android.widget.TextView log = viewer.findViewById(viewer.getResources().getIdentifier("txt_log", "id", viewer.getPackageName()));
        android.widget.TextView title = viewer.findViewById(viewer.getResources().getIdentifier("txt_title", "id", viewer.getPackageName()));
        assertTrue(log.getText().toString(), log.getText().toString().equals("##1. Crash Occurred Time##\nboom\n") && title.getText().toString().equals("errorlog_20260101.txt"));
        String mail = after("click btn_mailto");
        assertTrue(mail, mail.contains("activity: android.intent.action.CHOOSER"));
        // Mailing opens a chooser around a SEND intent of type text/plain, with a fixed recipient.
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
        // Each buffered line carries the level letter and the tag before the message.
        assertTrue(log.getText().toString(), log.getText().toString().contains(" E/DataDeviceTest: a line for the viewer"));
        viewer.findViewById(viewer.getResources().getIdentifier("bt_close", "id", viewer.getPackageName())).performClick();
        // The close button finishes the activity.
        assertTrue(viewer.isFinishing());
    }
}
