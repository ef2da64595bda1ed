package com.melvovio.app.modules.telratix.api.model

/**
 * The credentials every networking API call carries: hash is UserModule.getHash for timestamp
 * (Unix seconds), etouchesAttendeeId the user's numeric external id.
 */
data class LoginInfo(
    val timestamp: Long,
    val etouchesAttendeeId: Long,
    val userId: Long,
    val login: String,
    val hash: String,
    val eventId: Long
)
