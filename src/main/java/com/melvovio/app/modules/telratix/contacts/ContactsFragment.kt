/*
 * Shows the user's contacts as a two-column grid under a full-width requests header, and forwards
 * taps, long-press deletes, sort choices and menu actions to ContactsPresenter. The Dagger
 * component is built in onCreate before the presenter is created. onViewCreated then wires the
 * adapter and subject streams and starts the presenter's database binding and server refresh.
 * Every Rx subscription goes into one list that onDestroyView cancels, so no stream reaches views
 * that are gone. The discover panel sits in a child container that is shown on open and hidden
 * when the panel signals completion.
 */
package com.melvovio.app.modules.telratix.contacts

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.melvovio.app.modules.telratix.contactprofile.ContactProfileFragment
import com.melvovio.app.modules.telratix.contacts.contactrequests.ContactRequestsFragment
import com.melvovio.app.modules.telratix.contacts.exportcontacts.ExportContactsDialogFragment
import com.melvovio.app.modules.telratix.contacts.viewmodel.ContactItem
import com.melvovio.app.modules.telratix.discover.discoverpanel.DiscoverPanelFragment
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.ActionBarHelper
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.melvovio.app.modules.telratix.util.TCAnalyticsHelper
import com.melvovio.app.utils.Navigation
import com.melvovio.app.utils.localization.Localization
import com.melvovio.westpac2017600000078.R
import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.visible
import rx.Subscription
import rx.subjects.PublishSubject

/**
 * The networking home: a grid of the user's contacts under a "N requests" banner. A tap opens a
 * contact's profile, a long press offers removal; the menu discovers people, sorts and exports.
 */
class ContactsFragment : MvpFragment<ContactsView, ContactsPresenter>(), ContactsView {

    /**
     * Sort orders the sorting dialog can emit. ContactsPresenter maps each one to a comparison.
     */
    enum class CONTACTS_SORT_KEY { NAME, DATE, COMPANY, TITLE }

    private lateinit var contactsComponent: ContactsComponent
    private lateinit var fragmentUtil: FragmentUtil
    private lateinit var rootView: View
    private lateinit var contactsAdapter: ContactsAdapter
    /**
     * Handed to the sorting dialog. Each key emitted on it is forwarded to presenter.sort.
     */
    private val sortKeySubject = PublishSubject.create<CONTACTS_SORT_KEY>()
    /**
     * Given to the discover panel. Any emission on it closes the panel.
     */
    private val discoverPanelCompletedSubject = PublishSubject.create<Void>()
    /**
     * Holds every subscription made in onViewCreated; all are cancelled and cleared together in
     * onDestroyView.
     */
    private val subscriptions = ArrayList<Subscription>()

    /**
     * Builds a new component for each fragment instance from this fragment's context, then keeps
     * its FragmentUtil for dialogs and the loading view.
     */
    private fun injectDependencies() {
        contactsComponent = DaggerContactsComponent.builder()
            .fragmentUtilModule(FragmentUtilModule(this))
            .contactsModule(ContactsModule())
            .userServiceModule(UserServiceModule(requireContext()))
            .realmHandlerModule(RealmHandlerModule(requireContext()))
            .tcDbServiceModule(TcDbServiceModule(requireContext()))
            .build()
        fragmentUtil = contactsComponent.fragmentUtil()
    }

