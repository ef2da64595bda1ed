// Stand-in for kotlinx.android.synthetic (Kotlin Android Extensions, gone in Kotlin 2): the view of
// the discovered-avatar item (layout telratix_discovered_avatar_item), looked up by id.
package kotlinx.android.synthetic.main.loopd_discovered_avatar_item.view

import android.view.View
import android.widget.ImageView
import com.melvovio.westpac2017600000078.R

val View.avatarImage: ImageView get() = findViewById<ImageView>(R.id.avatarImage)
