// Stand-in for the maker's badge BLE SDK com.telratix.sdk.beacon (a device, not served). There is
// no badge radio here: while ranging, it reports the badges that the run names, in the system
// property "telratix.beacons" (or set through setNearbyBadges), e.g.
// "B-100:B-200;B-300,B-200" = badge B-100 (which exchanged contacts with B-200 and B-300) and badge
// B-200. Bluetooth state is the platform adapter's.
package com.telratix.sdk.beacon

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.telratix.sdk.beacon.listener.RangingListener
import com.telratix.sdk.beacon.model.Beacon

class BeaconManager(private val context: Context?) {
    private var listener: RangingListener? = null
    private val handler = Handler(Looper.getMainLooper())
    private var ranging = false

    fun setRangingListener(listener: RangingListener?) {
        this.listener = listener
    }

    fun hasBluetooth(): Boolean = BluetoothAdapter.getDefaultAdapter() != null

    fun isBluetoothEnabled(): Boolean = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true

    /** Reports every nearby badge once, on the main thread, RANGING_DELAY_MS after the start. */
    fun startRanging() {
        ranging = true
        handler.postDelayed({
            if (ranging) nearbyBadges().forEach { listener?.onBeaconDiscovered(it) }
        }, RANGING_DELAY_MS)
    }

    fun stopRanging() {
        ranging = false
        handler.removeCallbacksAndMessages(null)
    }

    fun release() {
        stopRanging()
        listener = null
    }

    companion object {
        const val PROPERTY = "telratix.beacons"
        private const val RANGING_DELAY_MS = 500L

        fun setNearbyBadges(spec: String?) {
            if (spec == null) System.clearProperty(PROPERTY) else System.setProperty(PROPERTY, spec)
        }

        fun nearbyBadges(): List<Beacon> =
            (System.getProperty(PROPERTY) ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }.map {
                val exchanged = it.substringAfter(':', "").split(';').map { b -> b.trim() }.filter { b -> b.isNotEmpty() }
                Beacon(it.substringBefore(':').trim(), exchanged)
            }
    }
}
