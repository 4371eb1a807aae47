/*
 * Serves files from a configurable local directory to other apps through a content provider. The
 * companion holds the provider name and the directory prefix, both replaceable at runtime, and
 * resolvePath joins a relative path onto that prefix. openFile resolves the URI path, checks that
 * its canonical form sits under the prefix, and returns a read-only descriptor; every other
 * provider operation throws UnsupportedOperationException.
 */
package com.galvetia.bizmob.core.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.IOException

class BMCLocalFileProvider : ContentProvider() {

    companion object {
        var URI_LOCALFILE = "provider.load.localfile.bizmob"
            get() {
                return field
            }
            set(value) {
                field = value
            }

        var URI_PREFIX = "/data/data/com.galvetia.bizmob.core/"
            get() {
                return field
            }
            set(value) {
                field = value
            }

        fun setProviderName(providerName: String) {
            BMCLocalFileProvider.URI_LOCALFILE = providerName
        }

        fun setProviderPath(providerPath: String) {
            BMCLocalFileProvider.URI_PREFIX = providerPath
        }

        fun resolvePath(path: String?): String? {
            return if (Uri.parse(path).isAbsolute) {
                path
            } else {
                "$URI_PREFIX$path"
            }
        }
    }

    override fun onCreate(): Boolean {
        return true
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val resolvedPath = resolvePath(uri.path)
        val file = File(resolvedPath)
        try {
            // Canonical forms resolve ".." and symbolic links, so a path like "www/../../other/x"
            // is compared by where it really ends up.
            val isCorrectPath = isInside(File(URI_PREFIX).canonicalFile, file.canonicalFile)
            // require throws IllegalArgumentException when the file lies outside the prefix, so no
            // descriptor is returned for it.
            require(isCorrectPath)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // The mode argument is not consulted; the descriptor is read-only for every caller.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Walks from target up through its parents: with base /a/b, target /a/b/c/d.js meets /a/b two
     * steps up and yields true, while /a/x/d.js reaches the root and yields false.
     */
    private fun isInside(baseDir: File, target: File): Boolean {
        var current: File? = target
        while (current != null) {
            if (current == baseDir) {
                return true
            }
            current = current.parentFile
        }
        return false
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        throw UnsupportedOperationException("Not supported by this provider")
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        throw UnsupportedOperationException("Not supported by this provider")
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException("Not supported by this provider")
    }

    override fun getType(uri: Uri): String? {
        throw UnsupportedOperationException("Not supported by this provider")
    }

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        throw UnsupportedOperationException("Not supported by this provider")
    }
}