    override fun createPresenter(): ContactsPresenter = contactsComponent.presenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        // createPresenter reads the component, so it is built before super.onCreate.
        injectDependencies()
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_fragment_contacts, container, false)
        return rootView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity).supportActionBar?.let { ActionBarHelper(requireContext(), it).initActionbar(arguments) }
        // The adapter must exist before the presenter starts calling setData.
        initContactsList()
        subscriptions.add(sortKeySubject.subscribe { presenter.sort(it) })
        subscriptions.add(discoverPanelCompletedSubject.subscribe { closeDiscoverPanel() })
        // bindLayoutWithDb subscribes to the stored data, then loadData refreshes that data from
        // the server behind the loading dialog.
        presenter.bindLayoutWithDb()
        presenter.loadData()
    }

    private fun initContactsList() {
        contactsAdapter = ContactsAdapter(requireContext())
        val layoutManager = GridLayoutManager(context, SPAN_COUNT)
        // The requests header spans both columns and each contact spans one. For example, a header
        // at position 0 fills the first row, and contacts at 1 and 2 share the next row.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int =
                if (contactsAdapter.getItemViewType(position) == ContactsAdapter.TYPE_CONTACT_REQUESTS_HEADER) SPAN_COUNT else 1
        }
        val list = rootView.findViewById<RecyclerView>(R.id.contactsList)
        list.layoutManager = layoutManager
        list.adapter = contactsAdapter
        // Adapter events go straight to the presenter: a tap opens the profile, the requests
        // header opens the requests page, and a delete event removes the contact.
        subscriptions.add(contactsAdapter.getClickObservable().subscribe { presenter.onContactClick(it) })
        subscriptions.add(contactsAdapter.getRequestsClickObservable().subscribe { presenter.onRequestsClick() })
        subscriptions.add(contactsAdapter.getDeleteObservable().subscribe { presenter.deleteContact(it) })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Items are added in the order discover, sort, export, and each shows as an action when
        // there is room.
        addMenuItem(menu, DISCOVER_ITEM_ID, "telratix_menu_discover", R.string.telratix_menu_discover) { openDiscoverPanel() }
        addMenuItem(menu, SORT_ITEM_ID, "telratix_menu_sort", R.string.telratix_menu_sort) {
            fragmentUtil.showDialogFragment(ContactsSortingDialogFragment.newInstance(sortKeySubject), ContactsSortingDialogFragment.TAG)
        }
        addMenuItem(menu, EXPORT_ITEM_ID, "telratix_menu_export", R.string.telratix_menu_export) {
            fragmentUtil.showDialogFragment(ExportContactsDialogFragment.newInstance(), ExportContactsDialogFragment.TAG)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Titles the item through Localization.getStringByName with key and resId. The order is
     * MENU_ORDER + id, so with Menu.FIRST = 1 the items get 12, 13 and 14.
     */
    private fun addMenuItem(menu: Menu, id: Int, key: String, resId: Int, action: () -> Unit) {
        menu.add(Menu.NONE, id, MENU_ORDER + id, Localization.getStringByName(activity, key, resId))
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            .setOnMenuItemClickListener {
                action()
                // Returning true marks the click as handled.
                true
            }
    }

    private fun openDiscoverPanel() {
        // If a panel is already attached under its tag, nothing happens, so repeated taps don't
        // stack panels.
        if (childFragmentManager.findFragmentByTag(DiscoverPanelFragment.TAG) != null) return
        visible(rootView.findViewById<FrameLayout>(R.id.discoverPanelContainer))
        // commitAllowingStateLoss lets the commit run even after state has been saved, at the cost
        // of not restoring it.
        childFragmentManager.beginTransaction()
            .replace(R.id.discoverPanelContainer, DiscoverPanelFragment.newInstance(discoverPanelCompletedSubject), DiscoverPanelFragment.TAG)
            .commitAllowingStateLoss()
    }

    private fun closeDiscoverPanel() {
        // Does nothing once the fragment is no longer added to its activity.
        if (!isAdded) return
        childFragmentManager.findFragmentByTag(DiscoverPanelFragment.TAG)?.let {
            childFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
        // The container is hidden even when no panel was found under the tag.
        gone(rootView.findViewById<FrameLayout>(R.id.discoverPanelContainer))
    }

    /**
     * Replaces the adapter's items and header count and redraws the whole list, with no diffing.
     */
    override fun setData(contactItems: List<ContactItem>, contactRequestCount: Int) {
        contactsAdapter.items = contactItems
        contactsAdapter.contactRequestCount = contactRequestCount
        contactsAdapter.notifyDataSetChanged()
    }

    override fun showNoDataView() = visible(rootView.findViewById<TextView>(R.id.noContactsText))

    override fun hideNoDataView() = gone(rootView.findViewById<TextView>(R.id.noContactsText))

    /**
     * Opens the profile through Navigation, with the contact's ID in the calling intent.
     */
    override fun navigateToContactProfile(contactId: Long) {
        Navigation.open(activity, ContactProfileFragment.getCallingIntent(contactId), Navigation.TELRATIX_CONTACT_PROFILE,
            getString(com.telratix.loopdmodules.R.string.page_title_contact_profile))
    }

    override fun navigateToContactRequests() {
        Navigation.open(activity, ContactRequestsFragment.callingIntent, Navigation.TELRATIX_CONTACT_REQUESTS,
            Localization.getStringByName(activity, "telratix_contact_requests", R.string.telratix_contact_requests))
    }

    override fun showLoadingView() = fragmentUtil.showLoadingDialog()

    override fun dismissLoadingView() = fragmentUtil.dismissLoadingDialog()

    override fun isLoadingViewShowing(): Boolean = fragmentUtil.isLoadingDialogShowing()

    /**
     * Forwards to GeneralUtil, passing the text or resId and the format parameters through
     * unchanged.
     */
    override fun showToast(text: String?, resId: Int?, duration: Int, vararg strParams: Any) =
        GeneralUtil.showToast(context, text, resId, duration, *strParams)

    override fun onResume() {
        super.onResume()
        // Logs the screen with the fragment arguments each time the fragment resumes.
        TCAnalyticsHelper(context).log(arguments)
    }

    override fun onDestroyView() {
        // Cancelling here stops adapter, sort and panel events from reaching the presenter after
        // the views are gone. Clearing the list lets the next onViewCreated start empty.
        subscriptions.forEach { it.unsubscribe() }
        subscriptions.clear()
        // Dismisses any loading dialog left open by a pending load or delete.
        dismissLoadingView()
        super.onDestroyView()
    }

    companion object {
        const val TAG = "ContactsFragment"
        /**
         * Number of grid columns; the requests header spans all of them.
         */
        private const val SPAN_COUNT = 2
        private const val DISCOVER_ITEM_ID = 1
        private const val SORT_ITEM_ID = 2
        private const val EXPORT_ITEM_ID = 3
        private const val MENU_ORDER = Menu.FIRST + 10
    }
}
