// Stands in for the device's media store (content://media), which Robolectric lacks: the files put into it, by id.
package standin.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/** The device's media store as far as the app reads it: a file's path, size, name and type by its content URI. */
public class MediaStoreStandIn extends ContentProvider {
    private final List<File> files = new ArrayList<>();

    @Override public boolean onCreate() { return true; }

    private File file(Uri uri) {
        try {
            return files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE});
        File f = file(uri);
        if (f != null) c.addRow(new Object[] {f.getPath(), f.length(), f.getName(), getType(uri)});
        return c;
    }

    @Override public String getType(Uri uri) {
        File f = file(uri);
        return f == null ? null : URLConnection.guessContentTypeFromName(f.getName());
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        files.add(new File(values.getAsString(MediaStore.MediaColumns.DATA)));
        return ContentUris.withAppendedId(uri, files.size());
    }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
