// Stand-in for the maker's badge BLE SDK com.telratix.sdk.beacon (a device, not served).
package com.telratix.sdk.beacon.listener

import com.telratix.sdk.beacon.model.Beacon

interface RangingListener {
    fun onBeaconDiscovered(beacon: Beacon)
}
