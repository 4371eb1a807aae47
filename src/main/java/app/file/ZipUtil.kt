/*
 * Packs a file or a directory tree into a zip archive and unpacks an archive into a directory.
 * compress hands the source path to addToZip, which recurses through subdirectories and names each
 * entry by the folder path it has built up below the source. unzip walks the archive's entries and
 * drops any whose last name part starts with a dot or whose canonical destination falls outside
 * the target directory. For the rest it creates parent folders through ensureDirectory and
 * overwrites files that already exist. Both directions throw IOException on failure after closing
 * what they opened.
 */
package app.file

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

import log.AppLog

object ZipUtil {

    private const val TAG = "ZIPUtil"

    /**
     * Returns true when the path already exists, whatever its kind, or when mkdirs creates it with
     * all missing parents; a false result makes every caller throw.
     */
    private fun ensureDirectory(file: File): Boolean {
        var result = true
        if (!file.exists()) {
            result = file.mkdirs()
            AppLog.logFilter(TAG, "Create Directory : " + result + "   " + file.absolutePath)
        }
        return result
    }

    @JvmStatic
    @Throws(IOException::class)
    fun compress(sourceFile: File, destZipFile: File?): Boolean {
        // Closing the ZipOutputStream in finally also closes fileOutputStream and writes the
        // archive's central directory; the method returns true or throws, never false.
        val fileOutputStream = FileOutputStream(destZipFile)
        val zos = ZipOutputStream(fileOutputStream)
        try {
            addToZip(sourceFile.absolutePath, zos, "")
        } finally {
            zos.close()
        }
        return true
    }

    /**
     * Copies in 8 KiB chunks until read returns -1, then closes both streams, so the close calls
     * unzip makes afterwards run on streams already closed.
     */
    @Throws(IOException::class)
    private fun copyStream(`is`: InputStream?, os: OutputStream?) {
        if (`is` == null || os == null) {
            AppLog.info("", "")
        }
        val buf = ByteArray(8 * 1024)
        var offset = `is`!!.read(buf)
        while (offset >= 0) {
            os!!.write(buf, 0, offset)
            offset = `is`.read(buf)
        }
        `is`.close()
        os!!.close()
    }

    /**
     * Unzips [sourceFile] into [targetDir].
     */
    @JvmStatic
    fun unzip(sourceFile: File, targetDir: File): Boolean {
        if (!sourceFile.exists()) {
            throw IOException(sourceFile.absolutePath + " does not exist")
        }
        if (!ensureDirectory(targetDir)) {
            throw IOException("Could not create directory: $targetDir")
        }

        // Declared outside the try so the catch block can close the archive before rethrowing.
        var zipFile: ZipFile? = null
        try {
            zipFile = ZipFile(sourceFile)
            val entries = zipFile!!.entries()

            while (entries.hasMoreElements()) {
                val entry = entries.nextElement() as ZipEntry
                val fileName = entry.getName()

                // Hidden files (a name starting with a dot after the last slash) are skipped, e.g.
                // "a/b.txt" is kept but "a/.b" is skipped.
                if (!isValidEntryName(fileName)) {
                    AppLog.error(TAG, "File Name Error : " + entry.getName())
                    continue
                }
                // Because java.io.File turns an absolute child into a relative one, an entry named
                // "/etc/x" resolves under targetDir, not at the filesystem root.
                val entryDestination = File(targetDir, File.separator + entry.getName())
                // The canonical check catches names the first filter lets through, e.g. "../x" is
                // no hidden name but resolves outside targetDir.
                if (!isInsideDirectory(targetDir, entryDestination)) {
                    AppLog.error(TAG, "File Name Error : " + entry.getName())
                    continue
                }
                val entryParentFile = entryDestination.parentFile
                // Parents are created for every entry, since an archive may list "a/b/c.txt"
                // without separate "a/" and "a/b/" directory entries.
                if (!ensureDirectory(entryParentFile)) {
                    throw IOException("Could not create directory: " + entryDestination.parentFile)
                }
                if (entry.isDirectory) {
                    if (!ensureDirectory(entryDestination)) {
                        throw IOException("Could not create directory: $entryDestination")
                    }
                } else {
                    if (entryDestination.exists()) {
                        entryDestination.delete()

                        // Only a stored level of VERBOSE (2) passes this check, and info itself
                        // again requires a level below INFO.
                        if (AppLog.logLevel < AppLog.FILTER) {
                            AppLog.info(TAG, "Delete File : " + entryDestination.absolutePath)
                        }
                    }
                    val `in` = zipFile!!.getInputStream(entry)
                    if (`in` == null) {
                        AppLog.info("", "")
                    }
                    try {
                        val out = BufferedOutputStream(FileOutputStream(entryDestination), 8 * 1024)
                        try {
                            copyStream(`in`, out)
                        } finally {
                            out.close()
                        }
                    } finally {
                        `in`?.close()
                    }
                }
            }
            zipFile!!.close()

        } catch (e: Exception) {
            // Any failure, including an IOException thrown inside the loop, closes the archive
            // here and rethrows the original exception.
            if (zipFile != null) zipFile.close()
            throw e
        }

        return true
    }


