/*
 * Badge-reading screen needing nothing beyond BadgeReadingView.
 */
package com.melvovio.app.modules.telratix.usersettings.badgesync

import com.melvovio.app.modules.telratix.usersettings.BadgeReadingView

interface BadgeSyncView : BadgeReadingView
