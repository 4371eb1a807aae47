/*
 * Drives the app through the host with JSON bridge requests and scripted steps such as "result
 * ok", "open", "back" or "click", then checks the lines the host printed and the files left on
 * disk. The tests make their own fixtures: text files and red/blue images under the external files
 * folder, and copies in the app's data folder for the "internal" path type. The overridden after
 * keeps stepping the host until each request or result step has been answered or has started a
 * screen, because the plugins finish on background threads. The helpers esc, size, draw and find
 * turn expected paths, stored image sizes and touch strokes into the values the assertions
 * compare.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import host.Host;
import host.RecordingWebView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Files, images, camera, signature and the screens they open, as the host runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class FilesTest extends HostTest {
    /**
     * Set in start and used for getExternalFilesDir and getDataDir, so expected paths are built
     * from the same roots the app resolves "external" and "internal" against.
     */
    private Context app;

    @Before
    @Override
    public void start() throws Exception {
        // super.start must come first: it clears Host.lines and starts the host, so the line
        // offsets taken in after count only this test's output.
        super.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Plays the steps; after a request or a result it lets the app run until the page is answered
     * or a screen is started (the plugins work on background threads), at most 10 s.
     */
    @Override
    protected String after(String... steps) {
        // from marks where this call's output begins; mark is taken per step so the wait below
        // looks only at lines printed since that step, and an answer to an earlier step cannot end
        // the wait for a later one.
        int from = Host.lines.size();
        for (String step : steps) {
            int mark = Host.lines.size();
            host.step(step);
            long end = System.currentTimeMillis() + 10000;
            // Only steps starting with "{" (a bridge request) or "result" wait. Steps like "open",
            // "back" or "click" run once. The loop stops at the first activity line or
            // CallbackManager line, or after 10000 ms. A timeout does not fail here; the caller's
            // assertion then reports the printed output.
            while ((step.startsWith("{") || step.startsWith("result")) && System.currentTimeMillis() < end
                    && Host.lines.subList(mark, Host.lines.size()).stream().noneMatch(
                            l -> l.startsWith("activity:") || l.startsWith("js: javascript:bizMOBCore.CallbackManager"))) {
                // Lets the host run queued work for 200 ms before the printed lines are checked
                // again.
                host.settle(200);
            }
        }
        return since(from);
    }

    /** A file on the app's external storage (the "external" type), made here. */
    private File external(String path, String text) throws Exception {
        File f = new File(app.getExternalFilesDir(null), path);
        // Creates nested parents such as docs/sub so Files.write has a folder to write into.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** A path as the page's JSON writes it. */
    private static String esc(String path) {
        // The app's JSON answers escape each slash, so "/data/copy/a.txt" is expected as
        // "\/data\/copy\/a.txt" in the printed line.
        return path.replace("/", "\\/");
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void fileCopyMoveExistsListAndRemove() throws Exception {
        File src = external("docs/a.txt", "hello");
        external("docs/sub/b.txt", "world");
        // The seven requests build on each other in order: c2 moves the file c1 copied into
        // internal storage, c3 and c5 check and remove that moved file, c6 names a missing source,
        // and c7 copies a whole folder.
        String out = after(
                "{\"id\":\"COPY_FILE\",\"param\":{\"callback\":\"c1\",\"source_path\":\"docs/a.txt\",\"source_path_type\":\"external\",\"target_path\":\"copy/a.txt\",\"target_path_type\":\"internal\"}}",
                "{\"id\":\"MOVE_FILE\",\"param\":{\"callback\":\"c2\",\"source_path\":\"copy/a.txt\",\"source_path_type\":\"internal\",\"target_path\":\"moved/a2.txt\",\"target_path_type\":\"external\"}}",
                "{\"id\":\"EXISTS_FILE\",\"param\":{\"callback\":\"c3\",\"source_path\":\"moved/a2.txt\",\"source_path_type\":\"external\"}}",
                "{\"id\":\"GET_DIRECTORY\",\"param\":{\"callback\":\"c4\",\"source_directory\":\"docs\",\"source_directory_type\":\"external\"}}",
                "{\"id\":\"REMOVE_FILES\",\"param\":{\"callback\":\"c5\",\"list\":[{\"source_path\":\"moved/a2.txt\",\"source_path_type\":\"external\"}]}}",
                "{\"id\":\"COPY_FILE\",\"param\":{\"callback\":\"c6\",\"source_path\":\"docs/none.txt\",\"source_path_type\":\"external\",\"target_path\":\"copy/none.txt\",\"target_path_type\":\"external\"}}",
                "{\"id\":\"COPY_FILE\",\"param\":{\"callback\":\"c7\",\"source_path\":\"docs\",\"source_path_type\":\"external\",\"target_path\":\"docs2\",\"target_path_type\":\"internal\"}}");
        File moved = new File(app.getExternalFilesDir(null), "moved/a2.txt");
        // The internal type resolves against getDataDir, so docs/a.txt copied to copy/a.txt lands
        // at the data folder's copy/a.txt.
        assertTrue(out, out.contains("responser({callback:'c1'}, {message:{\"result\":true,\"file_path\":\"" + esc(app.getDataDir() + "/copy/a.txt")));
        assertTrue(out, out.contains("responser({callback:'c2'}, {message:{\"result\":true,\"file_path\":\"" + esc(moved.getPath())));
        assertTrue(out, out.contains("responser({callback:'c3'}, {message:{\"result\":true,\"file_path\":\"" + esc(moved.getPath())));
        // The listing of docs marks sub as a directory and a.txt as a file, each entry ending with
        // its is_directory flag.
        assertTrue(out, out.contains(esc(src.getParent() + "/sub") + "\",\"is_directory\":true}"));
        assertTrue(out, out.contains(esc(src.getPath()) + "\",\"is_directory\":false}"));
        assertTrue(out, out.contains("responser({callback:'c5'}, {message:{\"result\":true,\"list\":[{\"result\":true"));
        // REMOVE_FILES deleted the moved file, while the original still holds "hello" because c1
        // copied it rather than moving it.
        assertFalse(moved.exists());
        assertEquals("hello", read(src));
        // A missing source: the copy's own answer, result false.
        assertTrue(out, out.contains("responser({callback:'c6'}, {message:{\"result\":false,\"file_path\":"));
        // A folder: copied whole, and answered true.
        assertTrue(out, out.contains("responser({callback:'c7'}, {message:{\"result\":true,"));
        // The folder copy keeps its tree: the nested sub/b.txt is found under docs2 in internal
        // storage.
        assertEquals("world", read(new File(app.getDataDir(), "docs2/sub/b.txt")));
        // A move whose copy fails (a file stands where the target's folder would be): false, and the source stays.
        assertTrue(new File(app.getDataDir(), "blocker").createNewFile());
        // "blocker" is a plain file, so no blocker folder can be made for the target a.txt.
        out = after("{\"id\":\"MOVE_FILE\",\"param\":{\"callback\":\"c8\",\"source_path\":\"docs/a.txt\",\"source_path_type\":\"external\",\"target_path\":\"blocker/a.txt\",\"target_path_type\":\"internal\"}}");
        assertTrue(out, out.contains("responser({callback:'c8'}, {message:{\"result\":false,"));
        // The source still holds its text after the failed move.
        assertEquals("hello", read(src));
    }

    @Test
    public void zipOfAFolderWithSubFoldersExtractsWhole() throws Exception {
        // Three levels of folders, so the zip has to take in nested folders and extraction has to
        // recreate sub and sub/deeper.
        external("tree/a.txt", "first");
        external("tree/sub/b.txt", "second");
        external("tree/sub/deeper/c.txt", "third");
        String out = after(
                "{\"id\":\"MAKE_ZIPFILE\",\"param\":{\"callback\":\"z1\",\"source_path\":\"tree\",\"source_path_type\":\"external\",\"target_path\":\"zips/tree.zip\",\"target_path_type\":\"external\"}}",
                "{\"id\":\"EXTRACT_ZIPFILE\",\"param\":{\"callback\":\"z2\",\"source_path\":\"zips/tree.zip\",\"source_path_type\":\"external\",\"target_directory\":\"unzipped\",\"target_directory_type\":\"external\"}}");
        File root = app.getExternalFilesDir(null);
        assertTrue(out, out.contains("responser({callback:'z1'}, {message:{\"result\":true,\"file_path\":\"" + esc(root + "/zips/tree.zip")));
        // The extract answer names the target folder, not a file.
        assertTrue(out, out.contains("responser({callback:'z2'}, {message:{\"result\":true,\"file_path\":\"" + esc(root + "/unzipped")));
        assertEquals("first", read(new File(root, "unzipped/a.txt")));
        assertEquals("second", read(new File(root, "unzipped/sub/b.txt")));
        assertEquals("third", read(new File(root, "unzipped/sub/deeper/c.txt")));
    }

    /** A small image made here: w x h, left half red, right half blue; a JPEG may carry an EXIF orientation. */
    private File image(String path, int w, int h, Bitmap.CompressFormat format, int exifOrientation) throws Exception {
        File f = new File(app.getExternalFilesDir(null), path);
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setColor(Color.RED);
        // For w = 40, x from 0 to 20 is red and 20 to 40 is blue, so a turn of the pixels changes
        // where each color lies.
        c.drawRect(0, 0, w / 2f, h, p);
        p.setColor(Color.BLUE);
        c.drawRect(w / 2f, 0, w, h, p);
        try (FileOutputStream o = new FileOutputStream(f)) {
            // Quality 90 affects the JPEG only; PNG is lossless and ignores it.
            b.compress(format, 90, o);
        }
        // 0 writes no orientation tag, leaving the file exactly as compress wrote it.
        if (exifOrientation != 0) {
            ExifInterface e = new ExifInterface(f.getPath());
            e.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
            // saveAttributes rewrites the file in place with the new orientation tag.
            e.saveAttributes();
        }
        return f;
    }

    private static int[] size(File f) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
        // decoded, so the pair is the size as stored in the file, without applying any EXIF
        // orientation.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        return new int[] {o.outWidth, o.outHeight};
    }

    @Test
    public void imageInfoResizeAndRotate() throws Exception {
        // A 40 x 20 PNG without orientation, and a 40 x 20 JPEG tagged ROTATE_90, which the answer
        // below shows as "6".
        File png = image("pics/p.png", 40, 20, Bitmap.CompressFormat.PNG, 0);
        File jpg = image("pics/j.jpg", 40, 20, Bitmap.CompressFormat.JPEG, ExifInterface.ORIENTATION_ROTATE_90);
        String info = "{\"id\":\"GET_IMAGE_INFO\",\"param\":{\"callback\":\"i1\",\"file_path\":[{\"source_path\":\"pics/p.png\",\"source_path_type\":\"external\",\"index\":\"0\"}]}}";
        // The person denies the permission prompt, then closes the denied dialog.
        after(info.replace("i1", "i0"));
        host.step("result");
        String out = after("click Close");
        assertTrue(out, out.contains("responser({callback:'i0'}, {message:{\"result\":false,\"error_message\":\"permission denied\"}}"));
        // The same request under i1, this time with "result ok" granting the permission, followed
        // by the other image requests in one call.
        out = after(info, "result ok",
                "{\"id\":\"GET_FILE_INFO\",\"param\":{\"callback\":\"i2\",\"file_path\":[{\"source_path\":\"pics/j.jpg\",\"source_path_type\":\"external\",\"index\":\"1\"}]}}",
                "{\"id\":\"RESIZE_IMAGE\",\"param\":{\"callback\":\"i3\",\"copy_flag\":true,\"image_paths\":[{\"source_path\":\"pics/p.png\",\"source_path_type\":\"external\"},{\"source_path\":\"pics/j.jpg\",\"source_path_type\":\"external\"}],\"width\":20,\"height\":10,\"compress_rate\":0.8,\"target_path\":\"small\",\"target_path_type\":\"external\"}}",
                "{\"id\":\"ROTATE_IMAGE\",\"param\":{\"callback\":\"i4\",\"source_path\":\"pics/j.jpg\",\"source_path_type\":\"external\",\"target_path\":\"pics/j_up.jpg\",\"target_path_type\":\"external\",\"orientation\":\"1\"}}");
        File root = app.getExternalFilesDir(null);
        // file_size is the PNG's byte length on disk.
        assertTrue(out, out.contains("\"detail\":{\"width\":40,\"height\":20},\"index\":\"0\",\"file_size\":" + png.length() + ",\"result\":true}"));
        // The JPEG's EXIF says "turned 90 degrees": its info gives the size as shown.
        assertTrue(out, out.contains("\"orientation\":\"6\",\"width\":20,\"height\":40},\"index\":\"1\""));
        // With copy_flag true the resized copies go to the target folder named name_resize.ext,
        // and the answer pairs each origin path with its target.
        assertTrue(out, out.contains("responser({callback:'i3'}, {message:{\"result\":true,\"list\":[{\"origin_path\":\"" + esc(png.getPath()) + "\",\"target_path\":\"" + esc(root + "/small/p_resize.png")));
        // Both 40 x 20 images become the asked 20 x 10, measured as stored.
        assertArrayEquals(new int[] {20, 10}, size(new File(root, "small/p_resize.png")));
        assertArrayEquals(new int[] {20, 10}, size(new File(root, "small/j_resize.jpg")));
        // Half the size and compress_rate 0.8 give a smaller file than the quality-90 original.
        assertTrue(new File(root, "small/j_resize.jpg").length() < jpg.length());
        // Rotated upright: the pixels turn, the EXIF orientation becomes the one asked for.
        assertTrue(out, out.contains("responser({callback:'i4'}, {message:{\"result\":true,\"path\":\"" + esc(root + "/pics/j_up.jpg")));
        // The stored size goes from 40 x 20 to 20 x 40, so the pixels themselves were turned, and
        // the tag now reads "1".
        assertArrayEquals(new int[] {20, 40}, size(new File(root, "pics/j_up.jpg")));
        assertEquals("1", new ExifInterface(root + "/pics/j_up.jpg").getAttribute(ExifInterface.TAG_ORIENTATION));
        // A file that is no image: no result names a target that was never written.
        java.nio.file.Files.write(new File(root, "pics/note.jpg").toPath(), "text".getBytes());
        out = after("{\"id\":\"RESIZE_IMAGE\",\"param\":{\"callback\":\"i5\",\"copy_flag\":true,\"image_paths\":[{\"source_path\":\"pics/note.jpg\",\"source_path_type\":\"external\"}],\"width\":20,\"height\":10,\"target_path\":\"small\",\"target_path_type\":\"external\"}}");
        // No line names i5 at all, so after's wait runs to its 10 s limit here.
        assertFalse(out, out.contains("{callback:'i5'}"));
    }

    @Test
    public void imageViewerOpensAndClosingAnswersThePage() throws Exception {
        File png = image("pics/v.png", 40, 20, Bitmap.CompressFormat.PNG, 0);
        String out = after("{\"id\":\"IMAGE_VIEW\",\"param\":{\"callback\":\"v1\",\"source_path\":\"pics/v.png\",\"source_path_type\":\"external\"}}");
        // The viewer is started with the callback and the absolute image path as extras.
        assertTrue(out, out.contains("activity: com.galvetia.bizmob.core.view.image.ImageViewerActivity {callback=v1, imgPath=" + png.getPath()));
        // The steps bring the viewer up, press back in it and hand its result to the calling
        // screen, which then answers v1 with the image's path.
        out = after("open", "back", "result");
        assertTrue(out, out.contains("responser({callback:'v1'}, {message:{\"result\":true,\"file_path\":\"" + esc(png.getPath()) + "\"}}"));
        // A missing file: the viewer does not open; the page hears FILE001.
        out = after("{\"id\":\"IMAGE_VIEW\",\"param\":{\"callback\":\"v2\",\"source_path\":\"pics/none.png\",\"source_path_type\":\"external\"}}");
        // No screen is started at all for a missing file.
        assertFalse(out, out.contains("activity:"));
        assertTrue(out, out.contains("responser({callback:'v2'}, {message:{\"result\":false,\"error\":{\"code\":\"FILE001\",\"message\":\"File not exist\"},\"data\":{\"file_path\":"));
    }

    @Test
    public void openFileShowsAnImageOrHandsAFileToItsViewer() throws Exception {
        // The image in the app's own data folder (the "internal" type).
        File png = new File(app.getDataDir(), "pics/o.png");
        png.getParentFile().mkdirs();
        // image writes only under the external files folder, so the image is made there and copied
        // into the data folder.
        Files.copy(image("pics/o.png", 40, 20, Bitmap.CompressFormat.PNG, 0).toPath(), png.toPath());
        File txt = external("docs/readme.txt", "text");
        String out = after("{\"id\":\"OPEN_FILE\",\"param\":{\"callback\":\"o1\",\"target_path\":\"pics/o.png\",\"target_path_type\":\"internal\"}}");
        // OPEN_FILE on an image starts the same viewer, here with an imgName extra and no callback
        // extra.
        assertTrue(out, out.contains("activity: com.galvetia.bizmob.core.view.image.ImageViewerActivity {imgName=" + png.getPath()));
        out = after("open", "back", "result");
        assertTrue(out, out.contains("responser({callback:'o1'}, {message:{\"result\":true,\"file_path\":\"" + esc(png.getPath()) + "\"}}"));
        out = after("{\"id\":\"OPEN_FILE\",\"param\":{\"callback\":\"o2\",\"target_path\":\"docs/readme.txt\",\"target_path_type\":\"external\"}}");
        // A non-image goes to a VIEW intent on a content URI from the app's file provider, with
        // the MIME type text/plain taken from the .txt name.
        assertTrue(out, out.contains("activity: android.intent.action.VIEW content://jp.co.burgerkingjapan.fileprovider/"));
        assertTrue(out, out.contains("readme.txt text/plain {modal=false}"));
        out = after("result");
        // This answer lists file_path before result, unlike the image's answer.
        assertTrue(out, out.contains("responser({callback:'o2'}, {message:{\"file_path\":\"" + esc(txt.getPath()) + "\",\"result\":true}}"));
    }

    @Test
    public void cameraCaptureIsTurnedUprightAndItsPathAnswered() throws Exception {
        // The request and a first "result ok" lead to the capture intent, whose output is a
        // content URI rather than a file path.
        String out = after("{\"id\":\"CAMERA\",\"param\":{\"callback\":\"k1\",\"picture_name\":\"shot.jpg\"}}", "result ok");
        assertTrue(out, out.contains("activity: android.media.action.IMAGE_CAPTURE {output=content://jp.co.burgerkingjapan.fileprovider/"));
        // The camera app writes its photo (stored sideways, EXIF "turned 90 degrees") to the target file.
        File shot = new File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "shot.jpg");
        File taken = image("taken.jpg", 40, 20, Bitmap.CompressFormat.JPEG, ExifInterface.ORIENTATION_ROTATE_90);
        // The test plays the camera: it puts a 40 x 20 JPEG tagged ROTATE_90 where the capture was
        // asked to write.
        Files.copy(taken.toPath(), shot.toPath());
        out = after("result ok");
        assertTrue(out, out.contains("responser({callback:'k1'}, {message:{\"path\":\"" + esc(shot.getPath()) + "\",\"result\":true}}"));
        // The stored size is now 20 x 40: the plugin turned the pixels to match the EXIF tag.
        assertArrayEquals(new int[] {20, 40}, size(shot));
        // A cancelled capture.
        after("{\"id\":\"CAMERA\",\"param\":{\"callback\":\"k2\",\"picture_name\":\"shot2.jpg\"}}");
        // A bare "result" (no "ok") is the cancel, answered with ERR002.
        out = after("result");
        assertTrue(out, out.contains("responser({callback:'k2'}, {message:{\"result\":false,\"error\":{\"code\":\"ERR002\",\"message\":\"did cancel\"}}"));
    }

    /** The person's finger on the top screen's view of the given class: down, a stroke, up. */
    private void draw(String viewClass) {
        // host.top() is the foreground activity; the pad is searched for by class name from its
        // window's root view.
        View pad = find(host.top().getWindow().getDecorView(), viewClass);
        long t = android.os.SystemClock.uptimeMillis();
        // One stroke: down at (10,10), ten moves stepping 15 in x and 5 in y up to (160,60), then
        // up there. Event times rise by 1 ms so the pad sees them in order.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 10 + i * 15, 10 + i * 5, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, 160, 60, 0));
    }

    private static View find(View v, String cls) {
        // Matches by name suffix, so a simple class name finds the view in any package. The search
        // is depth-first and returns the first match, or null when none, on which draw would fail.
        if (v.getClass().getName().endsWith(cls)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), cls);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void signatureSavesTheBmpAndCancelAnswersTheCancel() throws Exception {
        String out = after("{\"id\":\"SIGNATURE\",\"param\":{\"callback\":\"s1\",\"target_path\":\"sign/s.bmp\",\"target_path_type\":\"external\"}}");
        assertTrue(out, out.contains("activity: com.galvetia.bizmob.core.view.signature.SignatureActivity"));
        // Brings the started signature screen up so its views exist before the stroke.
        host.step("open");
        draw("SignaturePad");
        out = after("click signpad_btn_save", "result");
        File bmp = new File(app.getExternalFilesDir(null), "sign/s.bmp");
        byte[] data = Files.readAllBytes(bmp.toPath());
        // The file is a 62-byte header followed by 16 bytes per row over 64 rows.
        assertEquals(62 + 16 * 64, data.length);
        // "BM" is the two-byte signature every BMP file starts with.
        assertEquals("BM", new String(data, 0, 2, StandardCharsets.US_ASCII));
        // NO_WRAP keeps the Base64 on one line as in sign_data, and its slashes are escaped like
        // the paths.
        String sign = android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
        assertTrue(out, out.contains("responser({callback:'s1'}, {message:{\"result\":true,\"sign_data\":\"" + sign.replace("/", "\\/") + "\",\"file_path\":\"" + esc(bmp.getPath()) + "\"}}"));
        // Something was drawn: not every pixel of the image is white.
        boolean inked = false;
        // Skips the 62-byte header. White pixels are stored as all-one bytes, so any byte other
        // than 0xFF holds some ink.
        for (int i = 62; i < data.length; i++) inked |= data[i] != (byte) 0xFF;
        assertTrue(inked);
        // No target path here; only the cancel answer is checked.
        after("{\"id\":\"SIGNATURE\",\"param\":{\"callback\":\"s2\"}}", "open");
        out = after("click signpad_btn_cancel", "result");
        assertTrue(out, out.contains("responser({callback:'s2'}, {message:{\"result\":false,\"error\":{\"code\":\"ERR002\",\"message\":\"User canceled\"}}"));
        // A width that is not a multiple of 32 is saved too, each row padded to whole four-byte words.
        after("{\"id\":\"SIGNATURE\",\"param\":{\"callback\":\"s3\",\"target_path\":\"sign/w.bmp\",\"target_path_type\":\"external\",\"width\":100,\"height\":50}}", "open");
        draw("SignaturePad");
        out = after("click signpad_btn_save", "result");
        assertTrue(out, out.contains("responser({callback:'s3'}, {message:{\"result\":true,"));
        // A row of 100 one-bit pixels needs 100 bits, 12.5 bytes, and rounds up to 16, the next
        // multiple of four. Fifty such rows give 62 + 800 = 862 bytes.
        assertEquals(62 + 16 * 50, new File(app.getExternalFilesDir(null), "sign/w.bmp").length());
    }

    @Test
    public void fileBrowserPickerAnswersThePickedFilesPath() throws Exception {
        String out = after("{\"id\":\"FILE_BROWSER\",\"param\":{\"callback\":\"f1\",\"types\":[\"image\",\"pdf\"]}}");
        assertTrue(out, out.contains("activity: android.intent.action.CHOOSER {android.intent.extra.INTENT=Intent(android.intent.action.GET_CONTENT */* "
                + "{android.intent.extra.ALLOW_MULTIPLE=true, android.intent.extra.MIME_TYPES=[image/*, application/pdf]}), android.intent.extra.TITLE=file}"));
        // The person picks a PDF in the documents app: it hands back the document's URI.
        File pdf = new File(android.os.Environment.getExternalStorageDirectory(), "Documents/report.pdf");
        pdf.getParentFile().mkdirs();
        // A real file stands behind the documents URI, whose id primary%3ADocuments%2Freport.pdf
        // URL-decodes to primary:Documents/report.pdf, so the plugin can resolve it to a path on
        // storage.
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
        String uri = "content://com.android.externalstorage.documents/document/primary%3ADocuments%2Freport.pdf";
        out = after("result ok " + uri);
        // The answer gives the resolved path and the URI as it was picked, each in a one-element
        // array.
        assertTrue(out, out.contains("responser({callback:'f1'}, {message:{\"result\":true,\"file_path\":[\"" + esc(pdf.getPath()) + "\"],\"uri_path\":[\"" + esc(uri) + "\"]}}"));
        // Backing out of the picker.
        after("{\"id\":\"FILE_BROWSER\",\"param\":{\"callback\":\"f2\",\"types\":[\"text\"]}}");
        out = after("result");
        // The cancel message here ends with a period, unlike the signature's.
        assertTrue(out, out.contains("responser({callback:'f2'}, {message:{\"result\":false,\"error\":{\"code\":\"ERR002\",\"message\":\"User canceled.\"}}"));
    }

    @Test
    public void mediaPickAnswersThePickedImages() throws Exception {
        File photo = image("DCIM/photo.jpg", 40, 20, Bitmap.CompressFormat.JPEG, 0);
        String out = after("media " + photo, "{\"id\":\"MEDIA_PICK\",\"param\":{\"callback\":\"m1\",\"type_list\":[\"image\",\"video\"]}}");
        assertTrue(out, out.contains("media: content://media/external/images/media/1"));
        // (The plugin puts its callback into the intent after starting it, so whether the host sees it is chance.)
        assertTrue(out, out.contains("activity: android.intent.action.PICK */* {android.intent.extra.MIME_TYPES=[image/*, video/*]"));
        out = after("result ok content://media/external/images/media/1");
        // The uri field carries the file path, not the content URI, and size is the byte length
        // given as a string.
        assertTrue(out, out.contains("responser({callback:'m1'}, {message:{\"result\":true,\"images\":[{\"uri\":\"" + esc(photo.getPath())
                + "\",\"filename\":\"photo.jpg\",\"size\":\"" + photo.length() + "\"}]}}"));
    }

    @Test
    public void codeReaderScansACode() throws Exception {
        String out = after("{\"id\":\"CODE_READER\",\"param\":{\"callback\":\"q1\",\"type\":\"portrait\"}}");
        // type "portrait" becomes orientation=1 with the orientation locked.
        assertTrue(out, out.contains("activity: com.galvetia.bizmob.view.barcode.CaptureActivity {SCAN_ORIENTATION_LOCKED=true, orientation=1}"));
        host.step("open");
        host.step("result ok");
        // The camera sees a QR code; the scanner decodes it, beeps and has its result.
        out = after("scan https://example.com/menu?id=42", "wait 100", "result");
        // The decoded text reaches the page with its slashes escaped.
        assertTrue(out, out.contains("responser({callback:'q1'}, {message:{\"result\":true,\"result_value\":\"https:\\/\\/example.com\\/menu?id=42\"}}"));
    }
}
