/*
 * Shows one image full screen from a file path passed in the intent, with an optional close
 * button, and returns a JSON result when it closes. onCreate pads the content for the system bars
 * and hides the header. loadImage then decodes the file into an ImageViewerTouch in the main view,
 * and addCloseButton fills the bottom view. The result flag becomes true only when decoding
 * produced a bitmap. onBackPressed reports that flag with the path, plus an error object on
 * failure. onDestroy releases the viewer and recycles the bitmap.
 */
package com.galvetia.bizmob.core.view.image

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Environment
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import json.JsonException
import json.JsonObject2
import log.AppLog
import storage.StoragePaths
import resource.AssetDrawables
import resource.ResourceUtil
import java.io.File
import java.io.IOException

class ImageViewerActivity : Activity() {
    /**
     * The tag is this instance's toString(), so it differs between instances.
     */
    private val TAG: String = toString()

    private var filePath: String? = null

    private var iv: ImageViewerTouch? = null
    private var bm: Bitmap? = null

    /**
     * Stays false unless loadImage decodes a bitmap; onBackPressed reports it.
     */
    private var result = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must come before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.setContentView(ResourceUtil.getLayout(this, "activity_image_viewer"))

        // Pads the root content by the system bar insets so the image and buttons are not drawn
        // under the status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(android.R.id.content)!!) { v, insets -> applyWindowInsets(v, insets) }

        val headerView: View = findViewById<View>(ResourceUtil.getId(this, "header_view")) as LinearLayout
        val mainView = findViewById<View>(ResourceUtil.getId(this, "main_view")) as LinearLayout
        val bottomView = findViewById<View>(ResourceUtil.getId(this, "bottom_view")) as LinearLayout

        headerView.visibility = View.GONE

