/*
 * Renders each discovered attendee as a horizontal-list card showing an avatar, name, title,
 * company, interests and contact state. On first inflation getView sizes the card to a third of
 * the usable screen width and tints the request-sent panel. Both settings stay with the view when
 * it is recycled. On every call it then rebinds all text and visibility from the item, so a reused
 * card carries nothing over from its previous item.
 */
package com.melvovio.app.modules.telratix.discover

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.bumptech.glide.request.RequestOptions
import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.GenericArrayAdapter
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.inflate
import com.telratix.loopdmodules.util.invisible
import com.telratix.loopdmodules.util.visible
import com.melvovio.app.modules.telratix.discover.viewmodel.DiscoveredAttendeeItem
import com.melvovio.westpac2017600000078.R
import it.sephiroth.android.library.widget.AbsHListView
import kotlinx.android.synthetic.main.loopd_discovered_user_item.view.*

class DiscoveredUsersAdapter(
    context: Context,
    discoveredAttendeeItemList: MutableList<DiscoveredAttendeeItem>
) :
        GenericArrayAdapter<DiscoveredAttendeeItem>(context, discoveredAttendeeItemList) {
    // Stores the inflated card in its tag, marking it as already sized and tinted for reuse.
    inner class DiscoverListAdapterGridItemViewHolder(val view: View)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val itemHolder: DiscoverListAdapterGridItemViewHolder
        var view: View
        if (convertView == null || convertView.tag == null) {
            view = context.inflate(R.layout.telratix_discovered_user_item, parent)

            // The context must be an Activity here, since the cast throws otherwise.
            val metrics = GeneralUtil.getScreenSize(context as Activity)
            val width = metrics.widthPixels

            val padding = GeneralUtil.convertDpToPixel(32, context)
            // width of column is the screen width minus the paddings, split into three columns
            val columnWidth = ((width - padding) / 3).toInt()

            // The card fills the list's height and gets the computed column width. This is set
            // only on inflation, so recycled cards keep it.
            view.layoutParams = AbsHListView.LayoutParams(columnWidth, AbsHListView.LayoutParams.MATCH_PARENT)

            itemHolder = DiscoverListAdapterGridItemViewHolder(view)
            // The tint is applied once per inflated card, and recycled cards keep it.
            ViewThemeHelper.changeViewColor(context.resources.getColor(com.telratix.loopdmodules.R.color.request_sent_panel_color), itemHolder.view.requestSentPanel)

            view.tag = itemHolder
        } else {
            view = convertView
            itemHolder = convertView.tag as DiscoverListAdapterGridItemViewHolder
        }

        val discoveredUserItem = getItem(position)
        /**
         * Blanking the image first stops a recycled card from flashing the previous attendee's
         * avatar while Glide loads.
         */
        itemHolder.view.avatarImage.setImageResource(android.R.color.transparent)

        /**
         * The item at this position is asserted non-null, so a null entry throws. Glide shows the
         * default drawable while loading and on failure.
         */
        if (discoveredUserItem!!.avatar != null) {
            val requestOptions = RequestOptions()
                .placeholder(com.telratix.loopdmodules.R.drawable.default_profile_image)
                .error(com.telratix.loopdmodules.R.drawable.default_profile_image)
                .circleCrop()
            Glide
                .with(context)
                .load(discoveredUserItem.avatar)
                .apply(requestOptions)
                .transition(withCrossFade(300))
                .into(itemHolder.view.avatarImage)
        } else {
            itemHolder.view.avatarImage.setImageResource(com.telratix.loopdmodules.R.drawable.default_profile_image)
        }
        itemHolder.view.firstName.text = discoveredUserItem.firstName
        /**
         * Missing optional fields become empty text so a reused card does not keep the old
         * attendee's values.
         */
        itemHolder.view.lastName.text = discoveredUserItem.lastName ?: ""
        itemHolder.view.title.text = discoveredUserItem.title ?: ""
        itemHolder.view.company.text = discoveredUserItem.company ?: ""

        if (discoveredUserItem.firstInterest != null) {
            itemHolder.view.firstInterest.text = discoveredUserItem.firstInterest
            itemHolder.view.firstInterest.visible()
            itemHolder.view.interestLayout.visible()
        } else {
            // Invisible rather than gone, so the interest area keeps its space and cards stay
            // aligned.
            itemHolder.view.firstInterest.invisible()
            itemHolder.view.interestLayout.invisible()
        }

        /**
         * Only interests beyond the first are counted. For example, interestCount 4 shows "+3",
         * and a count of 0 or 1 hides the badge.
         */
        if (discoveredUserItem.interestCount > 1) {
            itemHolder.view.interestCount.text = "+${discoveredUserItem.interestCount - 1}"
            itemHolder.view.interestCount.visible()
        } else {
            itemHolder.view.interestCount.gone()
        }

        /**
         * Being in contacts takes precedence over a sent request. Each of the three branches sets
         * both panels and the label, so no state leaks between recycled cards.
         */
        if (discoveredUserItem.isInContacts) {
            itemHolder.view.inContactsPanel.visible()
            itemHolder.view.requestSentPanel.gone()
            itemHolder.view.relationshipState.text = context.getString(com.telratix.loopdmodules.R.string.in_contacts)
        } else {
            // A sent request shows the request-sent panel but keeps the same not-in-contacts label
            // as an attendee with no request.
            if (discoveredUserItem.isRequestSent) {
                itemHolder.view.inContactsPanel.gone()
                itemHolder.view.requestSentPanel.visible()

                itemHolder.view.relationshipState.text = context.getString(com.telratix.loopdmodules.R.string.not_in_contacts)
            } else {
                itemHolder.view.inContactsPanel.gone()
                itemHolder.view.requestSentPanel.gone()

                itemHolder.view.relationshipState.text = context.getString(com.telratix.loopdmodules.R.string.not_in_contacts)
            }
        }

        return view
    }
}
