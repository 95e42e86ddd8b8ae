/*
 * Wraps the AMap location SDK behind LocationBase, offering one-shot fixes and continuous
 * tracking. Each one-shot request builds its own client from a clone of the shared option.
 * Tracking reuses one lazily built client whose listener passes each fix to the registered
 * callbacks. Every successful fix from either path is wrapped in PackageLocation and stored in
 * mLatLng. When tracking starts from an Activity, it follows that Activity's start and stop events
 * and unregisters itself when the Activity is destroyed.
 */
package com.braronix.weimao.component

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode
import com.amap.api.location.AMapLocationListener
import com.zzwx.log.log

class AMLocationService(context: Context) : LocationBase(context) {
    /**
     * Built on first use, so setAccuracy or trace creates it; it starts from mLocationOption,
     * which later calls change and then apply again.
     */
    private val mLocationClient by lazy {
        AMapLocationClient(context).apply {
            setLocationListener(mLocationListener)
            //给定位客户端对象设置定位参数
            setLocationOption(mLocationOption)
        }
    }

    /**
     * Shared option: trace switches it to continuous mode with an interval, and location() clones
     * it, so those changes carry into one-shot requests except that once mode is forced back on.
     */
    internal val mLocationOption by lazy {
        AMapLocationClientOption().apply {
            //设置定位模式为Hight_Accuracy，高精度模式
            locationMode = AMapLocationMode.Hight_Accuracy
            isOnceLocation = true
            // needAddress is read from the base class at the moment the option is first built.
            isNeedAddress = needAddress
            locationPurpose = AMapLocationClientOption.AMapLocationPurpose.SignIn
            isLocationCacheEnable = false
            isWifiActiveScan = true
            isWifiScan = true
        }
    }

    /**
     * Listener for the tracking client only; one-shot clients get their own listener in
     * location().
     */
    internal val mLocationListener = AMapLocationListener { location ->
        log.e("change ${location}")
        // A null fix or any non-zero error code is only logged, so no tracking callback hears of
        // the failure.
        if (location == null || location.errorCode != 0) {
            log.e("定位失败,${location?.errorCode}: ${location?.errorInfo}")
        } else {
            val locationTypes = hashMapOf(
                    1 to "GPS",
                    2 to "SAME_REQ",
                    5 to "WiFi",
                    6 to "CELL",
                    7 to "AMAP",
                    8 to "OFFLINE",
                    9 to "last locatioin"
            )
            log.e { "【AMLocationService】call  ${this}, location callback: $location, ${location?.locationType}" }
            PackageLocation(location).let {
                mLatLng = it

                // Every tracking callback receives the same PackageLocation instance that was just
                // stored in mLatLng.
                mTrackCallback.forEach { callback ->
                    callback.invoke(it)
                }
            }

        }
    }

    /**
     * High gives Hight_Accuracy, better gives Device_Sensors, and any other value gives
     * Battery_Saving.
     */
    override fun setAccuracy(accuracy: LocationService.LocationAccuracy) {
        val mode = when (accuracy) {
            LocationService.LocationAccuracy.high -> AMapLocationMode.Hight_Accuracy
            LocationService.LocationAccuracy.better -> AMapLocationMode.Device_Sensors
            else -> AMapLocationMode.Battery_Saving
        }
        mLocationOption.locationMode = mode

        // Applied to the tracking client at once; one-shot clients pick up the new mode through
        // the clone in location().
        mLocationClient.setLocationOption(mLocationOption)
    }

    override fun location(callback: (LocationResult<PackLocation>) -> Unit) {
        // The lock covers only building and starting the client; the result arrives later on the
        // listener, outside the lock.
        synchronized(this) {
            // A copy of the shared option in once mode, so the tracking client's option is left
            // alone.
            val option = mLocationOption.clone().apply { isOnceLocation = true }

            AMapLocationClient(mContext).apply {
                setLocationOption(option)
                setLocationListener { location ->

                    if (location == null || location.errorCode != 0) {
                        // The Error carries errorInfo, which is null when the SDK delivered no
                        // location object at all.
                        callback.invoke(LocationResult.Error(location?.errorInfo))

                    } else {
                        PackageLocation(location).let {
                            mLatLng = it
                            callback.invoke(LocationResult.Success(it))
                            // Resolves to the one-shot client's stopLocation, because the apply
                            // receiver is nearer than the service, so tracking is not touched.
                            stopLocation()
                        }
                    }
                    // The one-shot client is done after its one result.
                    onDestroy()

                }
                startLocation()
            }
        }
    }

    /**
     * Filled by trace, trimmed by removeTrace and emptied by stopLocation.
     */
    private val mTrackCallback = arrayListOf<((PackLocation) -> Unit)>()

    // AMap's isStarted only tells that its service is bound, so whether tracking runs is kept here.
    private var tracking = false

    override fun trace(context: Context, interval: Long, callback: (PackLocation) -> Unit) {

        log.d { "【AMLocationService】trace my location, ${mLocationClient.isStarted}" }
        synchronized(this) {
            // A call while tracking already runs changes nothing, so neither its interval nor its
            // callback is applied.
            if (!tracking) {


                mLocationOption.apply {
                    setInterval(interval)
                    isOnceLocation = false
                }
                mLocationClient.setLocationOption(mLocationOption)

                // Keeps the same lambda from being registered twice.
                if (!mTrackCallback.contains(callback)) {
                    mTrackCallback.add(callback)
                }
                mLocationClient.startLocation()
                tracking = true

                // Lifecycle following happens only for an Activity context; otherwise tracking
                // runs until stopLocation.
                if (context is Activity) {

                    context.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                        }

                        override fun onActivityStarted(activity: Activity) {
                            // Restarts only for the Activity that began tracking and only after it
                            // was stopped, using the interval and callbacks still held.
                            if (!tracking && activity == context) {

                                mLocationClient.startLocation()
                                tracking = true
                            }
                        }

                        override fun onActivityResumed(activity: Activity) {
                        }

                        override fun onActivityPaused(activity: Activity) {
                        }

                        // Pauses the client but keeps the callbacks, so the next start of the same
                        // Activity resumes delivery.
                        override fun onActivityStopped(activity: Activity) {
                            if (activity == context) {
                                mLocationClient.stopLocation()
                                tracking = false
                            }
                        }

                        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                        }

                        override fun onActivityDestroyed(activity: Activity) {
                            log.e { "【AMLocationService】activity: ${activity.hashCode()}, $activity, context: ${context.hashCode()}, ${context.toString()}" }
                            // Only unregisters these callbacks; the client and the callback list
                            // are left as they are.
                            if (activity == context) {
                                context.application.unregisterActivityLifecycleCallbacks(this)

                                log.w { "【AMLocationService】client is destroy" }
                            }

                        }

                    })
                }
            }
        }
    }

    /**
     * Leaves the client running even when no callback remains.
     */
    override fun removeTrace(callback: (PackLocation) -> Unit) {
        if (mTrackCallback.contains(callback)) {
            mTrackCallback.remove(callback)
        }

    }

    /**
     * Callbacks are cleared even when tracking was not running.
     */
    override fun stopLocation() {
        if (tracking) {
            mLocationClient.stopLocation()
            tracking = false
        }
        mTrackCallback.clear()
    }


}
