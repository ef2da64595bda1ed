// Stand-in for kotlinx.android.synthetic (Kotlin Android Extensions, gone in Kotlin 2): the state
// views of the badge sync screen (layout telratix_fragment_badge_sync), looked up by id.
package kotlinx.android.synthetic.main.loopd_fragment_badge_sync.view

import android.view.View
import com.melvovio.westpac2017600000078.R

val View.placeBadgeView: View get() = findViewById<View>(R.id.placeBadgeView)
val View.badgeSyncingView: View get() = findViewById<View>(R.id.badgeSyncingView)
val View.syncBadgeCompletedView: View get() = findViewById<View>(R.id.syncBadgeCompletedView)
