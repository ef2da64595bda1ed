/*
 * Pages circular avatars of contact requests in a ViewPager. Each item gets a view inflated up
 * front, stored in pagerItemViewList at the same index as its item. instantiateItem binds that
 * prebuilt view and attaches it, and destroyItem only detaches it. removeView drops one entry from
 * both lists while the pager has no adapter, then reattaches the adapter. getItemPosition reports
 * each view's current index, so views keep their place after a removal shifts them.
 */
package com.melvovio.app.modules.telratix.contacts.contactrequests

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.telratix.loopdmodules.util.DebouncedOnClickListener
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.telratix.loopdmodules.util.inflate
import com.melvovio.app.modules.telratix.contacts.contactrequests.viewmodel.ContactRequestItem
import com.melvovio.app.utils.LO
import com.melvovio.westpac2017600000078.R

class ContactRequestAvatarsPagerAdapter(
        private val context: Context,
        contactRequestItemList: MutableList<ContactRequestItem>) : PagerAdapter() {

    /**
     * Holds the caller's list itself, not a copy, so removeView's removeAt also changes the
     * caller's list.
     */
    private var contactRequestItemList: MutableList<ContactRequestItem> = ArrayList()
    /**
     * Called with the position captured when the page was bound.
     */
    var avatarPagerItemClickListener: ((position: Int) -> Unit)? = null

    /**
     * Kept the same size and order as the item list: index i holds the view for item i.
     */
    private val pagerItemViewList = ArrayList<View>()

    init {
        updateItemList(contactRequestItemList)
    }

    private fun initViewList() {
        pagerItemViewList.clear()
        // Every view is inflated eagerly, for example 5 requests give 5 views before any page is
        // shown.
        for (i in 0 until contactRequestItemList.size) {
            pagerItemViewList.add(inflate(context, R.layout.telratix_contact_requests_avatar_list_item))
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any? {
        var itemViewInstance: View? = null
        // If the position is at or past the item count, nothing is added and null is returned. A
        // bound view is inserted at child index 0 of the container.
        if (position < contactRequestItemList.size) {
            val contactItem = contactRequestItemList[position]
            itemViewInstance = pagerItemViewList[position]
            updateLayout(itemViewInstance, contactItem, position)
            container.addView(itemViewInstance, 0)
        }
        return itemViewInstance
    }

    private fun updateLayout(itemView: View, contactItem: ContactRequestItem, position: Int) {
        // A null URL sets the default image directly and skips Glide.
        if (contactItem.authorAvatarImageUrl != null) {
            val options = RequestOptions()
                    .placeholder(com.telratix.loopdmodules.R.drawable.default_profile_image)
                    .error(com.telratix.loopdmodules.R.drawable.default_profile_image)
                    .circleCrop()
            Glide.with(
                    itemView.findViewById<ImageView>(R.id.avatarImage).context
            ).load(contactItem.authorAvatarImageUrl)
                    .apply(options)
                    .transition(DrawableTransitionOptions.withCrossFade(300))
                    .into(itemView.findViewById<ImageView>(R.id.avatarImage))
        } else {
            itemView.findViewById<ImageView>(R.id.avatarImage).setImageResource(com.telratix.loopdmodules.R.drawable.default_profile_image)
        }


        // Clicks within 300 ms of each other collapse into one. The position is fixed when the
        // page is bound.
        itemView.findViewById<ImageView>(R.id.avatarImage).setOnClickListener(object : DebouncedOnClickListener(300) {
            override fun onDebouncedClick(v: View) {
                avatarPagerItemClickListener?.invoke(position)
            }
        })

        // Tints the selected-state background with the themed colour looked up under the key
        // "buttonBackgroundColor".
        ViewThemeHelper.changeViewBackgroundColor(
                itemView.findViewById(R.id.selectedBackgroundView),
                LO.getLo("buttonBackgroundColor")
        )
    }

    /**
     * Throws away all old views and inflates new ones. Old views are no longer in the list, so
     * getItemPosition returns POSITION_NONE for them.
     */
    fun updateItemList(contactRequestItemList: MutableList<ContactRequestItem>) {
        this.contactRequestItemList = contactRequestItemList
        initViewList()
        notifyDataSetChanged()
    }

    fun removeView(pager: ViewPager, position: Int) {
        // Detaching first keeps the pager from reading counts mid-change. For example, removing
        // position 1 of 3 makes the old index 2 become index 1.
        pager.adapter = null
        contactRequestItemList.removeAt(position)
        pagerItemViewList.removeAt(position)
        pager.adapter = this
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the view list.
     */
    fun getView(position: Int) = pagerItemViewList[position]

    override fun getItemPosition(obj: Any?): Int {
        // For example, after position 1 is removed, the view formerly at 2 reports 1.
        val index = pagerItemViewList.indexOf(obj)
        return if (index == -1) PagerAdapter.POSITION_NONE else index
    }

    /**
     * The count comes from the view list, which is rebuilt or trimmed together with the item list.
     */
    override fun getCount() = pagerItemViewList.size

    /**
     * Each page object is its view itself.
     */
    override fun isViewFromObject(view: View, obj: Any) = view === obj
}
