/*
 * Pans and pinch-zooms an image with its own matrix: the first touch copies the fitted matrix and
 * switches to MATRIX scaling, pinches scale it about the fingers' focus, and single-finger moves
 * translate it.
 */
package com.galvetia.bizmob.core.view.image

import android.content.Context
import android.graphics.Matrix
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

/**
 * The zoom view of ImageViewerActivity: shows the image fitted to the view; two fingers zoom it
 * (1x to 5x) and one finger moves it. release() lets go of the image.
 */
class ImageViewerTouch(context: Context) : ImageView(context) {
    private val zoom = Matrix()
    private var scale = 1f
    private var lastX = 0f
    private var lastY = 0f

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The running total is clamped and only the ratio is posted: at scale 4, a factor of
            // 1.5 gives 6, clamped to 5, so the matrix grows by 1.25.
            val next = (scale * detector.scaleFactor).coerceIn(1f, 5f)
            zoom.postScale(next / scale, next / scale, detector.focusX, detector.focusY)
            scale = next
            imageMatrix = zoom
            return true
        }
    })

    init {
        scaleType = ScaleType.FIT_CENTER
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Starting from the matrix FIT_CENTER produced keeps the image where it was when matrix
        // mode begins.
        if (scaleType != ScaleType.MATRIX) {
            zoom.set(imageMatrix)
            scaleType = ScaleType.MATRIX
        }
        scaler.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = event.x; lastY = event.y }
            MotionEvent.ACTION_POINTER_UP -> {
                // When one finger lifts, the other finger becomes the anchor, so the next move
                // does not jump.
                val i = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(i); lastY = event.getY(i)
            }
            MotionEvent.ACTION_MOVE -> if (!scaler.isInProgress && event.pointerCount == 1) {
                zoom.postTranslate(event.x - lastX, event.y - lastY)
                imageMatrix = zoom
                lastX = event.x; lastY = event.y
            }
        }
        return true
    }

    fun release() {
        setImageDrawable(null)
    }
}
