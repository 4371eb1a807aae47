/*
 * Drives the app's network features end to end under Robolectric: each test feeds JSON requests to
 * the host from HostTest and lets the app run until the page receives its answer. The requests
 * cover transactions, key sharing, login, upload, plain HTTP, download, update, device
 * registration and the settings screen, all sent to a local AppServer. start() launches that
 * server on a temporary folder and saves its address as both the server and the update endpoint,
 * so every request the app makes reaches it. Assertions read two sides: the text the host records
 * in Host.lines, and the server's own state (notes, log, tokens, devices, files under root).
 * Requests are sent through the call helpers, which read only the lines added after the request.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import com.galvetia.bizmob.core.application.BMCInit;
import config.AppConfig;
import host.Host;
import host.RecordingWebView;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.server.AppServer;

/** The app's server: each request through the app as the host runs it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ServerTest extends HostTest {
    private AppServer server;

    @Before
    @Override
    public void start() throws Exception {
        // Runs before super.start(), so the host starts with this download path already set.
        com.galvetia.bizmob.core.download.AbstractDownloadService.setDownloadPath("");
        super.start();
        // Port 0 is passed and the real port is read back with server.port() everywhere below, so
        // the tests never rely on a fixed port.
        server = AppServer.start(0, Files.createTempDirectory("standin-server"), "/");
        // The server setting, saved as the settings screen saves it.
        AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        // The app keeps the host, port and context separately, so all three are set for the
        // transaction server.
        config.setServerIp("127.0.0.1");
        config.setServerPort(String.valueOf(server.port()));
        config.setServerContext("/");
        // The update endpoint is a separate setting; pointing it at the same server lets the
        // S3_UPDATE test reach it.
        config.setUpdateIp("127.0.0.1");
        config.setUpdatePort(String.valueOf(server.port()));
        config.setUpdateContext("/");
        // saveConfig followed by commit stores the values, so code that reads the saved settings
        // sees this server.
        config.saveConfig(config);
        config.commit();
    }

    @After
    public void stop() {
        // Some tests stop the server themselves to simulate an unreachable host; this still runs
        // after each one.
        server.stop();
    }

    /** Sends a request and lets the app run until the page gets the callback's answer. */
    private String call(String request, String callback) {
        return call(request, callback, 1);
    }

    /** Sends a request and lets the app run until the page gets the callback's answer count times. */
    private String call(String request, String callback, int count) {
        // Host.lines is a shared static list that grows over the whole test, so the start index
        // keeps earlier answers, even for the same callback name, from being counted.
        int from = Host.lines.size();
        host.step(request);
        // Every answer to the page begins with this prefix, so counting it counts the answers for
        // one callback.
        String needle = "responser({callback:'" + callback + "'}";
        // The wait has a 15-second limit and does not fail by itself; on timeout, the text
        // collected so far is returned and the caller's assertion reports it.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            List<String> since = Host.lines.subList(from, Host.lines.size());
            // With limit -1, split keeps trailing empty parts, so the number of parts is the
            // number of matches plus one. For example, count 2 with two answers gives 3 parts, and
            // 3 > 2 ends the wait.
            if (String.join("\n", since).split(java.util.regex.Pattern.quote(needle), -1).length > count) break;
            host.settle(300);
        }
        // One more settle after the match lets lines written right after the callback, such as
        // toasts or dialogs, appear in the result.
        host.settle(300);
        return since(from);
    }

    /** Lets the app run until a line since from holds needle (at most 15 s); all lines since from. */
    private String tr(String trcode, String body, String callback, String more) {
        // Builds a REQUEST_TR request with the trcode in both the param and the message header.
        // The more text is placed inside param right after message, so it must be empty or start
        // with a comma, as the file_list at the NOTE_PUT call below does.
        return call("{\"id\":\"REQUEST_TR\",\"param\":{\"trcode\":\"" + trcode + "\",\"read_timeout\":10,\"progress\":false,"
                + "\"callback\":\"" + callback + "\",\"message\":{\"header\":{\"trcode\":\"" + trcode + "\"},\"body\":" + body + "}"
                + more + "}}", callback);
    }

    /**
     * The app keeps its tokens under the "token" preferences; the tests read cryAuthToken,
     * cryRefreshToken and accessToken from here.
     */
    private static SharedPreferences tokens() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("token", Context.MODE_PRIVATE);
    }

    @Test
    public void transactionReachesTheServerWithItsFilesAndThePageGetsTheAnswer() throws Exception {
        String out = tr("NOTE_PUT", "{\"key\":\"k1\",\"text\":\"hello\"}", "cb1", "");
        // The answer is passed to the page as message with a header whose result is true, and the
        // server's body follows.
        assertTrue(out, out.contains("responser({callback:'cb1'}, {message:{\"header\":{\"result\":true"));
        assertTrue(out, out.contains("\"key\":\"k1\",\"count\":1"));
        assertEquals("hello", server.notes.get("k1"));
        // The transaction is sent as a POST to the trcode with a .json suffix under the configured
        // context "/".
        assertTrue(server.log.toString(), server.log.contains("POST /NOTE_PUT.json"));

        // The file is written under the storage base path because a source_path_type of "download"
        // is resolved relative to it.
        Path photo = java.nio.file.Paths.get(storage.StoragePaths.getBasePath(), "photo.txt");
        Files.createDirectories(photo.getParent());
        Files.write(photo, "pixels".getBytes(StandardCharsets.UTF_8));
        out = tr("NOTE_PUT", "{\"key\":\"k2\",\"text\":\"with a file\"}", "cb2",
                ",\"file_list\":[{\"file_name\":\"photo.txt\",\"source_path\":\"photo.txt\",\"source_path_type\":\"download\"}]");
        // The size of 6 is the byte count of "pixels", as reported by the server after receiving
        // the file.
        assertTrue(out, out.contains("\"files\":[{\"name\":\"photo.txt\",\"size\":6}]"));
        // The server files each upload under received/ followed by the message key, here k2.
        assertEquals("pixels", new String(Files.readAllBytes(server.root.resolve("received/k2/photo.txt")), StandardCharsets.UTF_8));

        out = tr("NO_SUCH_TR", "{}", "cb3", "");
        // The server's error for an unknown trcode reaches the page in the header with result
        // false.
        assertTrue(out, out.contains("\"result\":false,\"error_code\":\"SVER0001\""));
    }

    @Test
    public void httpErrorGivesHeAndServerDownGivesNe() {
        AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        // With the context set to a path the server does not serve, the request gets an HTTP 404,
        // which the app reports as HE followed by the status.
        config.setServerContext("/elsewhere/");
        config.saveConfig(config);
        config.commit();
        String out = tr("NOTE_GET", "{\"key\":\"k1\"}", "cb1", "");
        assertTrue(out, out.contains("\"error_code\":\"HE0404\""));

        // With the server stopped, the connection itself fails, which the app reports as NE0001
        // and not as an HE code.
        server.stop();
        out = tr("NOTE_GET", "{\"key\":\"k1\"}", "cb2", "");
        assertTrue(out, out.contains("responser({callback:'cb2'}, {message:{\"header\":{\"result\":false,\"error_code\":\"NE0001\""));
    }

    @Test
    public void keyShareStoresTheKeyAndTokensThenRefreshes() {
        // BM4001 is the first key share; its answer to the page has an empty body, and the tokens
        // are stored in preferences.
        String out = call("{\"id\":\"CRYPTO_KEY_SHARE\",\"param\":{\"trcode\":\"BM4001\",\"callback\":\"ks1\"}}", "ks1");
        assertTrue(out, out.contains("responser({callback:'ks1'}, {message:{\"header\":{\"result\":true},\"body\":{}}"));
        String auth = tokens().getString("cryAuthToken", "");
        assertTrue(auth, server.isCurrentCryptoToken(auth));
        // The symmetric key, RSA-encrypted by the server for the device key, opens with the device's private key.
        assertEquals(44, BMCInit.Companion.decryptRsaToken().length());

        // BM4002 refreshes: the new auth token must differ, be current on the server, and replace
        // the old one.
        call("{\"id\":\"CRYPTO_KEY_SHARE\",\"param\":{\"trcode\":\"BM4002\",\"callback\":\"ks2\"}}", "ks2");
        String refreshed = tokens().getString("cryAuthToken", "");
        assertNotEquals(auth, refreshed);
        assertTrue(server.isCurrentCryptoToken(refreshed));
        assertFalse(server.isCurrentCryptoToken(auth));
    }

    @Test
    public void unknownRefreshTokenRunsTheKeyShareAgain() {
        // Seeds a refresh token that the server does not know, so the refresh is rejected.
        tokens().edit().putString("cryAuthToken", "old").putString("cryRefreshToken", "unknown").commit();
        // No callback is sent here, so the loop below waits on the stored token, not on a page
        // answer.
        host.step("{\"id\":\"CRYPTO_KEY_SHARE\",\"param\":{\"trcode\":\"BM4002\"}}");
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && !server.isCurrentCryptoToken(tokens().getString("cryAuthToken", ""))) host.settle(300);
        // The exact log shows that the failed refresh is followed by a full key share and nothing
        // else.
        assertEquals("[POST /BM4002.json, POST /BM4001.json]", server.log.toString());
        assertTrue(server.isCurrentCryptoToken(tokens().getString("cryAuthToken", "")));
    }

    @Test
    public void encryptedTransactionUsesTheSharedKeyAndAnExpiredTokenIsRefreshed() {
        // Tokens that live 3 minutes: within the app's 5-minute margin, so the app takes them as expired.
        server.accessMinutes = 3;
        call("{\"id\":\"CRYPTO_KEY_SHARE\",\"param\":{\"trcode\":\"BM4001\",\"callback\":\"ks1\"}}", "ks1");
        String before = tokens().getString("cryAuthToken", "");
        AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        // resetPlugins is needed after changing the flag so the app starts sending requests
        // encrypted.
        config.putBoolean("USE_ENCRYPTED_COMM", true);
        config.resetPlugins(RuntimeEnvironment.getApplication());
        String out;
        try {
            out = tr("NOTE_PUT", "{\"key\":\"secret\",\"text\":\"shh\"}", "cb1", "");
            // The token refresh can finish after the page has its answer, so the test waits up to
            // 10 seconds for the stored auth token to change.
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end && before.equals(tokens().getString("cryAuthToken", ""))) host.settle(300);
        } finally {
            // Runs in finally, so encryption is switched back off even if the transaction or the
            // wait throws.
            config.putBoolean("USE_ENCRYPTED_COMM", false);
            config.resetPlugins(RuntimeEnvironment.getApplication());
        }
        assertTrue(out, out.contains("responser({callback:'cb1'}, {message:{\"header\":{\"result\":true"));
        assertTrue(out, out.contains("\"key\":\"secret\",\"count\":1"));
        assertEquals("shh", server.notes.get("secret"));
        // The server log must show that NOTE_PUT arrived encrypted and that a BM4002 refresh took
        // place.
        assertTrue(server.log.toString(), server.log.contains("encrypted NOTE_PUT") && server.log.contains("POST /BM4002.json"));
        assertTrue(server.isCurrentCryptoToken(tokens().getString("cryAuthToken", "")));
        assertNotEquals(before, tokens().getString("cryAuthToken", ""));
    }

    private String login(String user, String password, String callback) {
        // Besides auth_info, the login carries a legacy USER_INFO message; the body of the page's
        // answer comes from that legacy call.
        return call("{\"id\":\"REQUEST_LOGIN\",\"param\":{\"callback\":\"" + callback + "\",\"read_timeout\":10,\"progress\":false,"
                + "\"auth_info\":{\"user_id\":\"" + user + "\",\"password\":\"" + password + "\"},\"legacy_trcode\":\"USER_INFO\","
                + "\"legacy_message\":{\"header\":{\"trcode\":\"USER_INFO\"},\"body\":{}}}}", callback);
    }

    @Test
    public void loginGetsTokensAndTheLegacyAnswerAndAWrongPasswordTheServersError() {
        String out = login("user01", "pass01", "lg1");
        assertTrue(out, out.contains("responser({callback:'lg1'}, {message:{\"header\":{\"result\":true"));
        assertTrue(out, out.contains("\"body\":{\"user_id\":\"user01\",\"name\":\"User One\"}"));
        // The access token stored by the login must be one the server issued.
        assertTrue(server.knowsAccessToken(tokens().getString("accessToken", "")));

        out = login("user01", "wrong", "lg2");
        // A wrong password returns the server's own LOGIN0001 code in the header.
        assertTrue(out, out.contains("responser({callback:'lg2'}, {message:{\"header\":{\"result\":false,\"error_code\":\"LOGIN0001\""));
        // No auth_info: the page hears result false.
        out = call("{\"id\":\"REQUEST_LOGIN\",\"param\":{\"callback\":\"lg3\",\"read_timeout\":10,\"progress\":false}}", "lg3");
        // Without auth_info, result false sits directly in message, with no header, unlike the
        // server's error answers.
        assertTrue(out, out.contains("responser({callback:'lg3'}, {message:{\"result\":false,\"message\":"));
    }

    @Test
    public void loginAnswersForAccessLimitRemoteWipeAndTesterDoWhatTheCodeDoes() throws Exception {
        // Each of these three users gets a different answer from the server; the page shows
        // dialogs and toasts, which the host records as lines.
        String out = login("limit01", "pass04", "lg1");
        assertTrue(out, out.contains("dialog: ERROR | Access is not allowed. [OK]"));

        // A file is placed under the content root so the wipe can be seen removing it.
        Path contents = java.nio.file.Paths.get(content.ContentPaths.ROOT_PATH + content.ContentPaths.CONTENT_ROOT, "index.html");
        Files.createDirectories(contents.getParent());
        Files.write(contents, "<html/>".getBytes(StandardCharsets.UTF_8));
        out = login("wipe01", "pass03", "lg2");
        assertTrue(out, out.contains("dialog: ERROR | This device's data has been wiped. [OK]"));
        assertFalse(Files.exists(contents));

        AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        // A nonzero major version is set first, so the change to "0" shows that the tester answer
        // reset it.
        config.setContentsMajorVersion("3");
        out = login("tester01", "pass02", "lg3");
        assertTrue(out, out.contains("toast: The tester setting changed. Please start the app again."));
        assertTrue(config.getAppTester());
        assertEquals("0", config.getContentsMajorVersion());
        // The app closes after the tester change, so the top activity is either gone or finishing.
        assertTrue(host.top() == null || host.top().isFinishing());
    }

    /**
     * Writes a file under the storage base path, where source_path_type "download" looks for it.
     */
    private Path downloaded(String name, String text) throws Exception {
        Path file = java.nio.file.Paths.get(storage.StoragePaths.getBasePath(), name);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void uploadedFilesArriveAtTheServersUploadFolder() throws Exception {
        downloaded("a.txt", "first");
        downloaded("b.txt", "second!");
        String out = call("{\"id\":\"UPLOAD_FILE\",\"param\":{\"callback\":\"up1\",\"list\":["
                + "{\"file_name\":\"a.txt\",\"source_path\":\"a.txt\",\"source_path_type\":\"download\"},"
                + "{\"file_name\":\"b.txt\",\"source_path\":\"b.txt\",\"source_path_type\":\"download\"}]}}", "up1");
        // The sizes are the byte lengths of "first" (5) and "second!" (7), and count is the number
        // of files sent.
        assertTrue(out, out.contains("responser({callback:'up1'}, {message:{\"files\":[{\"name\":\"a.txt\",\"size\":5},{\"name\":\"b.txt\",\"size\":7}],\"count\":2"));
        assertEquals("second!", new String(Files.readAllBytes(server.root.resolve("upload/b.txt")), StandardCharsets.UTF_8));
    }

    private String http(String method, String url, String more, String callback) {
        // As in tr, more is appended inside param and must be empty or start with a comma.
        return call("{\"id\":\"REQUEST_HTTP\",\"param\":{\"url\":\"" + url + "\",\"method\":\"" + method + "\",\"callback\":\""
                + callback + "\"" + more + "}}", callback);
    }

    @Test
    public void httpRequestGetsStatusAndBodyAndAnUnreachableUrlTheErrorAnswer() {
        String notes = "http://127.0.0.1:" + server.port() + "/http/notes";
        String out = http("post", notes, ",\"header\":{\"X-Request-Id\":\"r1\"},\"data\":{\"key\":\"n1\",\"text\":\"hi\"}", "h1");
        // The server echoes the X-Request-Id header as request_id, and the HTTP status 201 is
        // passed to the page as response_code.
        assertTrue(out, out.contains("responser({callback:'h1'}, {message:{\"response_data\":{\"request_id\":\"r1\",\"key\":\"n1\",\"count\":1},\"response_code\":201,\"result\":true}"));
        out = http("get", notes + "?key=n1", "", "h2");
        assertTrue(out, out.contains("{\"response_data\":{\"key\":\"n1\",\"text\":\"hi\"},\"response_code\":200,\"result\":true}"));
        out = http("get", notes + "?key=none", "", "h3");
        // A 404 from the server becomes HERR001 with the status, not result true.
        assertTrue(out, out.contains("\"code\":\"HERR001\",\"message\":\"HTTP Response Error\",\"response_code\":404"));

        server.stop();
        out = http("get", notes + "?key=n1", "", "h4");
        // With the server down, the error message carries the Java connection exception.
        assertTrue(out, out.contains("responser({callback:'h4'}, {message:{\"result\":false,\"error\":{\"code\":\"HERR001\",\"message\":\"java.net.ConnectException"));
    }

    @Test
    public void downloadListGoesIntoTheTargetPathsEachOrAllAtOnceAndAMissingFileGetsHe() throws Exception {
        Files.createDirectories(server.root.resolve("files"));
        Files.write(server.root.resolve("files/a.txt"), "alpha".getBytes(StandardCharsets.UTF_8));
        Files.write(server.root.resolve("files/b.txt"), "bravo!".getBytes(StandardCharsets.UTF_8));
        // The second entry uses an absolute URL, and the first a path relative to the update
        // server, so both forms are covered.
        String external = "http://127.0.0.1:" + server.port() + "/files/b.txt";
        String out = call("{\"id\":\"S3_DOWNLOAD\",\"param\":{\"callback\":\"d1\",\"type\":\"each_list\",\"uri_list\":["
                + "{\"uri\":\"files/a.txt?v=1\",\"file_id\":1,\"overwrite\":true,\"target_path\":\"dl/a.txt\",\"target_path_type\":\"download\"},"
                + "{\"uri\":\"" + external + "\",\"file_id\":2,\"overwrite\":true,\"target_path\":\"dl/b.txt\",\"target_path_type\":\"download\"}]}}", "d1", 2);
        String base = storage.StoragePaths.getBasePath();
        // The JSON answer escapes each slash as "\/", so the base path is escaped the same way
        // before matching. current_count is 1 of total_count 2.
        assertTrue(out, out.contains("responser({callback:'d1'}, {message:{\"result\":true,\"file_path\":\"" + base.replace("/", "\\/") + "dl\\/a.txt\",\"file_id\":1,\"total_count\":2,\"current_count\":1}"));
        assertTrue(out, out.contains("\"file_id\":2,\"total_count\":2,\"current_count\":2}"));
        assertEquals("alpha", new String(Files.readAllBytes(java.nio.file.Paths.get(base, "dl/a.txt")), StandardCharsets.UTF_8));
        assertEquals("bravo!", new String(Files.readAllBytes(java.nio.file.Paths.get(base, "dl/b.txt")), StandardCharsets.UTF_8));

        // full_list answers once, with a list holding one entry per file.
        out = call("{\"id\":\"S3_DOWNLOAD\",\"param\":{\"callback\":\"d2\",\"type\":\"full_list\",\"uri_list\":["
                + "{\"uri\":\"files/b.txt?v=2\",\"file_id\":3,\"overwrite\":true,\"target_path\":\"dl/c.txt\",\"target_path_type\":\"download\"},"
                + "{\"uri\":\"files/none.txt?v=2\",\"file_id\":4,\"overwrite\":true,\"target_path\":\"dl/none.txt\",\"target_path_type\":\"download\"}]}}", "d2");
        assertTrue(out, out.contains("responser({callback:'d2'}, {message:{\"list\":[{\"result\":true,"));
        // The missing file gets its own failed entry with HE0404, while the other entry still
        // succeeds.
        assertTrue(out, out.contains("{\"result\":false,\"error_code\":\"HE0404\""));
        // A failed download leaves no file at its target path.
        assertFalse(Files.exists(java.nio.file.Paths.get(base, "dl/none.txt")));
    }

    @Test
    public void updateDownloadsTheNewerContentsIntoTheContentRootAndSavesTheVersion() throws Exception {
        // As started with --contents 2: the files under its root's contents/.
        Files.createDirectories(server.root.resolve("contents"));
        Files.write(server.root.resolve("contents/index.html"), "<html>v2</html>".getBytes(StandardCharsets.UTF_8));
        // Makes the server offer major version 2, which is newer than the app's, so the update
        // downloads it.
        server.offerContents("2");
        String out = call("{\"id\":\"S3_UPDATE\",\"param\":{\"callback\":\"u1\"}}", "u1");
        assertTrue(out, out.contains("responser({callback:'u1'}, {message:{\"header\":{\"result\":true"));
        assertTrue(out, out.contains("\"download_type\":\"major\""));
        assertEquals("<html>v2</html>", new String(Files.readAllBytes(java.nio.file.Paths.get(
                content.ContentPaths.ROOT_PATH, "contents/index.html")), StandardCharsets.UTF_8));
        AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("2", config.getContentsMajorVersion());
        // Sets "0" in memory only; resetPlugins reloads the saved settings, which must still hold
        // "2".
        config.setContentsMajorVersion("0");
        config.resetPlugins(RuntimeEnvironment.getApplication());
        assertEquals("2", config.getContentsMajorVersion()); // the saved value
        // The first fragment is the splash screen; its progress shows the one file as done.
        com.galvetia.bizmob.view.SplashFragment splash = (com.galvetia.bizmob.view.SplashFragment) BMCInit.fragmentList.get(0);
        assertEquals(100, splash.getProgressBar().getProgress());
        assertEquals(" (1/1)", splash.getTvPerCount().getText().toString());

        // Now up to date: the check answers with nothing to download.
        out = call("{\"id\":\"S3_UPDATE\",\"param\":{\"callback\":\"u2\"}}", "u2");
        // After the update, the version is current, so the check reports nothing to download.
        assertTrue(out, out.contains("\"content_result\":false"));
    }

    @Test
    public void deviceRegistrationSendsTheAuthNumberAndAWrongOneShowsTheServersError() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.galvetia.bizmob.core.view.deviceregist.DeviceRegistActivity.class);
        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        RuntimeEnvironment.getApplication().startActivity(intent);
        host.settle(500);
        host.step("open");
        // 999999 is a number the server rejects; the dialog shows the server's message and no
        // device is registered.
        host.step("type et_auth_number 999999");
        int from = Host.lines.size();
        host.step("click bt_confirm");
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && !since(from).contains("dialog: ")) host.settle(300);
        String out = since(from);
        assertTrue(out, out.contains("dialog:  | The auth number is not valid. [OK]"));
        assertTrue(server.devices.isEmpty());

        // The number is typed with spaces around it, and getAuthNo must return it as 123456
        // without them.
        host.step("type et_auth_number  123456 ");
        host.step("click bt_confirm");
        end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && !host.top().getClass().getSimpleName().equals("SlideFragmentActivity")) host.settle(300);
        assertEquals(1, server.devices.size());
        assertEquals("123456", com.galvetia.bizmob.core.util.DeviceUtil.getAuthNo());
        from = Host.lines.size();
        host.step("result");
        // -1 is Android's RESULT_OK, returned with result=true.
        assertTrue(since(from).contains("result: -1 {result=true}"));
    }

    @Test
    public void settingsScreenShowsTheAppsSettingsAndTheSavedServerIsTheOneTheNextTransactionUses() {
        AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        // A wrong port is saved first: the screen must show it, and the final transaction succeeds
        // only if the screen saves the correct one.
        config.setServerPort("1");
        config.saveConfig(config);
        config.commit();
        int from = Host.lines.size();
        host.step("{\"id\":\"SETTING_VIEW\",\"isDev\":true,\"param\":{\"callback\":\"s1\"}}");
        // until, from HostTest, waits for the activity line with the isDev extra passed from the
        // request.
        until(from, "activity: com.galvetia.bizmob.core.view.networksetting.NetworkSettingActivity {isDev=true}");
        host.step("open");
        android.app.Activity screen = host.top();
        assertEquals("NetworkSettingActivity", screen.getClass().getSimpleName());
        // The field is looked up by its resource name, since the test has no generated id for it.
        assertEquals("1", ((android.widget.TextView) screen.findViewById(screen.getResources()
                .getIdentifier("et_server_port", "id", screen.getPackageName()))).getText().toString());

        from = Host.lines.size();
        // Typing with no text empties the IP field, so saving must be refused with the toast the
        // assertion expects.
        host.step("type et_server_ip");
        host.step("click btn_save");
        assertTrue(since(from).contains("toast: 빈 항목이 존재합니다."));

        host.step("type et_server_ip 127.0.0.1");
        host.step("type et_server_port " + server.port());
        from = Host.lines.size();
        host.step("click btn_save");
        // A valid save asks whether to refresh, restart or exit.
        assertTrue(since(from), since(from).contains("dialog: AlertDialog [Refresh] [Restart] [Exit]"));
        host.step("click Refresh");
        host.step("result");
        // Choosing Refresh ends the screen with RESULT_OK and type=refresh.
        assertTrue(since(from).contains("result: -1 {type=refresh}"));

        // This transaction reaches the server only if the port saved on the screen is the one the
        // app now uses.
        String out = tr("NOTE_PUT", "{\"key\":\"after-settings\",\"text\":\"x\"}", "cb1", "");
        assertTrue(out, out.contains("responser({callback:'cb1'}, {message:{\"header\":{\"result\":true"));
        assertEquals("x", server.notes.get("after-settings"));
    }
}
