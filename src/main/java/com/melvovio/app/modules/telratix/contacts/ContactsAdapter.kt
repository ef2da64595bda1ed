/*
 * Turns a list of ContactItem into RecyclerView rows, with an optional leading header that shows
 * the number of pending contact requests. The header exists only while contactRequestCount is
 * above zero, and then every contact row sits one position later. Taps on rows, the header and
 * delete icons are pushed into RxJava PublishSubjects that callers subscribe to through the
 * get…Observable methods. Edit-panel state lives on each ContactItem rather than on the view, so
 * recycled rows show the right panel when they are bound again.
 */
package com.melvovio.app.modules.telratix.contacts

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.inflate
import com.telratix.loopdmodules.util.invisible
import com.telratix.loopdmodules.util.visible
import com.melvovio.app.modules.telratix.contacts.viewmodel.ContactItem
import com.melvovio.app.utils.LO
import com.melvovio.westpac2017600000078.R

import rx.Observable
import rx.subjects.PublishSubject

class ContactsAdapter(val context:Context) : RecyclerView.Adapter<ContactsAdapter.ContactViewHolder>() {

     /**
      * Null counts as empty in getItemCount; getContactItem uses !!, so rows can be bound only
      * once a list is set.
      */
     var items: List<ContactItem>? = null

    /**
     * Any value above zero adds the header and shifts all contact positions. The adapter does not
     * refresh itself when this changes.
     */
    var contactRequestCount:Int = 0

    /**
     * PublishSubject does not replay, so only subscribers present at the moment of a click receive
     * it.
     */
    private val onClickSubject = PublishSubject.create<ContactItem>()
    private val onRequestsClickSubject = PublishSubject.create<Int>()
    private val onDeleteSubject = PublishSubject.create<ContactItem>()

    override fun onCreateViewHolder(parent: ViewGroup?, viewType:Int): ContactViewHolder {
        // Header view
        val holder = when (viewType) {
            TYPE_CONTACT_REQUESTS_HEADER -> ContactViewHolder(context.inflate(R.layout.telratix_relationship_request_header, parent))
            TYPE_CONTACTS -> ContactViewHolder(context.inflate(R.layout.telratix_contact_grid_item, parent))
            else -> throw RuntimeException("Unexpected view type")
        }
        // The theme is applied once per holder at creation, not on every bind, because a holder
        // keeps its view type.
        initViewTheme(viewType, holder)
        return holder
    }

    override fun getItemCount(): Int {
        // Example: 5 contacts and a request count of 3 give 5 + 1 = 6 rows.
        var count: Int = items?.size ?: 0
        if (hasContactRequests()) {
            count += 1
        }
        return count
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position:Int) {
        when (getItemViewType(position)) {
            TYPE_CONTACT_REQUESTS_HEADER -> bindContactRequestHeaderView(holder, contactRequestCount)
            TYPE_CONTACTS -> bindContactItemView(holder, getContactItem(position))
        }
    }

    /**
     * With the header shown, position 1 maps to items[0]; without it, position 0 does.
     */
    private fun getContactItem(position:Int) = if (hasContactRequests()) items!![position - 1] else items!![position]

    private fun bindContactRequestHeaderView(holder: ContactViewHolder, contactRequestCount:Int) {
        holder.let {
            it.view.findViewById<TextView>(R.id.requestAmount).text = contactRequestCount.toString()
            it.view.setOnClickListener {
                // Emits the count captured at bind time, so a stale header reports the old number
                // until it is bound again.
                onRequestsClickSubject.onNext(contactRequestCount)
            }
        }
    }

