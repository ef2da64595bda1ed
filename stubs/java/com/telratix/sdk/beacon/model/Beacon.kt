// Stand-in for the maker's badge BLE SDK com.telratix.sdk.beacon (a device, not served): a badge
// seen while ranging, with the badges it has exchanged contacts with.
package com.telratix.sdk.beacon.model

data class Beacon(val badgeId: String, val exchangedBadgeIds: List<String> = emptyList())
