/*
 * Adapts an Android Location to PackLocation: coordinates come from the location itself, while the
 * text fields come from amap, which by default is the same object when it is an AMapLocation. A
 * plain Location leaves amap null, so every text field reads as an empty string.
 */
package com.braronix.weimao.component

import android.location.Location
import com.amap.api.location.AMapLocation

/**
 * The PackLocation of a fix: region names, codes and address come from the AMap fix when there is
 * one, and are empty for a plain Location.
 */
class PackageLocation(
    override val displayLocation: Location,
    private val amap: AMapLocation? = displayLocation as? AMapLocation
) : PackLocation {
    override val latitude: Double get() = displayLocation.latitude
    override val longitude: Double get() = displayLocation.longitude
    /**
     * orEmpty also turns a null field of an AMapLocation into an empty string.
     */
    override val city: String get() = amap?.city.orEmpty()
    override val cityCode: String get() = amap?.cityCode.orEmpty()
    override val district: String get() = amap?.district.orEmpty()
    override val province: String get() = amap?.province.orEmpty()
    override val address: String get() = amap?.address.orEmpty()
    override val addressCode: String get() = amap?.adCode.orEmpty()
}