    @Throws(IOException::class)
    private fun isInsideDirectory(dir: File, file: File): Boolean {
        // Compares canonical paths, which resolve "..", "." and symbolic links. The trailing
        // separator in prefix keeps a sibling such as "/data/outx" from matching dir "/data/out";
        // equality lets an entry like "./", which resolves to the directory itself, through.
        val dirPath = dir.canonicalPath
        val filePath = file.canonicalPath
        val prefix = if (dirPath.endsWith(File.separator)) dirPath else dirPath + File.separator
        return filePath == dirPath || filePath.startsWith(prefix)
    }

    private fun isValidEntryName(fileName: String): Boolean {
        // Only the part after the last slash is checked: "a/.b" is rejected, but "a/.git/config"
        // and the directory entry ".git/" (empty last part) pass, and a name with no slash is
        // checked whole since idx is -1.
        val idx = fileName.lastIndexOf("/")

        val becomeFullPath = fileName.substring(idx + 1)
        return !becomeFullPath.startsWith(".")
    }


    /**
     * A plain file becomes one entry named folder plus its name; for a directory only its children
     * are added, each subdirectory by a recursive call with its name and "/" appended to folder.
     * Compressing "d" holding "a/x.txt" yields the entry "a/x.txt" with no "d/" prefix, and empty
     * directories yield no entries.
     */
    @Throws(IOException::class)
    private fun addToZip(path: String, zipOutputStream: ZipOutputStream, folder: String) {

        val srcFile = File(path)
        val fileList = srcFile.list()
        var readLen = 0
        val buf = ByteArray(1024)

        // Zip a single file
        if (srcFile.isDirectory == false) {
            val fis = FileInputStream(srcFile)

            try {
                // set up the zip entry
                zipOutputStream.putNextEntry(ZipEntry(folder + srcFile.name))

                // file write
                readLen = fis.read(buf)
                while (readLen != -1) {
                    zipOutputStream.write(buf, 0, readLen)
                    readLen = fis.read(buf)
                }

            } catch (e: Throwable) {
                // failures are passed on after closing the stream
                fis.close()
                throw e
            }
            // close the stream
            fis.close()

        } else// Zip a folder
        {
            // child files
            for (i in fileList.indices) {

                val srcTargetFile = File(srcFile, fileList[i])

                // child is a folder
                if (srcTargetFile.isDirectory) {
                    // recursive call
                    val srcTargetFilePath = srcTargetFile.path
                    addToZip(srcTargetFilePath, zipOutputStream, folder + srcTargetFile.name + "/")

                }
                // child is a file
                else {
                    val fis = FileInputStream(srcTargetFile)
                    try {
                        // set up the zip entry
                        zipOutputStream.putNextEntry(ZipEntry(folder + srcTargetFile.name))

                        // file write
                        readLen = fis.read(buf)
                        while (readLen != -1) {
                            zipOutputStream.write(buf, 0, readLen)
                            readLen = fis.read(buf)
                        }

                    } finally {
                        // close the stream
                        fis.close()
                    }

                }

            }
        }
    }
}
