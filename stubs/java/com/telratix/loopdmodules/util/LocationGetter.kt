// Stand-in for the maker's library com.telratix.loopdmodules (not served): gets the device's
// location once, from the newest last-known fix or else from one fresh update.
package com.telratix.loopdmodules.util

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

class LocationGetter {

    abstract class LocationResult {
        abstract fun gotLocation(location: Location?)
    }

    fun getLocation(context: Context?, result: LocationResult) {
        val manager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        if (manager == null) {
            result.gotLocation(null)
            return
        }
        try {
            val providers = manager.getProviders(true)
            val last = providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            if (last != null || providers.isEmpty()) {
                result.gotLocation(last)
                return
            }
            @Suppress("DEPRECATION")
            manager.requestSingleUpdate(providers[0], object : LocationListener {
                override fun onLocationChanged(location: Location) = result.gotLocation(location)
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                override fun onProviderEnabled(provider: String) {}
                override fun onProviderDisabled(provider: String) = result.gotLocation(null)
            }, Looper.getMainLooper())
        } catch (e: SecurityException) {
            result.gotLocation(null)
        }
    }
}
