/*
 * Answers location requests from the web layer. A "check" type reports whether GPS or network
 * location is on, a "setting" type opens the system location settings, and any other type fetches
 * one location fix with a reverse-geocoded address. Before fetching, it checks both fine and
 * coarse permissions; if either is missing it asks for them through the fragment and carries on in
 * onRequestPermissionsResult. The fix arrives through a fused-location callback on the main
 * looper, geocoding then runs on a new thread, and the result goes back to the stored callback on
 * the UI thread. The type, the progress options and the callback are fields that persist between
 * calls.
 */
package com.galvetia.bizmob.core.plugin.base

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import androidx.core.content.ContextCompat
import app.web.BaseWebFragment
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.galvetia.bizmob.core.plugin.BMCPlugin
import json.JsonException
import json.JsonObject2
import java.io.IOException
import java.util.Locale

class GMSLocationPlugin : BMCPlugin() {
    /**
     * Created anew by each startLocationUpdates call; the location callback uses it to unregister
     * itself.
     */
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mLocationRequest: LocationRequest? = null
    private val REQ_CODE_PERMISSION_LOCATION = 124
    private val REQ_CODE_GPS_SETTING = 224
    /**
     * Values are in milliseconds: ask for a fix every second and accept fixes as often as every
     * half second, though the first fix ends the request anyway.
     */
    private val UPDATE_INTERVAL = 1000L
    private val UPDATE_FASTEST_INTERVAL = 500L
    /**
     * Keeps the last type that was sent. A later request without "type" reuses it, so after a
     * "check" call, the next call without a type checks again instead of locating.
     */
    private var type = "location"


    /**
     * These progress settings also carry over between calls until a request sets them again.
     */
    private var progressTitle: String? = null
    private var progressMessage: String? = null
    private var showProgress = false
    private lateinit var mActivity: Activity

