/*
 * Shows one pager page per contact request, each with name, title, avatar, interest tags and
 * accept/reject buttons. initViewList inflates and themes one view per item up front and caches
 * them in pagerItemViewList. instantiateItem then fills the cached view for a position and
 * attaches it. New data must go through updateItemList, which rebuilds that cache and notifies the
 * pager. removeView drops an item and its view together while the adapter is detached, and button
 * taps report the page position to itemButtonsClickListener.
 */
package com.melvovio.app.modules.telratix.contacts.contactrequests

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.telratix.loopdmodules.util.DebouncedOnClickListener
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.telratix.loopdmodules.util.inflate
import com.melvovio.app.modules.telratix.contacts.contactrequests.viewmodel.ContactRequestItem
import com.melvovio.app.utils.LO
import com.melvovio.westpac2017600000078.R

import java.util.ArrayList

import org.apmem.tools.layouts.FlowLayout

class ContactRequestsPagerAdapter(
        private val context: Context,
        contactRequestItemList: MutableList<ContactRequestItem>
) : PagerAdapter() {

    /**
     * Cached page views, kept index-aligned with contactRequestItemList; getCount reads this size,
     * so both lists must change together.
     */
    private val pagerItemViewList = ArrayList<View>()

    /**
     * Declared nullable but always assigned in init through updateItemList, which the !! accesses
     * below depend on.
     */
    private var contactRequestItemList: MutableList<ContactRequestItem>? = null

    /**
     * Optional; when null, accept and reject taps do nothing.
     */
    var itemButtonsClickListener: OnItemButtonsClickListener? = null

    init {

        updateItemList(contactRequestItemList)
    }

    /**
     * Discards earlier views and builds exactly one themed view per item, so an empty list yields
     * zero pages.
     */
    private fun initViewList() {

        pagerItemViewList.clear()

        contactRequestItemList?.let{

            for (index in 0 until it.size) {

                val itemView = context.inflate(R.layout.telratix_contact_requests_pager_item)

                ViewThemeHelper.initViewThemeById(
                        "LIGHT",
                        itemView,
                        R.id.mainView, R.id.avatarView
                )

                ViewThemeHelper.changeViewColor(
                        itemView,
                        LO.getLo("buttonBackgroundColor"),
                        R.id.nextPageButton
                )

                ViewThemeHelper.changeViewBackgroundColor(
                        itemView,
                        LO.getLo("buttonBackgroundColor"),
                        R.id.acceptButton, R.id.rejectButton
                )

                pagerItemViewList.add(itemView)
            }
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any? {
        return when {

            // A position past the end of the item list yields null rather than a view.
            position >= contactRequestItemList !!.size -> null
            else -> {

                val contactItem = contactRequestItemList !![position]
                val itemView = pagerItemViewList[position]

                updateLayout(itemView, contactItem, position)

                // Tags are rebuilt only when interests is non-null; otherwise the tag layout keeps
                // whatever it already holds.
                if (contactItem.interests != null) {

                    val flowLayout = itemView.findViewById<FlowLayout>(R.id.interestsTagLayout)
                    setInterests(flowLayout, contactItem.interests !!)
                }

                // The same cached View is returned as the page key, which isViewFromObject and
                // getItemPosition match by identity.
                container.addView(itemView, 0)

                itemView
            }
        }
    }

    private fun updateLayout(itemView: View, contactItem: ContactRequestItem, position: Int) {

        itemView

                .let {

                    it.findViewById<TextView>(R.id.fullName).text = contactItem.fullName
                    it.findViewById<TextView>(R.id.fullTitle).text = contactItem.fullTitle

                    // Clears the avatar first so the earlier image does not linger while the new
                    // one loads.
                    it.findViewById<ImageView>(R.id.avatarImage)
                            .setImageResource(android.R.color.transparent)

                    if (contactItem.authorAvatarImageUrl != null) {

                        // The default profile image is shown both while loading and if loading
                        // fails, and the result is cropped to a circle.
                        val requestOptions =
                                RequestOptions()
                                        .placeholder(com.telratix.loopdmodules.R.drawable.default_profile_image)
                                        .error(com.telratix.loopdmodules.R.drawable.default_profile_image)
                                        .circleCrop()

                        Glide
                                .with(it.findViewById<ImageView>(R.id.avatarImage).context)
                                .load(contactItem.authorAvatarImageUrl)
                                .apply(requestOptions)
                                .transition(DrawableTransitionOptions.withCrossFade(300))
                                .into(it.findViewById<ImageView>(R.id.avatarImage))

                    } else {

                        it.findViewById<ImageView>(R.id.avatarImage)
                                .setImageResource(com.telratix.loopdmodules.R.drawable.default_profile_image)
                    }
                }

        // Listeners capture the position at bind time, so they stay correct only because
        // removeView forces pages to be instantiated and bound again.
        itemView.findViewById<ImageView>(R.id.acceptButton)
                .setOnClickListener(object : DebouncedOnClickListener(300) {
                    override fun onDebouncedClick(v: View) {
                        itemButtonsClickListener?.onAcceptButtonClick(position)
                    }
                })

        itemView.findViewById<ImageView>(R.id.rejectButton)
                .setOnClickListener(object : DebouncedOnClickListener(300) {
                    override fun onDebouncedClick(v: View) {
                        itemButtonsClickListener?.onDeclineButtonClick(position)
                    }
                })
    }

    private fun setInterests(flowLayout: FlowLayout, interestList: List<String>) {

        // Clears existing tags so that binding the same view again does not duplicate them.
        flowLayout.removeAllViews()
        for (interestItem in interestList) {
            flowLayout.addView(createInterestItemView(interestItem))
        }
    }

    private fun createInterestItemView(interest: String): View {

        val newInterestItemView = context.inflate(R.layout.telratix_interest_item_large)
        newInterestItemView.findViewById<TextView>(R.id.interestText).text = interest

        ViewThemeHelper.changeViewColor(
                LO.getLo("buttonBackgroundColor"),
                newInterestItemView.findViewById<TextView>(R.id.interestText)
        )

        return newInterestItemView
    }

    /**
     * Stores the caller's list itself, so removeView's removeAt also changes the list the caller
     * holds.
     */
    fun updateItemList(contactRequestItemList: MutableList<ContactRequestItem>) {

        this.contactRequestItemList = contactRequestItemList
        initViewList()
        notifyDataSetChanged()
    }

    /**
     * With three items, removing position 1 shifts the old item 2 to index 1 in both lists;
     * detaching and reattaching the adapter rebuilds the pages, so that item's buttons then report
     * position 1.
     */
    fun removeView(pager: ViewPager, position: Int) {

        pager.adapter = null
        contactRequestItemList !!.removeAt(position)
        pagerItemViewList.removeAt(position)
        pager.adapter = this
    }

    /**
     * A cached view returns its current index; a view no longer cached returns POSITION_NONE, so
     * the pager discards it.
     */
    override fun getItemPosition(obj: Any?): Int {

        val index = pagerItemViewList.indexOf(obj)

        return if (index == -1) POSITION_NONE else index
    }

    override fun getCount(): Int = pagerItemViewList.size

    override fun isViewFromObject(arg0: View, arg1: Any): Boolean = arg0 === arg1

    /**
     * Reads the cache directly, so a position outside 0 until getCount throws
     * IndexOutOfBoundsException.
     */
    fun getView(position: Int) = pagerItemViewList[position]

    interface OnItemButtonsClickListener {
        fun onAcceptButtonClick(position: Int)
        fun onDeclineButtonClick(position: Int)
    }
}
