package com.galvetia.bizmob.view.barcode

import android.content.pm.ActivityInfo
import android.os.Bundle

/**
 * The code scanner CodeReaderPlugin opens: ZXing's scanner screen, turned as the "orientation" extra
 * asks ("0" free, "1" portrait, "2" landscape); it returns ZXing's scan intent.
 */
class CaptureActivity : com.journeyapps.barcodescanner.CaptureActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        requestedOrientation = when (intent.getStringExtra("orientation")) {
            "1" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "2" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        super.onCreate(savedInstanceState)
    }
}
