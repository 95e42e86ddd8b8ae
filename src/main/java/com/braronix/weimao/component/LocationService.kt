package com.braronix.weimao.component

/**
 * Settings shared by the location services (LocationBase and its implementations).
 */
object LocationService {
    /**
     * high: GPS and network; better: device sensors (GPS) only; fast: network only.
     */
    enum class LocationAccuracy { high, better, fast }
}