    private fun bindContactItemView(holder: ContactViewHolder, contactItem:ContactItem) {
        holder.let {
            // Sets visibility in both branches because a recycled view may still show the panel
            // from a previous item.
            if (contactItem.isEditPanelVisible) {
                it.view.findViewById<RelativeLayout>(R.id.checkedPanel).visible()
            } else {
                it.view.findViewById<RelativeLayout>(R.id.checkedPanel).gone()
            }

            it.view.findViewById<TextView>(R.id.firstname).text = contactItem.firstName
            // Null fields are cleared to "" so text from a recycled row never carries over.
            if (contactItem.lastName != null) {
                it.view.findViewById<TextView>(R.id.lastname).text = contactItem.lastName
            } else {
                it.view.findViewById<TextView>(R.id.lastname).text = ""
            }
            if (contactItem.title != null) {
                it.view.findViewById<TextView>(R.id.title).text = contactItem.title
            } else {
                it.view.findViewById<TextView>(R.id.title).text = ""
            }
            if (contactItem.company != null) {
                it.view.findViewById<TextView>(R.id.company).text = contactItem.company
            } else {
                it.view.findViewById<TextView>(R.id.company).text = ""
            }

            if (contactItem.firstInterest != null) {
                it.view.findViewById<TextView>(R.id.firstInterest).text = contactItem.firstInterest
                it.view.findViewById<TextView>(R.id.firstInterest).visible()
                it.view.findViewById<LinearLayout>(R.id.interestLayout).visible()
            } else {
                // INVISIBLE rather than GONE keeps the interest row's space, so cards keep the
                // same height.
                it.view.findViewById<TextView>(R.id.firstInterest).invisible()
                it.view.findViewById<LinearLayout>(R.id.interestLayout).invisible()
            }

            // The first interest is already shown, so the badge counts the rest. Example:
            // interestCount 3 shows "+2"; 0 or 1 hides the badge.
            if (contactItem.interestCount > 1) {
                val interestCountParam = contactItem.interestCount -1
                it.view.findViewById<TextView>(R.id.interestCount).text = "+" + interestCountParam
                it.view.findViewById<TextView>(R.id.interestCount).visible()
            } else {
                it.view.findViewById<TextView>(R.id.interestCount).gone()
            }

            // Blanks the image first so a recycled row never flashes the previous contact's
            // avatar.
            it.view.findViewById<ImageView>(R.id.avatarImage).setImageResource(android.R.color.transparent)
            if (contactItem.avatarImageUrl != null) {
                val requestOptions = RequestOptions()
                        .placeholder(R.drawable.default_profile_image)
                        .error(R.drawable.default_profile_image)
                        .circleCrop()
                Glide
                        .with(context)
                        .load(contactItem.avatarImageUrl)
                        .apply(requestOptions)
                        .transition(DrawableTransitionOptions.withCrossFade(300))
                        .into(it.view.findViewById<ImageView>(R.id.avatarImage))
            } else {
                // Clearing cancels any Glide load still pending for this recycled ImageView, so it
                // cannot overwrite the default image.
                Glide.with(context).clear(it.view.findViewById<ImageView>(R.id.avatarImage))
                it.view.findViewById<ImageView>(R.id.avatarImage).setImageResource(R.drawable.default_profile_image)
            }

            if (contactItem.isEditPanelVisible) {
                it.view.findViewById<RelativeLayout>(R.id.checkedPanel).visible()
            } else {
                it.view.findViewById<RelativeLayout>(R.id.checkedPanel).gone()
            }

            // Listeners are set again on every bind so they capture the item now in this row, not
            // one from an earlier bind.
            it.view.setOnClickListener {
                onClickSubject.onNext(contactItem)
            }

            it.view.findViewById<ImageView>(R.id.deleteIcon).setOnClickListener {
                onDeleteSubject.onNext(contactItem)
            }

            it.view.setOnLongClickListener {
                // The flag is written to the item so the panel stays open when the row is bound
                // again; returning true consumes the long press.
                contactItem.isEditPanelVisible = true
                holder.view.findViewById<RelativeLayout>(R.id.checkedPanel).visible()
                true
            }

            it.view.findViewById<ImageView>(R.id.closeButton).setOnClickListener {
                // Closing clears the item's flag as well as the view, so rebinding keeps the panel
                // hidden.
                contactItem.isEditPanelVisible = false
                holder.view.findViewById<RelativeLayout>(R.id.checkedPanel).gone()
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        var viewType = TYPE_CONTACTS
        // Only position 0 can be the header, and only while requests exist; every other position
        // is a contact.
        if (position == 0 && hasContactRequests()) { // Only one header
            viewType = TYPE_CONTACT_REQUESTS_HEADER
        }
        return viewType
    }

    fun hasContactRequests() = contactRequestCount > 0

    /**
     * asObservable hides the subject, so subscribers cannot push events into it.
     */
    fun getClickObservable(): Observable<ContactItem> = onClickSubject.asObservable()

    fun getRequestsClickObservable(): Observable<Int> = onRequestsClickSubject.asObservable()

    fun getDeleteObservable(): Observable<ContactItem> = onDeleteSubject.asObservable()

    private fun initViewTheme(viewType:Int, viewHolder: ContactViewHolder) {
        val viewTypeLocal = viewType
        when (viewTypeLocal) {
            TYPE_CONTACT_REQUESTS_HEADER -> initHeaderViewTheme(viewHolder)
            TYPE_CONTACTS -> initContactViewTheme(viewHolder)
            else -> throw RuntimeException("Unexpected view type")
        }
    }

    private fun initHeaderViewTheme(viewHolder: ContactViewHolder) {
        ViewThemeHelper.changeViewColor(viewHolder.view, LO.getLo("buttonBackgroundColor"), intArrayOf(R.id.bannerLayout))
        ViewThemeHelper.initViewThemeById("DARK", viewHolder.view, 2131690425, R.id.requestAmountLabel)
    }

    private fun initContactViewTheme(viewHolder: ContactViewHolder) {
        ViewThemeHelper.initViewThemeById("LIGHT", viewHolder.view, R.id.dataLayout, 2131690293, 2131690294, R.id.title, 2131690050)
        ViewThemeHelper.changeViewColor(viewHolder.view, LO.getLo("buttonBackgroundColor"), intArrayOf(R.id.line, 2131690296, 2131690297))
        ViewThemeHelper.initViewThemeById("DARK", viewHolder.view, R.id.deleteText, 2131690300, 2131690302)
        ViewThemeHelper.changeViewBackgroundColor(viewHolder.view, LO.getLo("buttonBackgroundColor"), R.id.dataLayout)
    }

    inner class ContactViewHolder(val view:View) : RecyclerView.ViewHolder(view)

    companion object {
        /**
         * These values drive both onCreateViewHolder and initViewTheme; any other type throws in
         * both places.
         */
        const val TYPE_CONTACT_REQUESTS_HEADER = 0
        const val TYPE_CONTACTS = 1
    }
}
