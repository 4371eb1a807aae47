/*
 * Shows a drawing pad in which the user signs, then returns the drawing as a 1-bit BMP to the
 * calling activity. onCreate reads the size, orientation and target path extras, sizes the pad
 * with updateViewSize, stores a default PLG001 failure result, and builds the button row and the
 * pad by hand. SignaturePad draws touch strokes into its own bitmap using the activity's shared
 * mPaint. On save, the pad is scaled to the requested width and height and encoded by the
 * BmpEncoder companion. The bytes are written to target_path if one is usable, and returned
 * Base64-encoded in a JSON "message" extra; cancel and back return an ERR002 result instead.
 */
package com.galvetia.bizmob.core.view.signature

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Base64
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

import json.JsonException
import json.JsonObject2

import resource.ResourceUtil

/**
 * Name of the preferred pad background drawable; onCreate falls back to "signpad_background" when
 * ResourceUtil reports id 0 for this name.
 */
private const val DRAWABLE_NAME_BG = "lotte_signpad_bg"

class SignatureActivity : Activity() {

    /**
     * Stroke paint shared with SignaturePad; it is assigned late in onCreate, but it is first read
     * in touch and draw callbacks, which run after onCreate.
     */
    private lateinit var mPaint: Paint
    private lateinit var myView: SignaturePad

    /**
     * Optional output file path from the "target_path" extra; an empty value means the BMP is only
     * returned as Base64 and never written to disk.
     */
    private var target_path: String? = ""
    /**
     * Orientation name from the extra; updateViewSize compares it by exact string equality, while
     * onCreate uses substring checks.
     */
    private var orientation = "land"
    /**
     * Size in pixels of the saved image and the aspect ratio of the on-screen pad; 128x64 unless
     * the intent overrides it.
     */
    private var width = 128
    private var height = 64
    /**
     * On-screen pad size computed by updateViewSize; SignaturePad allocates its bitmap at this
     * size, so it must be set before the pad is constructed.
     */
    private var view_width = 128
    private var view_height = 64

    private val onClick = View.OnClickListener { view ->
        this@SignatureActivity.onButtonClick(view)
    }

    /**
     * Fits the pad to the display while keeping the width:height ratio of the requested image,
     * using integer division, so results are truncated.
     */
    private fun updateViewSize(context: Context) {
        val wm = context
            .getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        val width  = size.x
        val height = size.y
        val smaller: Int
        val bigger : Int
        var window_width : Int
        var window_height: Int
        // Takes the display's short and long sides regardless of current rotation, because the
        // requested orientation may not have taken effect yet.
        if (width > height) {
            smaller = height
            bigger  = width
        } else {
            smaller = width
            bigger  = height
        }

        when (orientation) {
            "land"          , "sensorLandscape" -> {
                // Landscape uses 75% of the long side; e.g. display 1080x1920 with 128x64 gives
                // width 1440 and height 64*1440/128 = 720.
                window_width  = bigger * 75 / 100
                window_height = this.height * window_width / this.width
            }
            "portrait"      , "sensorPortrait"  -> {
                if (this.width > this.height) {
                    // Otherwise the requested image's longer dimension gets the short display side
                    // minus 60 pixels; e.g. 1080 wide, 128x64 gives 1020 by 510.
                    window_width  = smaller - 60
                    window_height = this.height * window_width / this.width
                } else {
                    window_height = smaller - 60
                    window_width  = this.width * window_height / this.height
                }
            }
            else -> {
                if (this.width > this.height) {
                    window_width  = smaller - 60
                    window_height = this.height * window_width / this.width
                } else {
                    window_height = smaller - 60
                    window_width  = this.width * window_height / this.height
                }
            }
        }
        this.view_width  = window_width
        this.view_height = window_height
    }