    /**
     * Looks up at most one address in the Korean locale and returns its first address line. A null
     * or empty lookup, or an IOException, gives "NO Location". The lookup blocks, which is why it
     * is called from a worker thread below.
     */
    private fun getAddressFromLocation(context: Context, latitude: Double, longitude: Double): String? {

        val geocoder = Geocoder(context, Locale.KOREAN)
        val SETTING_ADDRESS = "NO Location"
        try {
            val geocoderSources = geocoder.getFromLocation(latitude, longitude, 1)

            if (geocoderSources != null) {
                if(geocoderSources.isNotEmpty()) {
                    return geocoderSources[0].getAddressLine(0)
                } else {
                    return SETTING_ADDRESS
                }
            } else {
                return SETTING_ADDRESS
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return SETTING_ADDRESS
        }
    }

    private fun dismissProgressOnUiThread() {

        // Skipped once the activity is finishing. The dismiss has to be posted to the UI thread
        // because the caller runs on a worker thread.
        if(mActivity.isFinishing == false) {
            mActivity.runOnUiThread {
                if (getSecondaryDialog() != null) {
                    getSecondaryDialog()!!.dismiss()
                }
            }
        }
    }


    /**
     * Both callers reach this only after the fine and coarse location permissions are granted.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // The progress dialog is shown before the request, so it covers the wait for the first
        // fix.
        if(showProgress) showProgressOnUiThread()

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mActivity)
        mLocationRequest = LocationRequest.create()
            .setInterval(UPDATE_INTERVAL)
            .setFastestInterval(UPDATE_FASTEST_INTERVAL)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

        // Callbacks are delivered on the main looper, so onLocationResult runs on the UI thread.
        mFusedLocationClient!!.requestLocationUpdates(
            mLocationRequest!!,
            object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    super.onLocationResult(locationResult)
                    // Unregistering on the first delivery turns the repeating request into a
                    // single fix.
                    mFusedLocationClient!!.removeLocationUpdates(this)

                    // Geocoding blocks, so the work moves off the main thread; the finished result
                    // is posted back with runOnUiThread.
                    Thread {
                    val result = JsonObject2()
                    try {
                        var findLocation = false
                        // lastLocation can be null; findLocation then stays false, and the reply
                        // carries result false with no coordinates.
                        locationResult.lastLocation?.let {

                            val loc = it
                            result.putBoolean("result", true)
                            result.put("provider", loc.provider)
                            result.putDouble("latitude", loc.latitude)
                            result.putDouble("longitude", loc.longitude)

                            var address = getAddressFromLocation(mActivity, loc.latitude, loc.longitude)
                            result.put("address",address)

                            findLocation = true
                        }

                        if(findLocation == false) {
                            result.putBoolean("result", false)
                        }

                        // gps_enabled is added whether or not a location was found.
                        result.putBoolean("gps_enabled", isGpsEnabled)
                    } catch (e: JsonException) {
                        e.printStackTrace()

                        try {
                            result.putBoolean("result", false)
                            result.putBoolean("gps_enabled", isGpsEnabled)
                        } catch (e: JsonException) {
                            e.printStackTrace()
                        }
                    }finally {
                        // The progress dialog is dismissed however the JSON building ended.
                        dismissProgressOnUiThread()
                    }


                    mActivity.runOnUiThread {
                    // If no callback name is stored, the result is dropped.
                    if (!TextUtils.isEmpty(getCallback())) {
                        listener!!.onResult("callback", getCallback(), result)
                    }
                    }
                    }.start()
                }
            },
            Looper.getMainLooper()
        )
    }

    /**
     * True when either the GPS or the network provider is on; for example, GPS off with network on
     * still gives true.
     */
    val isGpsEnabled: Boolean
        get() {
            val locationManager: LocationManager = mActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            var isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            if (!isEnabled) {
                isEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            }
            return isEnabled
        }

    override fun handle(json: JsonObject2?) {
        try {
            mActivity = activity!!

            var result: JsonObject2
            val param = json!!.getJsonObject("param")
            // callback and type are stored only when present, so absent keys keep the values left
            // by earlier calls.
            if (param.has("callback")) {
                setCallback(param.getString("callback"))
            }
            if (param.has("type")) {
                type = param.getString("type")
            }
            if (type.equals("check", ignoreCase = true)) {
                try {
                    result = JsonObject2()
                    result.putBoolean("result", true)
                    result.putBoolean("gps_enabled", isGpsEnabled)

                    if (!TextUtils.isEmpty(getCallback())) {
                        listener!!.onResult("callback", getCallback(), result)
                    }
                } catch (e: JsonException) {
                    e.printStackTrace()
                }
            } else if (type.equals("setting", ignoreCase = true)) {
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                // The outcome of this screen is reported in onActivityResult under
                // REQ_CODE_GPS_SETTING.
                startActivityForResult(intent, REQ_CODE_GPS_SETTING)
            } else {
                if (param.has("progress")) {
                    showProgress = param.getBoolean("progress")
                }
                if (param.has("progress_title")) {
                    progressTitle = param.getString("progress_title")
                }
                if (param.has("progress_message")) {
                    progressMessage = param.getString("progress_message")
                }

                // Updates start at once only if both the fine and the coarse permission are
                // already granted; otherwise the request goes through the fragment and continues
                // in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(
                        mActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(
                        mActivity,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    startLocationUpdates()
                } else {

                    fragment!!.setRunningTask(this)
                    fragment!!.requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ), REQ_CODE_PERMISSION_LOCATION
                    )
                }
            }
        } catch (e: Exception) {
            // Any exception here is only logged, so the caller gets no callback for this request.
            e.printStackTrace()
        }
    }

    private fun showProgressOnUiThread() {

        if (mActivity.isFinishing == false) {

            mActivity.runOnUiThread {
                if (getSecondaryDialog() != null) {

                    if (!TextUtils.isEmpty(progressTitle)) {
                        getSecondaryDialog()!!.setTitle(progressTitle)
                    }
                    // Setting the message needs a cast to ProgressDialog, so the secondary dialog
                    // must be one whenever a progress_message is given.
                    if (!TextUtils.isEmpty(progressMessage)) {
                        (getSecondaryDialog() as ProgressDialog).setMessage(progressMessage)
                    }
                    getSecondaryDialog()!!.show()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is not checked; returning from settings always reports result true along
        // with the current provider state.
        if (requestCode == REQ_CODE_GPS_SETTING) {
            val result = JsonObject2()
            try {
                result.putBoolean("result", true)
                result.putBoolean("gps_enabled", isGpsEnabled)
            } catch (e: JsonException) {
                e.printStackTrace()
            }
            if (!TextUtils.isEmpty(getCallback())) {
                listener!!.onResult("callback", getCallback(), result)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQ_CODE_PERMISSION_LOCATION) {
            // An empty grantResults array, as when the request is interrupted, counts as not
            // granted, and any single denial also fails the check.
            var isAllPermissionsGranted = grantResults.isNotEmpty()
            for (i in grantResults) {
                if (i == PackageManager.PERMISSION_DENIED) {
                    isAllPermissionsGranted = false
                }
            }
            if (isAllPermissionsGranted) {
                startLocationUpdates()
            } else {
                // A denial is reported to the callback as result false with error_code ERR0001,
                // and no location request is made.
                val result = JsonObject2()
                try {
                    result.putBoolean("result", false)
                    result.put("error_code", "ERR0001")
                    result.put("error_message", "Gps permission denied, cannot proceed.")
                } catch (e: JsonException) {
                    e.printStackTrace()
                }
                if (!TextUtils.isEmpty(getCallback())) {
                    listener!!.onResult("callback", getCallback(), result)
                }
            }
        }
    }
}
