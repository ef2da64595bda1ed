package com.melvovio.app.modules.telratix.util

import android.content.Context
import android.os.Bundle
import com.melvovio.app.utils.MixpanelHandler

/** Logs the page view of a networking screen opened from a launcher tile. */
class TCAnalyticsHelper(private val context: Context?) {
    fun log(arguments: Bundle?) {
        val launcherId = arguments?.getString("launcherid") ?: return
        MixpanelHandler.trackPageView(MixpanelHandler.ENTITY_LAUNCHER, launcherId)
    }
}
