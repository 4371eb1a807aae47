package com.galvetia.bizmob.util

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

/** Turns a picked file's URI into its file path, as FileBrowserPlugin needs. */
object FileUtils {
    /**
     * A file URI gives its path; a document of the external storage provider ("primary:dir/name")
     * its place on external storage; any other content URI its MediaStore data column. Null when
     * none is known.
     */
    @JvmStatic
    fun getPath(context: Context, uri: Uri): String? {
        if ("file".equals(uri.scheme, ignoreCase = true)) return uri.path
        if ("com.android.externalstorage.documents" == uri.authority) {
            val parts = DocumentsContract.getDocumentId(uri).split(":", limit = 2)
            if ("primary".equals(parts[0], ignoreCase = true) && parts.size > 1) {
                return Environment.getExternalStorageDirectory().toString() + "/" + parts[1]
            }
            return null
        }
        if ("content".equals(uri.scheme, ignoreCase = true)) {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { c ->
                val i = c.getColumnIndex(MediaStore.MediaColumns.DATA)
                if (i >= 0 && c.moveToFirst()) return c.getString(i)
            }
        }
        return null
    }
}