        loadImage(mainView)
        addCloseButton(bottomView)
    }

    private fun applyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
        return insets
    }

    override fun onDestroy() {
        // The viewer is released before the bitmap is recycled, so it no longer draws a recycled
        // bitmap.
        iv?.release()
        iv = null

        if (bm != null) {
            bm!!.recycle()
        }

        super.onDestroy()
    }

    /**
     * Sets the held bitmap on the viewer again without decoding the file.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (bm != null) {
            iv!!.setImageBitmap(bm)
        }

        super.onConfigurationChanged(newConfig)
    }

    protected fun loadImage(baseLayout: LinearLayout) {
        try {
            var hasOrientation = false

            val intent = intent

            // When both extras are present, imgName wins over imgPath.
            if (intent.hasExtra("imgName")) {
                filePath = intent.getStringExtra("imgName")
                AppLog.info(TAG, "imgName::$filePath")
                iv = ImageViewerTouch(this)

                // Names outside app data and external storage are relative to the base storage path
                val path = if (filePath!!.startsWith(applicationInfo.dataDir))
                    filePath
                else if (!filePath!!.startsWith(Environment.getExternalStorageDirectory().absolutePath))
                    // For example, "photos/a.jpg" becomes the base path plus "/photos/a.jpg".
                    StoragePaths.getBasePath() + "/" + filePath
                else
                    filePath

                val options = BitmapFactory.Options()

                // Files under 1 MiB (1,048,576 bytes) decode at full size. Larger files decode at
                // half width and height, so a 4000x3000 image becomes 2000x1500. A missing file
                // has length 0, and decodeFile then returns null.
                if (File(path).length() < (1024 * 1024)) {
                    options.inSampleSize = 1
                } else {
                    options.inSampleSize = 2
                }

                // decodeFile returns null when the file cannot be decoded, which leaves result
                // false.
                bm = BitmapFactory.decodeFile(path, options)
                iv!!.setImageBitmap(bm)
                baseLayout.addView(iv, LinearLayout.LayoutParams(-1, -1))
            } else if (intent.hasExtra("imgPath")) {
                filePath = intent.getStringExtra("imgPath")
                AppLog.info(TAG, "imgPath::$filePath")
                iv = ImageViewerTouch(this)
                val options = BitmapFactory.Options()

                // A null imgPath extra makes File throw here, and the catch below leaves result
                // false.
                if (File(filePath).length() < (1024 * 1024)) {
                    options.inSampleSize = 1
                } else {
                    options.inSampleSize = 2
                }

                bm = BitmapFactory.decodeFile(filePath, options)
                iv!!.setImageBitmap(bm)
                baseLayout.addView(iv, LinearLayout.LayoutParams(-1, -1))
            }

            if (intent.hasExtra("orientation")) {
                val orientation = intent.getStringExtra("orientation")

                if (intent.hasExtra("orientation")) {
                    // Prefixes are checked first, so "landscape" maps to fixed landscape.
                    // "sensorLandscape" does not start with "land", so it reaches its own branch.
                    if (orientation!!.startsWith("land")) {
                        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

                        hasOrientation = true
                    } else if (orientation.startsWith("portrait")) {
                        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

                        hasOrientation = true
                    } else if (orientation == "sensorLandscape") {
                        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

                        hasOrientation = true
                    } else if (orientation == "sensorPortrait") {
                        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

                        hasOrientation = true
                    }
                }
            }

            // Unknown or absent orientation values fall back to unspecified.
            if (!hasOrientation) {
                this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }

            if (bm != null) {
                result = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    protected fun addCloseButton(baseLayout: LinearLayout) {
        val intent = intent

        if (intent.getBooleanExtra("useCloseButton", false)) {
            val wrapperLayout = LinearLayout(this)
            // The wrapper is 70 raw pixels tall and pushes its button to the right.
            val wrapperLayoutParams = LinearLayout.LayoutParams(-1, 70)
            wrapperLayout.gravity = Gravity.RIGHT

            var image: BitmapDrawable? = null

            try {
                // An IOException leaves image null, which selects the text button below.
                image = AssetDrawables.getDrawable("native/imageview_close.png", this) as BitmapDrawable?
                image!!.setTargetDensity(480)
            } catch (e: IOException) {
                e.printStackTrace()
            }

            if (image == null) {
                val closeButton = Button(this)
                closeButton.text = "X"

                val buttenLayoutParams = LinearLayout.LayoutParams(-2, -2)
                buttenLayoutParams.setMargins(0, 10, 10, 0)

                closeButton.setOnClickListener { v -> onTextCloseClick(v) }
                closeButton.setBackgroundColor(Color.argb(200, 150, 150, 150))
                wrapperLayout.addView(closeButton, buttenLayoutParams)
            } else {
                val closeButton = ImageButton(this)
                // Converts 15 dp to pixels; at density 3.0 that gives 45 px.
                val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, resources.displayMetrics).toInt()

                val buttenLayoutParams = LinearLayout.LayoutParams(size, size)
                buttenLayoutParams.setMargins(0, 10, 10, 0)

                closeButton.setOnClickListener { v -> onImageCloseClick(v) }
                closeButton.setPadding(0, 10, 10, 0)
                closeButton.imageAlpha = 200
                wrapperLayout.addView(closeButton, buttenLayoutParams)
                closeButton.background = image
            }

            baseLayout.addView(wrapperLayout, wrapperLayoutParams)
        }
    }

    private fun onTextCloseClick(v: View?) {
        onBackPressed()
    }

    private fun onImageCloseClick(v: View?) {
        onBackPressed()
    }

    /**
     * Finishes with RESULT_OK in every case. A success sends {"result":true,"file_path":…}. A
     * failure also adds an error object with code PLG001.
     */
    override fun onBackPressed() {
        try {
            val intent = Intent()
            val resultMap = JsonObject2()
            resultMap.put("result", result)
            resultMap.put("file_path", filePath)

            if (!result) {
                val errorMap = JsonObject2()
                errorMap.put("code", "PLG001")
                errorMap.put("message", "Unknown error")
                resultMap.put("error", errorMap)
            }

            intent.putExtra("message", resultMap.toString())
            setResult(RESULT_OK, intent)
            finish()
        } catch (e: JsonException) {
            e.printStackTrace()
        }
    }
}
