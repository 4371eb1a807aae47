package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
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
import org.robolectric.annotation.GraphicsMode;

/** Files, images, camera, signature and the screens they open: issue 5's jobs, as the host runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesTest {
    private Host host;
    private Context app;

    @Before
    public void start() {
        Host.lines.clear();
        host = new Host().start();
        app = RuntimeEnvironment.getApplication();
    }

    private String after(String... steps) {
        int from = Host.lines.size();
        for (String step : steps) host.step(step);
        return String.join("\n", Host.lines.subList(from, Host.lines.size()));
    }

    /** A file on the app's external storage (the "external" type), made here. */
    private File external(String path, String text) throws Exception {
        File f = new File(app.getExternalFilesDir(null), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** A path as the page's JSON writes it. */
    private static String esc(String path) {
        return path.replace("/", "\\/");
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    // job 1
    @Test
    public void fileCopyMoveExistsListAndRemove() throws Exception {
        File src = external("docs/a.txt", "hello");
        external("docs/sub/b.txt", "world");
        String out = after(
                "{\"id\":\"COPY_FILE\",\"param\":{\"callback\":\"c1\",\"source_path\":\"docs/a.txt\",\"source_path_type\":\"external\",\"target_path\":\"copy/a.txt\",\"target_path_type\":\"internal\"}}",
                "{\"id\":\"MOVE_FILE\",\"param\":{\"callback\":\"c2\",\"source_path\":\"copy/a.txt\",\"source_path_type\":\"internal\",\"target_path\":\"moved/a2.txt\",\"target_path_type\":\"external\"}}",
                "{\"id\":\"EXISTS_FILE\",\"param\":{\"callback\":\"c3\",\"source_path\":\"moved/a2.txt\",\"source_path_type\":\"external\"}}",
                "{\"id\":\"GET_DIRECTORY\",\"param\":{\"callback\":\"c4\",\"source_directory\":\"docs\",\"source_directory_type\":\"external\"}}",
                "{\"id\":\"REMOVE_FILES\",\"param\":{\"callback\":\"c5\",\"list\":[{\"source_path\":\"moved/a2.txt\",\"source_path_type\":\"external\"}]}}",
                "{\"id\":\"COPY_FILE\",\"param\":{\"callback\":\"c6\",\"source_path\":\"docs/none.txt\",\"source_path_type\":\"external\",\"target_path\":\"copy/none.txt\",\"target_path_type\":\"external\"}}");
        File moved = new File(app.getExternalFilesDir(null), "moved/a2.txt");
        assertTrue(out, out.contains("responser({callback:'c1'}, {message:{\"result\":true,\"file_path\":\"" + esc(app.getDataDir() + "/copy/a.txt")));
        assertTrue(out, out.contains("responser({callback:'c2'}, {message:{\"result\":true,\"file_path\":\"" + esc(moved.getPath())));
        assertTrue(out, out.contains("responser({callback:'c3'}, {message:{\"result\":true,\"file_path\":\"" + esc(moved.getPath())));
        assertTrue(out, out.contains(esc(src.getParent() + "/sub") + "\",\"is_directory\":true}"));
        assertTrue(out, out.contains(esc(src.getPath()) + "\",\"is_directory\":false}"));
        assertTrue(out, out.contains("responser({callback:'c5'}, {message:{\"result\":true,\"list\":[{\"result\":true"));
        assertFalse(moved.exists());
        assertEquals("hello", read(src));
        // A missing source: the copy's own answer, result false.
        assertTrue(out, out.contains("responser({callback:'c6'}, {message:{\"result\":false,\"file_path\":"));
    }

    // job 2
    @Test
    public void zipOfAFolderWithSubFoldersExtractsWhole() throws Exception {
        external("tree/a.txt", "first");
        external("tree/sub/b.txt", "second");
        external("tree/sub/deeper/c.txt", "third");
        String out = after(
                "{\"id\":\"MAKE_ZIPFILE\",\"param\":{\"callback\":\"z1\",\"source_path\":\"tree\",\"source_path_type\":\"external\",\"target_path\":\"zips/tree.zip\",\"target_path_type\":\"external\"}}",
                "{\"id\":\"EXTRACT_ZIPFILE\",\"param\":{\"callback\":\"z2\",\"source_path\":\"zips/tree.zip\",\"source_path_type\":\"external\",\"target_directory\":\"unzipped\",\"target_directory_type\":\"external\"}}");
        File root = app.getExternalFilesDir(null);
        assertTrue(out, out.contains("responser({callback:'z1'}, {message:{\"result\":true,\"file_path\":\"" + esc(root + "/zips/tree.zip")));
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
        c.drawRect(0, 0, w / 2f, h, p);
        p.setColor(Color.BLUE);
        c.drawRect(w / 2f, 0, w, h, p);
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(format, 90, o);
        }
        if (exifOrientation != 0) {
            ExifInterface e = new ExifInterface(f.getPath());
            e.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
            e.saveAttributes();
        }
        return f;
    }

    private static int[] size(File f) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        return new int[] {o.outWidth, o.outHeight};
    }

    // job 3
    @Test
    public void imageInfoResizeAndRotate() throws Exception {
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        File png = image("pics/p.png", 40, 20, Bitmap.CompressFormat.PNG, 0);
        File jpg = image("pics/j.jpg", 40, 20, Bitmap.CompressFormat.JPEG, ExifInterface.ORIENTATION_ROTATE_90);
        String out = after(
                "{\"id\":\"GET_IMAGE_INFO\",\"param\":{\"callback\":\"i1\",\"file_path\":[{\"source_path\":\"pics/p.png\",\"source_path_type\":\"external\",\"index\":\"0\"}]}}",
                "{\"id\":\"GET_FILE_INFO\",\"param\":{\"callback\":\"i2\",\"file_path\":[{\"source_path\":\"pics/j.jpg\",\"source_path_type\":\"external\",\"index\":\"1\"}]}}",
                "{\"id\":\"RESIZE_IMAGE\",\"param\":{\"callback\":\"i3\",\"copy_flag\":true,\"image_paths\":[{\"source_path\":\"pics/p.png\",\"source_path_type\":\"external\"},{\"source_path\":\"pics/j.jpg\",\"source_path_type\":\"external\"}],\"width\":20,\"height\":10,\"compress_rate\":0.8,\"target_path\":\"small\",\"target_path_type\":\"external\"}}",
                "{\"id\":\"ROTATE_IMAGE\",\"param\":{\"callback\":\"i4\",\"source_path\":\"pics/j.jpg\",\"source_path_type\":\"external\",\"target_path\":\"pics/j_up.jpg\",\"target_path_type\":\"external\",\"orientation\":\"1\"}}");
        File root = app.getExternalFilesDir(null);
        assertTrue(out, out.contains("\"detail\":{\"width\":40,\"height\":20},\"index\":\"0\",\"file_size\":" + png.length() + ",\"result\":true}"));
        // The JPEG's EXIF says "turned 90 degrees": its info gives the size as shown.
        assertTrue(out, out.contains("\"orientation\":\"6\",\"width\":20,\"height\":40},\"index\":\"1\""));
        assertTrue(out, out.contains("responser({callback:'i3'}, {message:{\"result\":true,\"list\":[{\"origin_path\":\"" + esc(png.getPath()) + "\",\"target_path\":\"" + esc(root + "/small/p_resize.png")));
        assertArrayEquals(new int[] {20, 10}, size(new File(root, "small/p_resize.png")));
        assertArrayEquals(new int[] {20, 10}, size(new File(root, "small/j_resize.jpg")));
        assertTrue(new File(root, "small/j_resize.jpg").length() < jpg.length());
        // Rotated upright: the pixels turn, the EXIF orientation becomes the one asked for.
        assertTrue(out, out.contains("responser({callback:'i4'}, {message:{\"result\":true,\"path\":\"" + esc(root + "/pics/j_up.jpg")));
        assertArrayEquals(new int[] {20, 40}, size(new File(root, "pics/j_up.jpg")));
        assertEquals("1", new ExifInterface(root + "/pics/j_up.jpg").getAttribute(ExifInterface.TAG_ORIENTATION));
    }
}
