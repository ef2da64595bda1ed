// Stand-in for kotlinx.android.synthetic (Kotlin Android Extensions, gone in Kotlin 2): the views of
// the discovered-user card (layout telratix_discovered_user_item), looked up by id.
package kotlinx.android.synthetic.main.loopd_discovered_user_item.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.melvovio.westpac2017600000078.R

/**
 * These throw on an absent id because their types are non-null, whereas the synthetic properties
 * are platform-typed and return null.
 */
val View.requestSentPanel: View get() = findViewById<View>(R.id.requestSentPanel)
val View.inContactsPanel: View get() = findViewById<View>(R.id.inContactsPanel)
val View.interestLayout: View get() = findViewById<View>(R.id.interestLayout)
val View.avatarImage: ImageView get() = findViewById<ImageView>(R.id.avatarImage)
val View.firstName: TextView get() = findViewById<TextView>(R.id.firstName)
val View.lastName: TextView get() = findViewById<TextView>(R.id.lastName)
val View.title: TextView get() = findViewById<TextView>(R.id.title)
val View.company: TextView get() = findViewById<TextView>(R.id.company)
val View.firstInterest: TextView get() = findViewById<TextView>(R.id.firstInterest)
val View.interestCount: TextView get() = findViewById<TextView>(R.id.interestCount)
val View.relationshipState: TextView get() = findViewById<TextView>(R.id.relationshipState)
