/*
 * Shows one profile page per discovered attendee in a ViewPager. One page view is inflated for
 * each attendee when the adapter is built, and that same view is reused for the attendee at the
 * same index. Each time ViewPager instantiates a page, the adapter fills the view with the name,
 * title, avatar, interest tags and theme colours. It also picks which action button to show, and
 * its click listeners report the page index to the host through OnItemButtonsClickListener.
 * Removing a page drops its view, and the pager's adapter is then reset so it rebuilds from the
 * shorter list.
 */
package com.melvovio.app.modules.telratix.discover.discoveredprofiles

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.telratix.loopdmodules.util.DebouncedOnClickListener
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.telratix.loopdmodules.util.inflate
import com.telratix.loopdmodules.util.invisible
import com.telratix.loopdmodules.util.visible
import com.melvovio.app.modules.telratix.discover.viewmodel.DiscoveredAttendeeItem
import com.melvovio.app.utils.LO
import com.melvovio.westpac2017600000078.R
import org.apmem.tools.layouts.FlowLayout

class DiscoveredUserProfilePagerAdapter(
    private val context: Context,
    private val discoveredAttendeeItems: List<DiscoveredAttendeeItem>
) : PagerAdapter() {

    /**
     * Holds the pages in item order, and getCount reads its size. Views stay in this list while
     * off screen, so destroyItem and instantiateItem only detach and reattach them.
     */
    private val pagerItemViewList = ArrayList<View>()
    /**
     * Set by the host. While it is null, button clicks do nothing.
     */
    var onItemButtonsClickListener: OnItemButtonsClickListener? = null

    init {
        initViewList()
    }

    private fun initViewList() {
        // Clearing first keeps exactly one view per item. For example, three attendees give views
        // at indices 0 to 2.
        pagerItemViewList.clear()
        for (i in discoveredAttendeeItems.indices) {
            pagerItemViewList.add(context.inflate(R.layout.telratix_discovered_profiles_pager_item))
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // Only detaches the view. It stays in pagerItemViewList, so a later instantiateItem can
        // rebind and reattach it.
        container.removeView(pagerItemViewList[position])
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any? {
        // Positions past the attendee list produce no page. Any other position rebinds its cached
        // view every time it is instantiated.
        if (position >= discoveredAttendeeItems.size) {
            return null
        }
        val attendeeItem = discoveredAttendeeItems[position]
        val itemView = pagerItemViewList[position]
        updateLayout(itemView, attendeeItem, position)
        val interests = attendeeItem.interests
        // Tags are rebuilt only when the list is non-null. A null list leaves the tag layout as it
        // was.
        interests?.run {
            val flowLayout = itemView.findViewById<View>(R.id.interestsTagLayout) as FlowLayout
            setInterests(flowLayout, this)
        }
        ViewThemeHelper.initViewThemeById(
            "LIGHT",
            itemView,
            2131690307,
            2131690308,
            R.id.status
        )
        ViewThemeHelper.changeViewColor(
            itemView, LO.getLo("buttonBackgroundColor"),
            intArrayOf(2131690309)
        )
        ViewThemeHelper.changeViewBackgroundColor(
            itemView, LO.getLo("buttonBackgroundColor"),
            2131690362,
            2131690360,
            2131690361
        )
        // ViewPager places pages by their position, not by child order, so inserting at index 0
        // does not affect layout.
        container.addView(itemView, 0)
        return itemView
    }

    private fun updateLayout(itemView: View, attendeeItem: DiscoveredAttendeeItem, position: Int) {
        itemView.findViewById<TextView>(R.id.fullName).text = attendeeItem.fullName
        itemView.findViewById<TextView>(R.id.fullTitle).text = attendeeItem.fullTitle ?: ""
        // Clears any earlier image so a rebound view never briefly shows an old avatar.
        itemView.findViewById<ImageView>(R.id.avatarImage)
            .setImageResource(android.R.color.transparent)
        if (null != attendeeItem.avatar) {
            // The default image is used both while loading and on error, and the loaded avatar is
            // cropped to a circle.
            val options = RequestOptions()
                .placeholder(com.telratix.loopdmodules.R.drawable.default_profile_image)
                .error(com.telratix.loopdmodules.R.drawable.default_profile_image)
                .circleCrop()
            Glide.with(context)
                .load(attendeeItem.avatar)
                .apply(options)
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .into(itemView.findViewById<ImageView>(R.id.avatarImage))
        } else {
            itemView.findViewById<ImageView>(R.id.avatarImage)
                .setImageResource(com.telratix.loopdmodules.R.drawable.default_profile_image)
        }

        // Listeners are replaced on each bind and wait 300 ms between clicks. They report the
        // position captured at bind time.
        itemView.findViewById<Button>(R.id.goToProfileButton).setOnClickListener(object :
            DebouncedOnClickListener(300L) {
            override fun onDebouncedClick(v: View) {
                onItemButtonsClickListener?.onGoProfilePageButtonClick(position)
            }

        })

        itemView.findViewById<Button>(R.id.sendRequestButton).setOnClickListener(object :
            DebouncedOnClickListener(300L) {
            override fun onDebouncedClick(v: View) {
                onItemButtonsClickListener?.onSendRequestButtonClick(position)
            }

        })

        // The first true branch wins, so an attendee who is in contacts shows the profile button
        // even if a request was sent. Exactly one of the three buttons is made visible.
        when {
            attendeeItem.isInContacts -> {
                itemView.findViewById<Button>(R.id.goToProfileButton).visible()
                itemView.findViewById<Button>(R.id.requestSentButton).invisible()
                itemView.findViewById<Button>(R.id.sendRequestButton).invisible()
            }
            attendeeItem.isRequestSent -> {
                itemView.findViewById<Button>(R.id.goToProfileButton).invisible()
                itemView.findViewById<Button>(R.id.requestSentButton).visible()
                itemView.findViewById<Button>(R.id.sendRequestButton).invisible()
            }
            else -> {
                itemView.findViewById<Button>(R.id.goToProfileButton).invisible()
                itemView.findViewById<Button>(R.id.requestSentButton).invisible()
                itemView.findViewById<Button>(R.id.sendRequestButton).visible()
            }
        }
    }

    private fun setInterests(
        flowLayout: FlowLayout,
        interestList: List<String>
    ) {
        // Removing old tags first stops them from doubling when the same view is rebound.
        flowLayout.removeAllViews()
        for (interest in interestList) {
            flowLayout.addView(createInterestItemView(interest))
        }
    }

    private fun createInterestItemView(interest: String): View {
        val newInterestItemView = context.inflate(R.layout.telratix_interest_item_large)
        newInterestItemView.findViewById<TextView>(R.id.interestText).text = interest
        // Every tag's text is set to opaque black, whatever the theme.
        ViewThemeHelper.changeViewColor(
            0xFF000000.toInt(),
            newInterestItemView.findViewById<TextView>(R.id.interestText)
        )
        return newInterestItemView
    }

    fun removeView(pager: ViewPager, position: Int): Int {
        // ViewPager doesn't have a delete method; the closest is set a different adapter
        // or call notifyDataSetChanged()
        val toBeRemoved = position
        // Setting the adapter to null and back makes ViewPager drop its pages and rebuild them
        // from the shortened view list. The given position is returned unchanged.
        pager.adapter = null
        pagerItemViewList.removeAt(toBeRemoved)
        pager.adapter = this
        return position
    }


    fun getView(position: Int): View {
        return pagerItemViewList[position]
    }

    override fun getItemPosition(obj: Any?): Int {
        // Every page is reported as stale, so after any data change all visible pages are
        // instantiated again.
        return PagerAdapter.POSITION_NONE
    }

    override fun getCount(): Int {
        return pagerItemViewList.size
    }

    override fun isViewFromObject(arg0: View, arg1: Any): Boolean {
        // Identity comparison works because instantiateItem returns the page view itself as the
        // key.
        return arg0 === arg1
    }

    /**
     * Both callbacks receive the page index that was bound when the listener was set.
     */
    interface OnItemButtonsClickListener {
        fun onSendRequestButtonClick(index: Int)
        fun onGoProfilePageButtonClick(index: Int)
    }
}
