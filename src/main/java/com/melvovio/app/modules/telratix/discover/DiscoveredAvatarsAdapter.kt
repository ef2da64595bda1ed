/*
 * Shows each discovered attendee as a round avatar image. getView reuses a recycled view when its
 * tag holds a holder, and otherwise inflates a new row and stores a holder in its tag. It then
 * either loads the item's avatar through Glide or shows the default profile drawable when the item
 * has no avatar.
 */
package com.melvovio.app.modules.telratix.discover

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.bumptech.glide.request.RequestOptions
import com.telratix.loopdmodules.util.GenericArrayAdapter
import com.telratix.loopdmodules.util.inflate
import com.melvovio.app.modules.telratix.discover.viewmodel.DiscoveredAttendeeItem
import com.melvovio.westpac2017600000078.R
import kotlinx.android.synthetic.main.loopd_discovered_avatar_item.view.*

class DiscoveredAvatarsAdapter(
    context: Context,
    discoverItemList: MutableList<DiscoveredAttendeeItem>
) : GenericArrayAdapter<DiscoveredAttendeeItem>(context, discoverItemList) {
    // Holds the inflated row, so a recycled view can be recognised by its tag and rebound without
    // inflating again.
    inner class ContactGridItemViewHolder(val view: View)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val itemHolder: ContactGridItemViewHolder
        var view: View
        /**
         * A recycled view with no tag is treated like a missing one, so every view returned here
         * carries a holder.
         */
        if (convertView == null || convertView.tag == null) {
            view = context.inflate(R.layout.telratix_discovered_avatar_item, parent)

            itemHolder = ContactGridItemViewHolder(view)
            view.tag = itemHolder
        } else {
            view = convertView
            itemHolder = convertView.tag as ContactGridItemViewHolder
        }

        val discoverItem = getItem(position)
        /**
         * Blanking the image first stops a recycled row from briefly showing the previous item's
         * avatar while the new one loads.
         */
        itemHolder.view.avatarImage.setImageResource(android.R.color.transparent)

        /**
         * The item at this position is asserted non-null, so a null entry throws here.
         */
        if (discoverItem!!.avatar != null) {
            // The placeholder shows while loading and the error drawable shows if loading fails,
            // so the avatar slot is never left empty. The result is cropped to a circle.
            val requestOptions = RequestOptions()
                .placeholder(com.telratix.loopdmodules.R.drawable.default_profile_image)
                .error(com.telratix.loopdmodules.R.drawable.default_profile_image)
                .circleCrop()
            Glide
                .with(context)
                .load(discoverItem.avatar)
                .apply(requestOptions)
                .transition(withCrossFade(300))
                .into(itemHolder.view.avatarImage)
        } else {
            itemHolder.view.avatarImage.setImageResource(com.telratix.loopdmodules.R.drawable.default_profile_image)
        }

        return view
    }
}
