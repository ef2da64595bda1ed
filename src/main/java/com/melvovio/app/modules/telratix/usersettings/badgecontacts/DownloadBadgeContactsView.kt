/*
 * Badge-reading screen that can also check connectivity and show a retry dialog.
 */
package com.melvovio.app.modules.telratix.usersettings.badgecontacts

import com.melvovio.app.modules.telratix.usersettings.BadgeReadingView

interface DownloadBadgeContactsView : BadgeReadingView {
    fun showPositiveRetryAlertDialog(text: String?, resId: Int?)
    fun haveInternet(): Boolean
}