    /**
     * Dispatches button clicks by comparing the view id with ids looked up by name through
     * ResourceUtil, since the buttons are created in code with those ids.
     */
    private fun onButtonClick(view: View) {
        val viewId = view.id

        if (viewId == ResourceUtil.getId(this, "signpad_btn_save")) {
            // The drawing cache holds the rendered view, including the white fill from onDraw, so
            // blank areas are pure white when encoded.
            myView.isDrawingCacheEnabled = true
            myView.buildDrawingCache()
            // Filtered scaling to the requested size can create grey edge pixels; the monochrome
            // encoder turns every pixel that is not exactly white into black.
            val bitmap = Bitmap.createScaledBitmap(
                myView.drawingCache, this.width, this.height, true
            )
            try {
                val result = encode2(bitmap, 1)
                // The path is split at its last slash; e.g. "/data/x/sign.bmp" creates "/data/x"
                // if missing and writes "sign.bmp", while "sign.bmp" or "/sign.bmp" (index -1 or
                // 0) writes no file.
                if (target_path!!.isNotEmpty()) {
                    val index  = target_path!!.lastIndexOf('/')
                    val string = if (index > 0) target_path!!.substring(index + 1) else ""
                    if (index > 0) {
                        val dir = target_path!!.substring(0, index)
                        val file_path = java.io.File(dir)
                        if (!file_path.exists()) {
                            file_path.mkdirs()
                        }
                    }
                    if (string.isNotEmpty()) {
                        java.io.FileOutputStream(java.io.File(target_path)).use { output ->
                            output.write(result)
                        }
                    }
                }
                // The result JSON carries the BMP as single-line Base64 plus the path string, even
                // when no file was written.
                val signResult = String(
                    Base64.encode(result, Base64.NO_WRAP)
                )

                val main_intent = Intent()
                main_intent.putExtra("action", "OPEN_SIGNATURE")
                val message = JsonObject2()
                message.putBoolean("result", true)
                message.put("sign_data", signResult)
                message.put("file_path", target_path)
                main_intent.putExtra("message", message.toString())
                this@SignatureActivity.setResult(Activity.RESULT_OK, main_intent)
                this@SignatureActivity.finish()
                System.gc()
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        } else if (viewId == ResourceUtil.getId(this, "signpad_btn_cancel")) {
            // Cancel returns RESULT_CANCELED with code ERR002, the same message onBackPressed
            // builds.
            val message = JsonObject2()
            try {
                message.putBoolean("result", false)
                val error = JsonObject2()
                error.put("code"   , "ERR002")
                error.put("message", "User canceled")
                message.put("error", error)
            } catch (exception: JsonException) {
                exception.printStackTrace()
            }
            // The launching intent is reused as result data, so it also carries the "action" extra
            // that onCreate added.
            this@SignatureActivity.intent.putExtra("message", message.toString())
            this@SignatureActivity.setResult(Activity.RESULT_CANCELED, this@SignatureActivity.intent)
            this@SignatureActivity.finish()
            System.gc()
        } else if (viewId == ResourceUtil.getId(this, "signpad_btn_erase")) {
            // Erasing only clears the stroke bitmap; a stroke in progress in mPath is not touched.
            runOnUiThread { clearCanvas() }
        }
    }

    /**
     * Clears the bitmap to transparent; onDraw paints white beneath it, so the pad shows white
     * again after invalidate.
     */
    private fun clearCanvas() {
        myView.mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        myView.invalidate()
    }

    /**
     * Pads the content view by the system bar insets so the layout is not drawn under status or
     * navigation bars, and passes the insets on unconsumed.
     */
    private fun applyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

        v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
        return insets
    }

    /**
     * Back is treated like the cancel button: RESULT_CANCELED with ERR002, replacing the default
     * result from onCreate.
     */
    override fun onBackPressed() {
        val message = JsonObject2()
        try {
            message.putBoolean("result", false)
            val error = JsonObject2()
            error.put("code"   , "ERR002")
            error.put("message", "User canceled")
            message.put("error", error)
        } catch (exception: JsonException) {
            exception.printStackTrace()
        }
        this@SignatureActivity.intent.putExtra("message", message.toString())
        this@SignatureActivity.setResult(Activity.RESULT_CANCELED, this@SignatureActivity.intent)
        this@SignatureActivity.finish()
    }

