/*
 * Serves image requests from a web page: resizing and recompressing image files, writing rotated
 * copies, and reading their size, dimensions, GPS position and orientation. handle stores the
 * request and checks the read permission for images. dispatchRequest then runs, either at once or
 * from onRequestPermissionsResult, routes on the request's id to resizeImages, rotateImage or
 * getFileInfo, and sends one callback result. Resizing goes through resizeImageFile, which first
 * re-encodes with saveCompressedBitmap and then shrinks the written file, copying the source's
 * EXIF tags and orientation onto each file it writes. Per-request state lives in fields: the
 * callback id, the param object used for error reports, the progress flag, and flip and transpose
 * flags that exifOrientationToDegrees sets for applyFlipOrTransform.
 */
package com.galvetia.bizmob.core.plugin.base

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.media.ExifInterface
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.BMCUtil
import com.galvetia.bizmob.core.util.PermissionRequester
import app.file.FileUtils
import log.AppLog
import json.JsonArrayWrapper
import json.JsonException
import json.JsonObject2
import resource.ResourceUtil
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

/**
 * 이미지 사이즈 리사이즈 , 압축
 */
class ImagePlugin : BMCPlugin() {
    /**
     * The request's "param" object, set by dispatchRequest; sendError builds its error data from
     * it, so it is still null if an error happens before dispatch.
     */
    private var param : JsonObject2? = null
    /**
     * Built in handle for each request that has a param; onRequestPermissionsResult compares its
     * request code and shows its denied dialog.
     */
    private var requiredPermissions: PermissionRequester? = null
    private var root = JsonObject2()
    /**
     * Whole request kept by handle so that onRequestPermissionsResult can dispatch it after
     * permission is granted.
     */
    private var data : JsonObject2? = null
    /**
     * Set at the start of handle; media scans and string lookups need it, so no request method may
     * run before handle.
     */
    private lateinit var mActivity : Activity
    /**
     * Controls whether showing and dismissing the progress dialog are posted; a request's
     * "progress" value replaces it and stays for later requests that omit it.
     */
    private var progress = true

    /**
     * Set by exifOrientationToDegrees for mirrored orientations and read by applyFlipOrTransform;
     * this class only ever sets these two flags to true.
     */
    private var isFlip: Boolean = false;
    private var isTrans: Boolean = false;

    /**
     * Divisor for automatic sampling: a source larger than this is decoded with inSampleSize equal
     * to its length divided by this value, so a 26214400-byte file gives 2.
     */
    private var ROAD_BITMAP_LIMIT: Long = 10485760  // byte (10Mb)

    private val REQ_CODE_PERMISSION_EXTERNAL_STORAGE = 142


    /**
     * Uses reflection to copy, from source to target, every EXIF tag named by a public TAG_
     * constant of ExifInterface. Width and length tags are skipped because the target's pixels may
     * have a different size. Tags that are absent in source are left as they are in target.
     */
    private fun copyExifAttributes(source: ExifInterface, target: ExifInterface) {
        for (field in ExifInterface::class.java.fields) {
            if (field.name.startsWith("TAG_")) {
                val tag = try {
                    // Static fields are read with a null receiver; a field whose value is not a
                    // String fails the cast and is skipped.
                    field.get(null) as String
                } catch (e: Exception) {
                    e.printStackTrace()
                    continue
                }
                if (tag == ExifInterface.TAG_IMAGE_LENGTH || tag == ExifInterface.TAG_IMAGE_WIDTH) {
                    continue
                }
                source.getAttribute(tag)?.let { value ->
                    target.setAttribute(tag, value)
                }
            }
        }
    }

    private fun scheduleDismissProgress() {
        if (progress) {
            // Posted to the same handler as showProgress, so the dismiss runs after a show that
            // was posted earlier for the same request.
            handler.post(Runnable { dismissProgress() })
        }
    }

    private fun dismissProgress() {
        if (getSecondaryDialog() != null) {
            getSecondaryDialog()!!.dismiss()
        }
    }

    /**
     * Runs from the denied dialog's positive button and reports a failed result with a "permission
     * denied" message on the stored callback.
     */
    private fun reportPermissionDenied(dialog: DialogInterface?, which: Int) {
        var result: JsonObject2? = null
        try {
            result = JsonObject2()
            result.putBoolean("result", false)
            result.put("error_message", "permission denied")
        } catch (e: JsonException) {
            e.printStackTrace()
        }

        listener!!.onResult("callback", getCallback(), result)
    }

