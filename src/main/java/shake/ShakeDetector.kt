package shake

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

/**
 * Written from its caller, ShakePlugin: the accelerometer listener it registers, telling each added
 * listener of a shake. A shake is an acceleration above SHAKE_G times gravity; shakes closer than
 * MIN_INTERVAL_MS to the last one are one shake.
 */
object ShakeDetector : SensorEventListener {
    private const val SHAKE_G = 2.7f
    private const val MIN_INTERVAL_MS = 500L

    interface OnShakeListener {
        fun onShake()
    }

    private val listeners = mutableListOf<OnShakeListener>()
    private var lastShake = 0L

    fun addListener(listener: OnShakeListener) {
        listeners.add(listener)
    }

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = Triple(event.values[0], event.values[1], event.values[2])
        val g = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
        val now = System.currentTimeMillis()
        if (g > SHAKE_G && now - lastShake > MIN_INTERVAL_MS) {
            lastShake = now
            listeners.toList().forEach { it.onShake() }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