    /**
     * Builds the whole UI in code. The order matters: updateViewSize must run before SignaturePad
     * is created, and a default result is stored early so any finish without save or cancel
     * reports PLG001.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        this@SignatureActivity.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val intent = this@SignatureActivity.intent
        // Each extra is read only when present; width and height otherwise keep their 128x64
        // defaults.
        if (intent.hasExtra("target_path")) {
            target_path = intent.getStringExtra("target_path")
        }
        if (intent.hasExtra("width")) {
            width = intent.getIntExtra("width", 128)
        }
        if (intent.hasExtra("height")) {
            height = intent.getIntExtra("height", 64)
        }
        if (intent.hasExtra("orientation")) {
            // String interpolation turns a null extra into the text "null", which matches no
            // branch here and falls to the else branch in updateViewSize.
            orientation = "${intent.getStringExtra("orientation")}"
            // contains is case-sensitive, so "landscape" hits the first branch while
            // "sensorLandscape" and "sensorPortrait" reach their own exact-match branches.
            val att = when {
                orientation.contains("land")       -> {
                    SCREEN_ORIENTATION_LANDSCAPE
                }
                orientation.contains("portrait")   -> {
                    SCREEN_ORIENTATION_PORTRAIT
                }
                orientation == "sensorLandscape"   -> {
                    SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
                orientation == "sensorPortrait"    -> {
                    SCREEN_ORIENTATION_SENSOR_PORTRAIT
                }
                else                               -> {
                    SCREEN_ORIENTATION_UNSPECIFIED
                }
            }
            requestedOrientation = att
        } else {
            requestedOrientation = SCREEN_ORIENTATION_UNSPECIFIED
        }

        // 시그니처 영역 계산
        updateViewSize(this@SignatureActivity)

        // Default result: failure with PLG001 and RESULT_CANCELED, later replaced by save, cancel
        // or back.
        intent.putExtra("action", "OPEN_SIGNATURE")
        val message = JsonObject2()
        try {
            message.putBoolean("result", false)
            val error = JsonObject2()
            error.put("code"   , "PLG001")
            error.put("message", "Unknown error")
            message.put("error", error)
        } catch (exception: JsonException) {
            exception.printStackTrace()
        }
        intent.putExtra("message", message.toString())
        this@SignatureActivity.setResult(Activity.RESULT_CANCELED, intent)

        // 레이아웃 설정
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        val layout = LinearLayout(this@SignatureActivity)
        layout.orientation = LinearLayout.VERTICAL
        layout.layoutParams = layoutParams
        // Uses the project-specific background when it exists, otherwise the generic signpad
        // background.
        val background = if (ResourceUtil.getDrawableId(this, DRAWABLE_NAME_BG) != 0) {
            resources.getDrawable(ResourceUtil.getDrawableId(this, DRAWABLE_NAME_BG))
        } else {
            resources.getDrawable(
                ResourceUtil.getDrawableId(this, "signpad_background")
            )
        }
        layout.background = background

        // 15 dp converted to pixels, used as the right margin of the button row.
        val padding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 15.0f, this@SignatureActivity.resources.displayMetrics
        ).toInt()

        // 버튼 영역 (상단)
        val btn_height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 30.0f, this@SignatureActivity.resources.displayMetrics
        ).toInt()
        val btn_layout_params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, btn_height
        )
        // The button row is right-aligned, 30 dp tall, and kept 15 dp from the right edge.
        btn_layout_params.setMargins(0, 0, padding, 0)

        val btn_layout = LinearLayout(this@SignatureActivity)
        btn_layout.orientation  = LinearLayout.HORIZONTAL
        btn_layout.layoutParams = btn_layout_params
        btn_layout.gravity      = Gravity.CENTER_VERTICAL or Gravity.RIGHT

        val cancel = ImageButton(this@SignatureActivity)
        val save   = ImageButton(this@SignatureActivity)
        val cancel_image = resources.getDrawable(
            ResourceUtil.getDrawableId(this, "signpad_btn_cancel")
        )
        val save_image = resources.getDrawable(
            ResourceUtil.getDrawableId(this, "signpad_btn_ok")
        )
        cancel.background = cancel_image
        save.background   = save_image
        cancel.id         = ResourceUtil.getId(this, "signpad_btn_cancel")
        save.id           = ResourceUtil.getId(this, "signpad_btn_save")
        cancel.setOnClickListener(this@SignatureActivity.onClick)
        save.setOnClickListener(this@SignatureActivity.onClick)

        // The spacers are 30 raw pixels, not dp, placed before each button.
        val emptyLayoutParams = LinearLayout.LayoutParams(30, 30)
        val empty1 = LinearLayout(this@SignatureActivity)
        empty1.layoutParams = emptyLayoutParams
        val empty2 = LinearLayout(this@SignatureActivity)
        empty2.layoutParams = emptyLayoutParams

        btn_layout.addView(empty1)
        btn_layout.addView(cancel)
        btn_layout.addView(empty2)
        btn_layout.addView(save)
        layout.addView(btn_layout, btn_layout_params)

        // 캔버스 영역 (하단)
        val padding_in_dp = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 5.0f, this@SignatureActivity.resources.displayMetrics
        ).toInt()
        val myLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // 5 dp margin on the left, right and bottom of the pad container.
        myLayoutParams.setMargins(padding_in_dp, 0, padding_in_dp, padding_in_dp)

        val mainLayout = LinearLayout(this@SignatureActivity)
        mainLayout.setOrientation(LinearLayout.VERTICAL)
        layout.addView(mainLayout, myLayoutParams)

        val signatureLayoutParams =
            LinearLayout.LayoutParams(this@SignatureActivity.view_width, this@SignatureActivity.view_height)
        // SignaturePad reads view_width and view_height when it is constructed, so this must
        // follow updateViewSize.
        myView = SignaturePad(this@SignatureActivity)
        mainLayout.addView(myView, signatureLayoutParams)

        // Black, round-capped 12-pixel stroke used both for live drawing and for committing
        // strokes to the bitmap.
        mPaint = Paint()
        mPaint.setAntiAlias(true)
        mPaint.setDither(true)
        mPaint.setColor(Color.BLACK)
        mPaint.setStyle(Paint.Style.STROKE)
        mPaint.setStrokeJoin(Paint.Join.ROUND)
        mPaint.setStrokeCap(Paint.Cap.ROUND)
        mPaint.setStrokeWidth(12.0f)

        // The listener is set on the content frame before setContentView, so it applies to the
        // layout added next.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(android.R.id.content)!!) { v, insets ->
            this@SignatureActivity.applyWindowInsets(v, insets)
        }
        setContentView(layout)
    }

    /**
     * Draws one stroke at a time into mPath and commits it to a fixed-size bitmap on finger up;
     * onSizeChanged does not resize the bitmap.
     */
    inner class SignaturePad(context: Context) : View(context) {

        private var mX = 0f
        private var mY = 0f
        /**
         * Moves shorter than 4 pixels on both axes are ignored to reduce jitter and path size.
         */
        private val TOUCH_TOLERANCE = 4.0f
        // 비트맵, 캔버스, 경로 초기화
        private val mBitmap = Bitmap.createBitmap(
            this@SignatureActivity.view_width, this@SignatureActivity.view_height, Bitmap.Config.ARGB_8888
        )
        /**
         * Public so clearCanvas in the outer class can wipe the committed strokes.
         */
        val mCanvas = Canvas(mBitmap)

        private val mPath = Path()
        private val mBitmapPaint = Paint(Paint.DITHER_FLAG)

        /**
         * Smooths strokes by curving to the midpoint with the previous point as control; e.g. last
         * (10,10), new (16,12): dx 6 >= 4 gives quadTo(10,10,13,11).
         */
        private fun touchMove(x: Float, y: Float) {
            val dx = Math.abs(x - mX)
            val dy = Math.abs(y - mY)

            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                mPath.quadTo(mX, mY, (x + mX) / 2.0f, (y + mY) / 2.0f)
                mX = x
                mY = y
            }
        }