    /**
     * Maps an EXIF orientation code to the clockwise rotation it implies, and mirrored codes also
     * set isFlip or isTrans. For example ORIENTATION_TRANSPOSE gives 90 and sets isTrans, while an
     * unknown code gives 0.
     */
    private fun exifOrientationToDegrees(orientation: Int): Int {
        var degrees = 0
        when (orientation) {
            ExifInterface.ORIENTATION_NORMAL -> degrees = 0
            ExifInterface.ORIENTATION_ROTATE_90 -> degrees = 90
            ExifInterface.ORIENTATION_ROTATE_180 -> degrees = 180
            ExifInterface.ORIENTATION_ROTATE_270 -> degrees = 270
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                degrees = 0
                isFlip = true
            }
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                degrees = 180
                isFlip = true
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                degrees = 90
                isTrans = true
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                degrees = 270
                isTrans = true
            }
        }
        return degrees
    }

    /**
     * Builds one entry per object in "file_path", holding the resolved path, the caller's index,
     * the file size and a detail object. The detail object has the dimensions and, for JPEG files,
     * GPS and orientation. An entry whose inspection throws is still added, with result false, so
     * the list keeps one entry per input.
     */
    private fun getFileInfo(param: JsonObject2): JsonArrayWrapper {
        var result = JsonArrayWrapper()
        var ja1: JsonArrayWrapper = JsonArrayWrapper()

        //Call Back ID
        if (param.has("callback")) {
            // The callback id is stored on the plugin and used by dispatchRequest when it sends
            // the result.
            setCallback(param.getString("callback"))
        }

        if (param.has("file_path")) {
            ja1 = param.getJsonArray("file_path")
        }

        val pathCnt = ja1.length()

        for (i in 0 until pathCnt) {
            val options: BitmapFactory.Options = BitmapFactory.Options()
            // Only the header is read, so outWidth and outHeight are filled without allocating
            // pixels; they are -1 if the file cannot be decoded.
            options.inJustDecodeBounds = true
            val po = ja1.getJsonObject(i)
            val sourcePathType = if (po.has("source_path_type")) po.getString("source_path_type") else ""
            val sourcePath = if (po.has("source_path")) po.getString("source_path") else ""
            val index = if (po.has("index")) po.getString("index") else ""

            val fullPath = FileUtils.resolvePath(sourcePathType, sourcePath)

            val detail = JsonObject2()
            val jo = JsonObject2()
            jo.put("path", fullPath)
            jo.put("detail", detail)
            jo.put("index", index)

            // On success inspectImage has already appended jo to result; a non-null exception
            // means it was not appended.
            val error: Exception? = inspectImage(fullPath, options, detail, jo, result)
            if (error != null) {
                jo.putBoolean("result", false)
                result.add(jo)
                error.printStackTrace()
            }
        }
        return result
    }

    /**
     * Fills jo and detail for one file and appends jo to ja through writeImageSize, returning any
     * exception instead of throwing it.
     */
    private fun inspectImage(fullPath: String, options: BitmapFactory.Options, detail: JsonObject2, jo: JsonObject2, ja: JsonArrayWrapper) : Exception? {
        BitmapFactory.decodeFile(fullPath, options)
        var outWidth = options.outWidth
        var outHeight = options.outHeight
        val file = File(fullPath)
        // The extension comes from the file URI, and only the JPEG family of extensions is opened
        // with ExifInterface, so other files report only size and dimensions.
        val ext: String = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString())
        var latitude : Double = 0.0
        var longitude : Double = 0.0

        try {
            jo.putLong("file_size", if (file.exists()) file.length() else 0L)
            if (!ext.equals("jpg", ignoreCase = true) && !ext.equals("jpeg", ignoreCase = true) && !ext.equals("jpe", ignoreCase = true) && !ext.equals("jfif", ignoreCase = true) && !ext.equals("jif", ignoreCase = true)) {
                jo.putBoolean("result", true)
                return writeImageSize(detail, jo, ja, outWidth, outHeight)
            } else {
                val exif = ExifInterface(fullPath)
                val latStr = exif.getAttribute("GPSLatitudeRef")
                val lonStr = exif.getAttribute("GPSLongitudeRef")
                // A reference of N or E keeps the parsed value positive, S or W negates it, and a
                // missing or other reference gives 0.0; the coordinate itself is read only when
                // its reference matches.
                latitude = if (latStr != null && latStr == "N") parseGpsCoordinate(exif.getAttribute("GPSLatitude")!!) else if (latStr != null && latStr == "S") 0.0 - parseGpsCoordinate(exif.getAttribute("GPSLatitude")!!) else 0.0
                longitude = if (lonStr != null && lonStr == "E") parseGpsCoordinate(exif.getAttribute("GPSLongitude")!!) else if (lonStr != null && lonStr == "W") 0.0 - parseGpsCoordinate(exif.getAttribute("GPSLongitude")!!) else 0.0


                /**********************************************************/
                /* Get Orientation value from EXIF */
                /**********************************************************/
                try {
                    val orientation =
                        exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                    AppLog.info("gallery orientation", orientation.toString())

                    val degree = exifOrientationToDegrees(orientation)
                    AppLog.info("gallery orientation", degree.toString())
                    // For a quarter-turn orientation the stored dimensions are swapped so the
                    // reported width and height match the displayed image: a 4032x3024 file tagged
                    // ROTATE_90 is reported as 3024 wide and 4032 high.
                    if (degree == 90 || degree == 270) {
                        val temp = outHeight
                        outHeight = outWidth
                        outWidth = temp
                    }
                } catch (e: Exception) {
                    // A failure while reading orientation is only logged and leaves the stored
                    // dimensions; only a failure of the logging itself is returned as the error.
                    try {
                        AppLog.error("error", e.toString())
                    } catch (logError: Exception) {
                        return logError
                    }
                }

                detail.putDouble("latitude", latitude)
                detail.putDouble("longitude", longitude)
                // The raw Orientation tag string is stored as read, and it may be null when the
                // file has no such tag.
                detail.put("orientation", exif.getAttribute("Orientation"))
                jo.putBoolean("result", true)
                return writeImageSize(detail, jo, ja, outWidth, outHeight)
            }
        }
        catch (e: Exception) {
            return e
        }
    }

    /**
     * Writes the dimensions into detail and only then appends jo, so ja never receives an entry
     * whose dimensions failed to write.
     */
    private fun writeImageSize(detail: JsonObject2, jo: JsonObject2, ja: JsonArrayWrapper, outWidth: Int, outHeight: Int): Exception? {
        try {
            detail.putInt("width", outWidth)
            detail.putInt("height", outHeight)
            ja.add(jo)
            return null
        } catch (e: Exception) {
            return e;
        }
    }

    /**
     * Converts an EXIF rational degrees,minutes,seconds string to decimal degrees. For
     * "37/1,30/1,3600/100" this gives 37 + 30/60 + 36/3600 = 37.51. A string with fewer than three
     * parts, or a part without a slash, throws, and inspectImage returns that as its error.
     */
    private fun parseGpsCoordinate(value: String): Double {
        val stringDMS = value.split(",", limit = 3).toTypedArray() // auto convert the String to an array
        val stringD: Array<String> = stringDMS[0].split("/", limit = 2).toTypedArray()
        val d0 = stringD[0].toDouble()
        val d1 = stringD[1].toDouble()
        val degrees = d0 / d1

        val stringM: Array<String> = stringDMS[1].split("/", limit = 2).toTypedArray()
        val m0 = stringM[0].toDouble()
        val m1 = stringM[1].toDouble()
        val minutes = m0 / m1

        val stringS: Array<String> = stringDMS[2].split("/", limit = 2).toTypedArray()
        val s0 = stringS[0].toDouble()
        val s1 = stringS[1].toDouble()
        val seconds = s0 / s1

        val coordinate = degrees + minutes / 60 + seconds / 3600
        return coordinate
    }

    /**
     * Re-encodes one image, then shrinks it by one of three rules and returns the path written.
     * With isCopy the output is "<target>/<name>_resize<ext>"; otherwise the source file itself is
     * overwritten. If both sizes are at or below zero, a byte limit applies when imageFileSize is
     * positive. Both sizes positive gives an exact size, and one positive size makes
     * resizeImageToBounds fit the longer side. Exceptions are printed and rethrown.
     */
    private fun resizeImageFile(isCopy: Boolean, sourcePath: String, targetPath: String, imageWidth: Int, imageHeight: Int, compressionRate: Int, imageFileSize: Long, imageSampleSize: Int): String {
        val sourceFileName = sourcePath.substring(sourcePath.lastIndexOf("/") + 1, sourcePath.length)
        var compressFormat = Bitmap.CompressFormat.JPEG
        val destPath = targetPath
        var filePath = sourcePath

        try {
            val extensionIndex = sourceFileName.lastIndexOf(".")
            // A file name without a dot makes lastIndexOf return -1 and this substring throw,
            // which the catch below rethrows.
            val fileName = sourceFileName.substring(0, extensionIndex)
            var fileExtension = sourceFileName.substring(extensionIndex, sourceFileName.length)

            // The format check lowercases the extension, so .PNG and .png both give PNG, and
            // everything else, including .heic, is written as JPEG.
            val extension = fileExtension.lowercase(Locale.getDefault())
            compressFormat =
                if ((extension == ".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG

            // This match is case-sensitive and only renames the output; the bytes are JPEG either
            // way because of the format chosen above.
            if (fileExtension == ".heic") {
                fileExtension = ".jpg"
            }

            if (isCopy) {
                val directory = File(destPath)
                if (!directory.exists()) {
                    directory.mkdirs()
                }

                filePath = "$destPath/${fileName}_resize$fileExtension"
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }

        // The source's EXIF is read before anything is written, since without isCopy the write
        // replaces the source and its tags.
        val exif = try {
            ExifInterface(sourcePath)
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }

        val orientation = try {
            exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }

        try {
            // This first pass writes a full re-encode at compressionRate to filePath. Every later
            // step reads and overwrites that file rather than the source, except
            // resizeImageToBounds.
            val compressed = saveCompressedBitmap(sourcePath, filePath, compressFormat, compressionRate, imageSampleSize )

            if (compressed) {
                val compressedFile = File(filePath)
                var fileSize = if (compressedFile.exists()) compressedFile.length() else 0L

                // Byte-limit mode: nothing more happens when imageFileSize is 0 or the first pass
                // is already small enough.
                if (imageHeight <= 0 && imageWidth <= 0) {
                    if (imageFileSize > 0 && fileSize > imageFileSize) {
                        val options: BitmapFactory.Options = BitmapFactory.Options()
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888
                        options.inScaled = false
                        // Decoded once before the loop and scaled to the final size after it.
                        val bmp = BitmapFactory.decodeFile(filePath, options)

                        var w = 0f
                        var h = 0f
                        // Each pass decodes the current file, scales it to 80 percent of its
                        // current size and rewrites it with the source EXIF, until the file is no
                        // larger than the limit; a 2000x1500 image goes to 1600x1200, then
                        // 1280x960.
                        while (fileSize > imageFileSize) {
                            val bitmap = BitmapFactory.decodeFile(filePath, options)
                            w = (options.outWidth * 0.8).toFloat()
                            h = (options.outHeight * 0.8).toFloat()
                            val resizedBitmap = Bitmap.createScaledBitmap(bitmap, w.toInt(), h.toInt(), true)
                            val out = FileOutputStream(filePath)
                            resizedBitmap.compress(compressFormat, compressionRate, out)
                            resizedBitmap.recycle()
                            out.close()

                            // The pixels were just replaced, so the source tags and orientation
                            // are written again on each pass; decoding does not apply EXIF
                            // rotation, and without the tag the image would display turned.
                            val sourceExif = ExifInterface(filePath)
                            copyExifAttributes(exif, sourceExif)
                            sourceExif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation)
                            sourceExif.saveAttributes()

                            val updatedFile = File(filePath)
                            if (updatedFile.exists()) {
                                fileSize = updatedFile.length()
                            }
                        }

                        // bmp is the first-pass decode, rescaled to the last w and h the loop
                        // reached and written over the loop's result at the same quality.
                        val finalBitmap = Bitmap.createScaledBitmap(bmp, w.toInt(), h.toInt(), true)
                        val out = FileOutputStream(filePath)
                        finalBitmap.compress(compressFormat, compressionRate, out)
                        finalBitmap.recycle()
                        out.close()

                        val targetExif = ExifInterface(filePath)
                        copyExifAttributes(exif, targetExif)
                        targetExif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation)
                        targetExif.saveAttributes()
                    }
                } else {
                    // Both sizes given: the image is scaled to exactly imageWidth by imageHeight,
                    // without keeping its aspect ratio.
                    if ((imageHeight > 0) && (imageWidth > 0)) {
                        var bitmap = BitmapFactory.decodeFile(filePath)
                        val smallerBitmap = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, true)
                        bitmap = smallerBitmap
                        val out = FileOutputStream(filePath)
                        bitmap.compress(compressFormat, compressionRate, out)
                        bitmap.recycle()
                        out.close()
                    } else {
                        // One size given: resizeImageToBounds decodes the source again and writes
                        // to the same path this method built, because both use the same naming
                        // rule for the same inputs, so its return value is not needed here.
                        resizeImageToBounds(isCopy, sourcePath, targetPath, imageWidth, imageHeight, compressionRate, imageSampleSize)
                    }

                    // Tags are copied from the source EXIF read at the start, not from the
                    // intermediate file.
                    val targetExif = ExifInterface(filePath)
                    copyExifAttributes(exif, targetExif)
                    targetExif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation)
                    targetExif.saveAttributes()
                }
            } else {
                // When the first pass failed, no new image was written by this method, and only
                // the tags are rewritten at filePath.
                val targetExif = ExifInterface(filePath)
                copyExifAttributes(exif, targetExif)
                targetExif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation)
                targetExif.saveAttributes()
            }
            // Asks the media scanner to index the written file so it appears in gallery apps.
            MediaScannerConnection.scanFile(
                mActivity,
                arrayOf(filePath), null
            ) { path, uri -> onResizedMediaScanned(path, uri) }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }

        return filePath
    }

    private fun onResizedMediaScanned(path: String?, uri: Uri?) {
    }

    /**
     * Scales an image so that its longer displayed side equals imageWidth, or imageHeight when
     * imageWidth is not positive, and writes it using the same naming rule as resizeImageFile. It
     * returns the source path unchanged if the bounds cannot be read. It swallows any later
     * failure, still returning the path it meant to write.
     */
    private fun resizeImageToBounds(
        isCopy: Boolean,
        sourcePath: String,
        targetPath: String,
        imageWidth: Int,
        imageHeight: Int,
        compressionRate: Int,
        imageSampleSize: Int
    ): String {
        val sourceFileName = sourcePath.substring(
            sourcePath.lastIndexOf("/") + 1,
            sourcePath.length
        )
        var resizePath = sourcePath
        val file = File(sourcePath)

        var bitmap: Bitmap
        var bitmapOrg: Bitmap
        var width = 0
        var height = 0

        try {
            val fis = FileInputStream(file)
            val bounds = BitmapFactory.Options()
            bounds.inJustDecodeBounds = true
            // Bounds-only decode; width and height come out as -1 if the stream is not an image.
            BitmapFactory.decodeStream(fis, null, bounds)
            fis.close()
            width = bounds.outWidth
            height = bounds.outHeight
        } catch (e3: Exception) {
            e3.printStackTrace()
            return resizePath
        }


        var rotate = 0
        var orientation : Int
        try {
            val ei = ExifInterface(sourcePath)
            orientation =
                ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            AppLog.info("gallery orientation", orientation.toString())

            rotate = exifOrientationToDegrees(orientation)
            AppLog.info("gallery orientation", rotate.toString())
            // Dimensions are swapped for quarter turns so the limit below is applied to the image
            // as displayed.
            if (rotate == 90 || rotate == 270) {
                val temp = height
                height = width
                width = temp
            }
        } catch (e: Exception) {
            try {
                AppLog.error("error", e.toString())
            } catch (logError: Exception) {
                logError.printStackTrace()
                return resizePath
            }
        }

        try {
            val limitWidth: Int
            val limitHeight: Int

            // With width 4000, height 3000 and imageWidth 1000, the landscape branch gives
            // limitHeight 1000 and ratio (4000-1000)/4000 = 0.75, so limitWidth = 3000 - 2250 =
            // 750. A 3000x4000 portrait gives limitWidth 1000 and limitHeight 750. The destination
            // rectangle below uses limitHeight as its width and limitWidth as its height.
            if (imageWidth > 0) {
                if (width > height) {
                    limitHeight = imageWidth
                    val widthRatio: Float = (width.toFloat() - limitHeight.toFloat()) / width
                    limitWidth = (height - height * widthRatio).toInt()
                } else {
                    limitWidth = imageWidth
                    val heightRatio: Float = (height.toFloat() - limitWidth.toFloat()) / height
                    limitHeight = (width - width * heightRatio).toInt()
                }
            } else {
                if (width > height) {
                    limitHeight = imageHeight
                    val widthRatio: Float = (width.toFloat() - limitHeight.toFloat()) / width
                    limitWidth = (height - height * widthRatio).toInt()
                } else {
                    limitWidth = imageHeight
                    val heightRatio: Float = (height.toFloat() - limitWidth.toFloat()) / height
                    limitHeight = (width - width * heightRatio).toInt()
                }
            }

            val fis = FileInputStream(file)
            val options = BitmapFactory.Options()

            // An explicit sample size wins; otherwise large files are subsampled by their size
            // divided by ROAD_BITMAP_LIMIT, so the decoded bitmap may be smaller than width by
            // height.
            if (imageSampleSize != 0) {
                options.inSampleSize = imageSampleSize
            } else if (file.length() > ROAD_BITMAP_LIMIT) {
                options.inSampleSize = (file.length() / ROAD_BITMAP_LIMIT).toInt()
            } else {
                options.inSampleSize = 1
            }

            // use closes the stream even if decoding throws; a null decode fails the !! and lands
            // in the catch below.
            bitmapOrg = fis.use { BitmapFactory.decodeStream(it, null, options) }!!
            bitmap = bitmapOrg
            val matrix = Matrix()
            matrix.setRotate(rotate.toFloat())

            // setRectToRect replaces the whole matrix, including the rotation set just before,
            // with a scale and translate that fit width by height inside the limit rectangle while
            // keeping the aspect ratio. For 4000x3000 fitted into 1000x750, both scale entries are
            // 0.25.
            matrix.setRectToRect(
                RectF(
                    0f,
                    0f,
                    width.toFloat(),
                    height.toFloat()
                ),
                RectF(
                    0f,
                    0f,
                    limitHeight.toFloat(),
                    limitWidth.toFloat()
                ),
                Matrix.ScaleToFit.CENTER
            )


            val value = FloatArray(9)
            matrix.getValues(value)

            orientation = ExifInterface(sourcePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )

            // Only the scale entries are used, multiplied by the bound dimensions, so the output
            // size does not depend on any subsampling. For a quarter turn where width is not the
            // larger side, the factors are applied to height and then width.
            bitmap = if ((rotate == 90) || (rotate == 270)) {
                if (width > height) {
                    Bitmap.createScaledBitmap(
                        bitmapOrg,
                        (value[Matrix.MSCALE_X] * width).toInt(),
                        (value[Matrix.MSCALE_Y] * height).toInt(),
                        true
                    )
                } else {
                    Bitmap.createScaledBitmap(
                        bitmapOrg,
                        (value[Matrix.MSCALE_X] * height).toInt(),
                        (value[Matrix.MSCALE_Y] * width).toInt(),
                        true
                    )
                }
            } else {
                Bitmap.createScaledBitmap(
                    bitmapOrg,
                    (value[Matrix.MSCALE_X] * width).toInt(),
                    (value[Matrix.MSCALE_Y] * height).toInt(),
                    true
                )
            }


            // Output naming matches resizeImageFile: a .heic name is written as .jpg, and isCopy
            // puts the "_resize" file in targetPath.
            val extensionIndex = sourceFileName.lastIndexOf(".")
            val fileName = sourceFileName.substring(0, extensionIndex)
            var fileExtension = sourceFileName.substring(extensionIndex, sourceFileName.length)

            if (fileExtension == ".heic") {
                fileExtension = ".jpg"
            }

            if (isCopy) {
                val directory = File(targetPath)
                if (!directory.exists()) {
                    directory.mkdirs()
                }

                resizePath = "$targetPath/${fileName}_resize$fileExtension"
            }

            val out = FileOutputStream(resizePath)
            // PNG is chosen by a case-insensitive match on the extension, as in resizeImageFile.
            val compressFormat = if (fileExtension.equals(".PNG", ignoreCase = true)) {
                Bitmap.CompressFormat.PNG
            } else {
                Bitmap.CompressFormat.JPEG
            }
            bitmap.compress(
                compressFormat,
                compressionRate, out
            )
            bitmap.recycle()
            out.close()

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return resizePath
    }

    /**
     * Reads the shared resize options once and runs resizeImageFile for each entry of
     * "image_paths", collecting the origin and target paths. An exception from any image stops the
     * loop and propagates after the progress dismiss is posted, so no partial list is returned.
     */
    private fun resizeImages(param: JsonObject2): JsonArrayWrapper {
        var width = 0
        var height = 0
        var compressionRate = 0
        var sampleSize = 0
        var fileSize: Long = 0
        val result = JsonArrayWrapper()
        var filePath = ""
        var resizeFilePath = ""
        var sourcePathType = ""
        var sourcePath = ""

        if (param.has("callback")) {
            setCallback(param.getString("callback"))
        }

        val imagePaths =
            if (param.has("image_paths")) param.getJsonArray("image_paths") else JsonArrayWrapper()
        val isCopy = if (param.has("copy_flag")) param.getBoolean("copy_flag") else false
        if (param.has("progress")) {
            progress = param.getBoolean("progress")
        }

        // width, height and compress_rate accept a number or a numeric string; a value of another
        // type, or an empty string, leaves 0.
        if (param.has("width")) {
            val value = param.get("width")
            if (value is Double) {
                width = param.getDouble("width").toInt()
            } else if (value is Int) {
                width = param.getInt("width")
            } else if (value is String && param.getString("width") != "") {
                width = param.getString("width").toInt()
            }
        }

        if (param.has("height")) {
            val value = param.get("height")
            if (value is Double) {
                height = param.getDouble("height").toInt()
            } else if (value is Int) {
                height = param.getInt("height")
            } else if (value is String && param.getString("height") != "") {
                height = param.getString("height").toInt()
            }
        }

        if (param.has("compress_rate")) {
            val value = param.get("compress_rate")
            // A fractional rate is read as a 0 to 1 fraction, so 0.8 becomes quality 80, while an
            // integer or string is taken as the quality itself.
            if (value is Double) {
                compressionRate = (param.getDouble("compress_rate") * 100).toInt()
            } else if (value is Int) {
                compressionRate = param.getInt("compress_rate")
            } else if (value is String && param.getString("compress_rate") != "") {
                compressionRate = param.getString("compress_rate").toInt()
            }
        }

        // file_size is the byte limit for the shrinking loop in resizeImageFile; 0 disables it.
        if (param.has("file_size")) {
            val value = param.get("file_size")
            if (value is Long) {
                fileSize = param.getLong("file_size")
            } else if (value is Int) {
                fileSize = param.getInt("file_size").toLong()
            } else if (value is String && param.getString("file_size") != "") {
                fileSize = param.getString("file_size").toLong()
            }
        }

        if (param.has("sampleSize")) {
            sampleSize = param.getInt("sampleSize")
        }

        var targetPathType = ""
        var targetPath  = ""
        if (param.has("target_path_type")) {
            targetPathType = param.getString("target_path_type")
        }

        if (param.has("target_path")) {
            targetPath = param.getString("target_path")
        }
        // One target directory is resolved for all images, and it is used only when copy_flag is
        // true.
        val targetFilePath: String = FileUtils.resolvePath(targetPathType, targetPath)
        showProgress()
        try {

        val pathCnt = imagePaths.length()

        for (i in 0 until pathCnt) {
            val po = imagePaths.getJsonObject(i)
            sourcePathType = if (po.has("source_path_type")) po.getString("source_path_type") else ""
            sourcePath = if (po.has("source_path")) po.getString("source_path") else ""

            val fullPath: String = FileUtils.resolvePath(sourcePathType, sourcePath)

            filePath = fullPath
            resizeFilePath = resizeImageFile(isCopy, filePath, targetFilePath, width, height, compressionRate, fileSize, sampleSize  )

            val jo = JsonObject2()
            jo.put("origin_path", filePath)
            jo.put("target_path", resizeFilePath)
            result.add(jo)
        }

        } finally {
            scheduleDismissProgress()
        }
        return result
    }

    /**
     * Mirrors the bitmap for mirrored EXIF orientations: "flip" scales x by -1 for a left-right
     * mirror, and "tran" scales y by -1 for a top-bottom mirror. For NORMAL and ROTATE_180 the
     * mirror depends on isFlip, and for quarter turns on isTrans, both set by earlier
     * exifOrientationToDegrees calls.
     */
    private fun applyFlipOrTransform(bitmap: Bitmap?, orientation: Int): Bitmap? {
        var bitmap = bitmap

        var flip_tran = "none"
        when (orientation) {
            ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_ROTATE_180 -> {
                flip_tran = if (isFlip) "flip" else "none"
            }
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL, ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                flip_tran = "flip"
            }
            ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_TRANSVERSE -> {
                flip_tran = "tran"
            }
            ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_270 -> {
                flip_tran = if (isTrans) "tran" else "none"
            }
        }


        if (bitmap != null) {
            val m: Matrix = Matrix()
            if (flip_tran == "flip") {
                m.setScale(-1f, 1f)
            } else if (flip_tran == "tran") {
                m.setScale(1f, -1f)
            }
            try {
                // With an identity matrix createBitmap can return the same bitmap, so the source
                // is recycled only when a new one was made; on OutOfMemoryError the input is
                // returned unchanged.
                val newBm: Bitmap =
                    Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, false)
                if (bitmap != newBm) {
                    bitmap.recycle()
                    bitmap = newBm
                }
            } catch (ignored: OutOfMemoryError) {
            }
        }
        return bitmap
    }

    /**
     * Rotates clockwise by degree about the center, and createBitmap sizes the result to the
     * rotated bounds, so 90 turns a 400x300 bitmap into 300x400. Zero degrees or a null bitmap
     * returns the input.
     */
    private fun rotateBitmap(bitmap: Bitmap?, degree: Int): Bitmap? {
        var bitmap = bitmap
        if ((degree != 0) && (bitmap != null)) {
            val m = Matrix()
            m.setRotate(degree.toFloat(), bitmap.width.toFloat() / 2, bitmap.height.toFloat() / 2)
            try {
                val newBm: Bitmap =
                    Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
                if (bitmap != newBm) {
                    bitmap.recycle()
                    bitmap = newBm
                }
            } catch (ignored: OutOfMemoryError) {
            }
        }
        return bitmap
    }

    /**
     * Writes a rotated and possibly mirrored JPEG copy of the source to target_path and returns
     * result and path. The pixels are first turned upright from the source's EXIF orientation,
     * then turned back by the requested "orientation" code and mirrored for that code. That code
     * is stored in the output's Orientation tag. Only IOException becomes result false, and other
     * exceptions reach dispatchRequest.
     */
    private fun rotateImage(param: JsonObject2): JsonObject2 {
        val result = JsonObject2()
        var sourcePathType = ""
        var targetPathType = ""
        var sourcePath = ""
        var targetPath = ""

        var orientation = 1

        //Call Back ID
        if (param.has("callback")) {
            setCallback(param.getString("callback"))
        }

        if (param.has("source_path_type")) {
            sourcePathType = param.getString("source_path_type")
        }
        if (param.has("source_path")) {
            sourcePath = param.getString("source_path")
        }
        if (param.has("target_path_type")) {
            targetPathType = param.getString("target_path_type")
        }
        if (param.has("target_path")) {
            targetPath = param.getString("target_path")
        }
        if (param.has("orientation")) {
            // orientation is an EXIF orientation code given as a string; a non-numeric value
            // throws NumberFormatException.
            orientation = param.getString("orientation").toInt()
        }

        sourcePath = FileUtils.resolvePath(sourcePathType, sourcePath)
        targetPath = FileUtils.resolvePath(targetPathType, targetPath)

        try {
            /**********************************************************/
            // Get Orientation value from EXIF
            /**********************************************************/
            val ei = ExifInterface(sourcePath)
            
            val orientationData = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            // This call and the one below may set isFlip or isTrans, which applyFlipOrTransform
            // reads.
            val degree = exifOrientationToDegrees(orientationData)

            /**********************************************************/
            //Rotate Original Bitmap
            /**********************************************************/
            val originalBitmap = BitmapFactory.decodeFile(sourcePath)

            //Rotate Bitmap with Etc offset
            val originRotateBm: Bitmap? = rotateBitmap(originalBitmap, degree)


            //Rotate Bitmap with etc Degree
            var nextRotateBm: Bitmap? = originRotateBm
            val etcDegree = exifOrientationToDegrees(orientation)

            if (etcDegree != 0) {
                // Example: a source tagged ROTATE_90 is first turned 90 degrees, and with
                // orientation 3 (ROTATE_180) it is turned a further 360 - 180 = 180, 270 in total.
                nextRotateBm = rotateBitmap(originRotateBm, (360 - etcDegree))
            }


            //Compress With Flip and Transpose
            val curBm: Bitmap? = applyFlipOrTransform(nextRotateBm, orientation)

            val destFileName = targetPath
            // Everything up to and including the last slash is the directory, which is created if
            // missing before the file is opened.
            val directoryPath: String = destFileName.substring(0, destFileName.lastIndexOf("/") + 1) // 경로만 추출

            val directory = File(directoryPath)
            if (!directory.exists()) {
                directory.mkdirs()
            }

            if (curBm == null) throw IOException("Cannot decode image")
            val out = FileOutputStream(destFileName)
            // Always written as JPEG at quality 100, whatever the extension of the target name.
            curBm!!.compress(Bitmap.CompressFormat.JPEG, 100, out)

            curBm.recycle()
            out.close()

            val targetExif = ExifInterface(destFileName)
            copyExifAttributes(ei, targetExif)
            // Source tags are copied, then Orientation is set to the requested code, so for
            // rotation codes a viewer that honors EXIF undoes the counter-rotation applied above.
            targetExif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation)
            targetExif.saveAttributes()

            MediaScannerConnection.scanFile(
                mActivity,
                arrayOf(destFileName), null
            ) { path, uri -> onRotatedMediaScanned(path, uri) }

            result.putBoolean("result", true)
            result.put("path", destFileName)
        } catch (e: IOException) {
            e.printStackTrace()
            result.putBoolean("result", false)
            result.put("path", "")
        }

        return result
    }

    private fun onRotatedMediaScanned(path: String?, uri: Uri?) {
    }

    private fun showProgress() {
        if (progress) {
            handler.post(Runnable { showConvertingMessage() })
        }
    }

    /**
     * Shows the secondary dialog as a ProgressDialog with an empty title and the
     * txt_image_converting string; nothing is shown when there is no such dialog.
     */
    private fun showConvertingMessage() {
        if (getSecondaryDialog() != null) {
            getSecondaryDialog()!!.setTitle("")
            val message = mActivity.getString(
                ResourceUtil.getStringId(
                    mActivity,
                    "txt_image_converting"
                )
            )
            (getSecondaryDialog() as ProgressDialog).setMessage(message)
            (getSecondaryDialog() as ProgressDialog).show()
        }
    }

    /**
     * Decodes the source, optionally subsampled, and writes it to targetPath in format at quality,
     * returning whether compress succeeded. For JPEG output the source's orientation code is
     * written into the new file, since decoding keeps the stored pixel layout. Failures are
     * printed and reported as false, and a null decode returns false before the target is opened.
     */
    private fun saveCompressedBitmap(
        sourcePath: String,
        targetPath: String,
        format: Bitmap.CompressFormat,
        quality: Int,
        imageSampleSize: Int
    ): Boolean {
        var saved = false

        try {
            val exif = ExifInterface(sourcePath)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

            val options: BitmapFactory.Options = BitmapFactory.Options()
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            options.inScaled = false

            // Same sampling rule as resizeImageToBounds, except that a missing source counts as
            // length 0 and so gets sample size 1.
            if (imageSampleSize != 0) {
                options.inSampleSize = imageSampleSize
            } else{
                val sourceFile = File(sourcePath)
                val fileLength = if (sourceFile.exists()) sourceFile.length() else 0L
                if ((fileLength > ROAD_BITMAP_LIMIT)) {
                    options.inSampleSize = (fileLength / ROAD_BITMAP_LIMIT).toInt()
                } else {
                    options.inSampleSize = 1
                }
            }

            var bitmap = BitmapFactory.decodeFile(sourcePath, options) ?: return saved
            val out = FileOutputStream(targetPath)
            saved = bitmap.compress(format, quality, out)

            bitmap.recycle()
            out.close()

            if ((format == Bitmap.CompressFormat.JPEG)) {
                val targetExif = ExifInterface(targetPath)
                targetExif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation)
                targetExif.saveAttributes()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return saved
    }

    /**
     * Entry point for a request: it picks READ_EXTERNAL_STORAGE below API 33 and READ_MEDIA_IMAGES
     * from then on. It builds a requester whose close button reports permission denied. It
     * dispatches at once only if ensurePermissions returns true; otherwise dispatch is left to
     * onRequestPermissionsResult. A request without "param" does nothing, and any exception is
     * sent as an error event.
     */
    override fun handle(data: JsonObject2?) {
        try {
            mActivity = activity!!
            this.data = data
            if (data!!.has("param")) {
                val permissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                else
                    arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
                requiredPermissions = PermissionRequester.PermissionRequestBuilder(
                    mActivity,
                    REQ_CODE_PERMISSION_EXTERNAL_STORAGE,
                    *permissions
                ).apply { fragment = getFragment(); plugin = this@ImagePlugin; deniedMessage =
                    mActivity.getString(
                        ResourceUtil.getStringId(
                            mActivity,
                            "txt_required_permission_guide"
                        )
                    )
                }.setPositiveButton(mActivity.getString(
                    ResourceUtil.getStringId(
                        mActivity,
                        "txt_close"
                    )
                )) { dialog, which -> reportPermissionDenied(dialog, which) }.build()
                if (requiredPermissions!!.ensurePermissions()) {
                    dispatchRequest(data)
                }
            }

        } catch (ex: Exception) {
            sendError(ex)
        }

    }

    /** Prints ex and sends the page the "error" event built from this request's param. */
    private fun sendError(ex: Exception) {
        ex.printStackTrace()
        try {
            val error: JsonObject2 = BMCUtil.buildErrorData(param, ex.message)
            listener!!.onResult("error", "", error)
        } catch (e: JsonException) {
            e.printStackTrace()
        }
    }

    /**
     * Only the first grant result is checked: a grant dispatches the stored request, and a denial
     * shows the requester's denied dialog, whose button sends the failed result.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == requiredPermissions!!.getRequestCode()) when {
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED -> {
                try {
                    dispatchRequest(data)
                } catch (ex: Exception) {
                    sendError(ex)
                }
            }
            else -> {
                requiredPermissions!!.showDeniedDialog()
            }
        }
    }

    /**
     * Routes on the request's "id" and ends with one callback on the id stored by the handler
     * methods. The "param" sub-object is kept in the param field for sendError. GET_FILE_INFO and
     * GET_IMAGE_INFO share getFileInfo, and an unknown id sends an empty result object. Exceptions
     * are not caught here, and handle or onRequestPermissionsResult report them.
     */
    fun dispatchRequest(param : JsonObject2?) {
        val type = param!!.getString("id")
        var result : JsonArrayWrapper = JsonArrayWrapper()
        var resultObject : JsonObject2 = JsonObject2()

        this.param = param.getJsonObject("param")
        if(type!=null){
            when(type){
                "RESIZE_IMAGE"-> {
                    result = resizeImages(this.param!!)
                    resultObject.putBoolean("result", true)
                    resultObject.put("list", result)
                }
                "ROTATE_IMAGE"-> {
                    // Rotation posts the progress dialog here, while resizeImages does it inside;
                    // the finally posts the dismiss even if rotateImage throws.
                    showProgress()
                    try {
                        resultObject = rotateImage(this.param!!)
                    } finally {
                        scheduleDismissProgress()
                    }
                }
                "GET_FILE_INFO"-> {
                    result = getFileInfo(this.param!!)
                    resultObject.putBoolean("result", true)
                    resultObject.put("list", result)
                }
                "GET_IMAGE_INFO"-> {
                    result = getFileInfo(this.param!!)
                    resultObject.putBoolean("result", true)
                    resultObject.put("list", result)
                }
            }
        }
        listener!!.onResult("callback",getCallback(),resultObject)
    }
}
