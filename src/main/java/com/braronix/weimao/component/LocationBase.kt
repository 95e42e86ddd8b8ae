/*
 * Base class for location providers. Subclasses implement the actual lookup, tracing and accuracy
 * setting, while location(isOpenGps, accuracy, callback) decides whether a lookup runs at all. If
 * GPS is off and was requested, or neither location permission is granted, it immediately reports
 * a zero coordinate as Success instead of calling the subclass.
 */
package com.braronix.weimao.component

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.widget.Toast
import androidx.core.app.ActivityCompat

abstract class LocationBase(private val context: Context) {

    /**
     * The application context is used for system services and toasts. The raw constructor context
     * is kept only for starting the settings screen in openGps.
     */
    protected val mContext: Context = context.applicationContext
    var needAddress: Boolean = true
    protected var mLatLng: PackLocation? = null

    abstract fun location(callback: (LocationResult<PackLocation>) -> Unit)

    abstract fun trace(context: Context,interval: Long, callback: (PackLocation) -> Unit)

    abstract fun stopLocation()

    protected abstract fun setAccuracy(accuracy: LocationService.LocationAccuracy)

    abstract fun removeTrace(callback: (PackLocation) -> Unit)

    protected fun openGps() {
        Toast.makeText(mContext, "请打开GPS设置", Toast.LENGTH_SHORT).show()
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        context.startActivity(intent)
    }

    fun location(isOpenGps: Boolean,
                 accuracy: LocationService.LocationAccuracy = LocationService.LocationAccuracy.fast,
                 callback: (LocationResult<PackLocation>) -> Unit) {
        val locationManager = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gps = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER)

        // Only the GPS provider is checked. With isOpenGps false, a disabled GPS falls through to
        // the permission check.
        if (isOpenGps && !gps) {
            openGps()
            // The placeholder is latitude 0.0, longitude 0.0 with no address. It is delivered
            // synchronously and as Success rather than as a failure.
            val location = Location("")
            location.latitude = 0.0
            location.longitude = 0.0
            val packLocation = PackageLocation(location, null)
            callback.invoke(LocationResult.Success(packLocation))

        } else if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            val location = Location("")
            location.latitude = 0.0
            location.longitude = 0.0
            val packLocation = PackageLocation(location, null)
            callback.invoke(LocationResult.Success(packLocation))
        } else {
            // Accuracy is set before delegating, so the subclass lookup runs with it.
            setAccuracy(accuracy)
            location(callback)
        }
    }

}