        /**
         * Starts a new stroke; any uncommitted path is discarded.
         */
        private fun touchStart(x: Float, y: Float) {
            mPath.reset()
            mPath.moveTo(x, y)
            mX = x
            mY = y
        }

        /**
         * Ends the stroke at the last accepted point, draws it into the bitmap permanently, then
         * clears the live path.
         */
        private fun touchUp() {
            mPath.lineTo(mX, mY)
            mCanvas.drawPath(mPath, mPaint)
            mPath.reset()
        }

        /**
         * Layers white background, committed strokes, then the stroke in progress.
         */
        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(mBitmap, 0.0f, 0.0f, mBitmapPaint)
            canvas.drawPath(mPath, mPaint)
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
        }

        /**
         * Raw action values follow MotionEvent: 0 down, 1 up, 2 move; other actions, such as
         * cancel, are ignored but still consumed.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            val x = event.x
            val y = event.y
            when (event.action) {
                0 -> {
                    touchStart(x, y)
                    invalidate()
                }
                1 -> {
                    touchUp()
                    invalidate()
                }
                2 -> {
                    touchMove(x, y)
                    invalidate()
                }
            }
            // Returning true keeps the pad receiving the move and up events of the gesture.
            return true
        }
    }

    /**
     * Encodes ARGB pixel arrays as Windows BMP files; headers are little-endian, so every
     * multi-byte value passed to DataOutputStream, which writes big-endian, is byte-swapped first.
     */
    companion object BmpEncoder
    {
        // Reverses the four bytes; e.g. 62 (0x0000003E) becomes 0x3E000000, which DataOutputStream
        // writes as 3E 00 00 00.
        private fun swapInt(i: Int): Int {
            val b1: Int = i and 0xff
            val b2 = i shr 8 and 0xff
            val b3 = i shr 16 and 0xff
            val b4 = i shr 24 and 0xff
            return b1 shl 24 or (b2 shl 16) or (b3 shl 8) or b4
        }

        // Reverses two bytes; e.g. 1 becomes 0x0100, written as 01 00.
        private fun swapShort(value: Short): Short
        {
            val b1: Int = value.toInt() and 0xff
            val b2 = value.toInt() shr 8 and 0xff
            return (b1 shl 8 or b2).toShort()
        }

        /**
         * Encode the bitmap as BMP with the given bit count (1, 24, otherwise 32).
         */
        fun encode2(image: Bitmap, bitCount: Int): ByteArray
        {
            val width  = image.width
            val height = image.height
            // getPixels fills a row-major ARGB array, one int per pixel, top row first.
            val rgb = IntArray(width * height)
            image.getPixels(rgb, 0, width, 0, 0, width, height)

            // Only 1 and 24 are special; every other bit count, including 0 or 8, produces 32-bit
            // output.
            return when (bitCount)
            {
                1 ->
                    return encodeMonochrome(rgb, width, height)
                24 ->
                    return encode24Bit(rgb, width, height)
                else ->
                    return encode32Bit(rgb, width, height)
            }
        }

        /**
         * Encode 1 bit monochrome image.
         */
        fun encodeMonochrome(rgb: IntArray, width: Int, height: Int): ByteArray {
            // 14-byte file header plus 40-byte info header plus two 4-byte palette entries.
            val headerSize   = 62
            // Rows are padded to a multiple of 32 bits; e.g. width 100 gives (131/32)*4 = 16 bytes
            // per row.
            val scanLineSize = (width + 31) / 32 * 4
            // For 128x64: 62 + 16*64 = 1086 bytes.
            val byteCount = headerSize + scanLineSize * height

            val output = ByteArrayOutputStream(byteCount)
            val dos = DataOutputStream(output)

            // file header

            dos.writeByte('B'.code)
            dos.writeByte('M'.code)
            dos.writeInt(swapInt(byteCount))
            dos.writeInt(0)
            dos.writeInt(swapInt(headerSize))

            // bitmap header
            // everything is written backwards throughout the file.
            dos.writeInt(swapInt(40))
            dos.writeInt(swapInt(width))
            // A positive height marks bottom-up row order, which is why rows are flipped below.
            dos.writeInt(swapInt(height))
            // One plane, one bit per pixel.
            dos.writeShort(swapShort(1).toInt())
            dos.writeShort(swapShort(1).toInt())
            // Compression none, image size zero, resolution, colors used and important colors all
            // zero.
            dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0)
            // palette entry for index 0 (black)
            dos.writeInt(0)

            // Overwrites the caller's array: only opaque pure white (-1, 0xFFFFFFFF) becomes
            // palette index 1; everything else becomes black index 0.
            for (i in 0 until width * height)
            {
                if (rgb[i] == -1)
                {
                    rgb[i] = 1
                }
                else
                {
                    rgb[i] = 0
                }
            }
            // Row padding bytes stay zero because the array starts zeroed.
            val outLen = scanLineSize * height
            val out = ByteArray(outLen)
            for (i in 0 until width * height)
            {
                val n = i % width
                val index = (i / width) * scanLineSize + n / 8
                // The leftmost pixel goes in the high bit; e.g. column 10 in row 2 with 16-byte
                // rows goes to byte 33 as 1 shl 5 = 0x20.
                val num = (rgb[i] shl (7 - n % 8)).toByte()
                // Addition acts as OR here because each bit of a byte is set by exactly one pixel.
                out[index] = (out[index] + num).toByte()
            }
            val buffer = ByteArray(out.size)
            for (y in 0 until height)
            {
                for (x in 0 until scanLineSize)
                {
                    // Copies the top-down packed rows into bottom-up order, matching the positive
                    // height in the header.
                    buffer[x + y * scanLineSize] = out[x + (height - 1 - y) * scanLineSize]
                }
            }
            // palette entry for index 1 (white)
            dos.write(byteArrayOf(0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()))
            // The white palette entry written just before completes the 62-byte header, so the
            // pixel data begins exactly at headerSize.
            dos.write(buffer)
            val value = output.toByteArray()
            output.close()

            // Any mismatch between the computed size in the header and the bytes written throws;
            // the save handler catches it.
            if (value.size != byteCount)
            {
                throw RuntimeException("bad math")
            }

            return value
        }

        /**
         * Encode 24 bit rgb image.
         */
        fun encode24Bit(rgb: IntArray, width: Int, height: Int): ByteArray
        {
            // 24-bit rows are padded to 4 bytes; e.g. width 3 gives 9 bytes, pad 3, row length 12.
            var scanPad = (width * 3) % 4
            if (scanPad != 0)
            {
                scanPad = 4 - scanPad
            }
            val rowLen = width * 3 + scanPad
            val dataLen = rowLen * height

            // No palette, so pixel data starts right after the two 54-byte headers.
            val headerLen = 54
            val byteCount = headerLen + dataLen

            val output = ByteArrayOutputStream(byteCount)
            val dos = DataOutputStream(output)

            // file header

            dos.writeByte('B'.code)
            dos.writeByte('M'.code)
            dos.writeInt(swapInt(byteCount))
            dos.writeInt(0)
            dos.writeInt(swapInt(headerLen))

            // bitmap header
            // everything is written backwards throughout the file.
            dos.writeInt(swapInt(40))
            dos.writeInt(swapInt(width))
            dos.writeInt(swapInt(height))
            dos.writeShort(swapShort(1).toInt())
            dos.writeShort(swapShort(24).toInt())
            dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0)

            // Writes source rows from the last to the first, as bottom-up BMP rows; the alpha byte
            // is dropped.
            var i = height - 1
            var rgbPos: Int
            while (i >= 0)
            {
                rgbPos = i * width
                for (j in 0 until width)
                {
                    val color: Int
                    color = rgb[rgbPos + j]

                    // bgr

                    dos.writeByte(color and 255)
                    dos.writeByte(color shr 8 and 255)
                    dos.writeByte(color shr 16 and 255)
                }
                for (j in 0 until scanPad)
                {
                    dos.writeByte(0)
                }
                --i
            }
            val value: ByteArray
            value = output.toByteArray()
            output.close()

            // Same consistency check between header size and written bytes.
            if (value.size != byteCount)
            {
                throw RuntimeException("bad math")
            }

            return value
        }


        /**
         * Encode 32 bit rgb image.
         */
        fun encode32Bit(rgb: IntArray, width: Int, height: Int): ByteArray
        {
            // width*4 is always a multiple of 4, so scanPad is always 0 and rows are never padded.
            var scanPad = (width * 4) % 4
            if (scanPad != 0)
            {
                scanPad = 4 - scanPad
            }
            val rowLen = width * 4 + scanPad
            val dataLen = rowLen * height

            val headerLen = 54
            val byteCount = headerLen + dataLen

            val output = ByteArrayOutputStream(byteCount)
            val dos = DataOutputStream(output)

            // file header

            dos.writeByte('B'.code)
            dos.writeByte('M'.code)
            dos.writeInt(swapInt(byteCount))
            dos.writeInt(0)
            dos.writeInt(swapInt(headerLen))

            // bitmap header
            // everything is written backwards throughout the file.
            dos.writeInt(swapInt(40))
            dos.writeInt(swapInt(width))
            dos.writeInt(swapInt(height))
            dos.writeShort(swapShort(1).toInt())
            dos.writeShort(swapShort(32).toInt())
            dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0)

            var i = height - 1
            var rgbPos: Int
            while (i >= 0)
            {
                // swapInt turns each ARGB int into bytes B, G, R, A, keeping alpha in the fourth
                // byte.
                rgbPos = i * width
                for (j in 0 until width)
                {
                    val color: Int
                    color = rgb[rgbPos + j]

                    // bgra

                    dos.writeInt(swapInt(color))
                }
                for (j in 0 until scanPad)
                {
                    dos.writeByte(0)
                }
                --i
            }
            val value: ByteArray
            value = output.toByteArray()
            output.close()

            if (value.size != byteCount)
            {
                throw RuntimeException("bad math")
            }

            return value
        }
    }
}
