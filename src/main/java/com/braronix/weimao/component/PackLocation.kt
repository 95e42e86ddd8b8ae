/*
 * Describes a resolved location: an Android Location plus coordinates, province, city and
 * district, and an address with codes.
 */
package com.braronix.weimao.component

import android.location.Location

interface PackLocation {
    val displayLocation: Location
    val latitude: Double
    val longitude: Double
    val city: String
    val cityCode: String
    val district: String
    val province: String
    val address: String
    val addressCode: String
}
