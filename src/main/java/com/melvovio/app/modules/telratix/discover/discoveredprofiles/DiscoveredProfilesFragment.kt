/*
 * Shows a swipeable pager of discovered attendee profiles and passes the user's actions to a
 * presenter built by a Dagger component. The keyword and start position are read from the fragment
 * arguments under the keys that getCallingIntent writes. onCreate uses them to build the component
 * before calling super.onCreate, and createPresenter takes the presenter from that component. Once
 * the view exists, the presenter is asked to bind to the database, and item lists come back
 * through setData, which swaps in a new pager adapter and restores the last selected page.
 * Reaching the final page notifies the presenter, and the adapter's buttons send request and
 * profile actions back to it by index.
 */
package com.melvovio.app.modules.telratix.discover.discoveredprofiles

import android.os.Bundle
import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.LocationGetter
import com.telratix.loopdmodules.util.RxPermissionsModule
import com.melvovio.app.modules.telratix.contactprofile.ContactProfileFragment
import com.melvovio.app.modules.telratix.discover.viewmodel.DiscoveredAttendeeItem
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.ActionBarHelper
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.melvovio.app.utils.Navigation
import com.melvovio.westpac2017600000078.R

class DiscoveredProfilesFragment : MvpFragment<DiscoveredProfilesView, DiscoveredProfilesPresenter>(), DiscoveredProfilesView {

    /**
     * Built in injectDependencies; createPresenter and fragmentUtil both read from it, so it must
     * be assigned before either is used.
     */
    private lateinit var discoveredProfilesComponent: DiscoveredProfilesComponent

    private lateinit var fragmentUtil: FragmentUtil

    /**
     * Updated by onPageSelected and reapplied by setData after an adapter swap; for example, if
     * the user is on page 3 when a new list arrives, the pager returns to page 3 instead of the
     * first page.
     */
    private var currentPagerPosition: Int = 0
    private var discoveredUsersAdapter: DiscoveredUserProfilePagerAdapter? = null

    private lateinit var rootView: View

    /**
     * Only DiscoveredProfilesModule receives keyword and initPosition; the other modules take the
     * context or activity, so this must run while the fragment is attached.
     */
    private fun injectDependencies(keyword: String, initPosition: Int) {
        discoveredProfilesComponent = DaggerDiscoveredProfilesComponent.builder()
                .fragmentUtilModule(FragmentUtilModule(this))
                .discoveredProfilesModule(DiscoveredProfilesModule(keyword, initPosition))
                .userServiceModule(UserServiceModule(context))
                .realmHandlerModule(RealmHandlerModule(context))
                .tcDbServiceModule(TcDbServiceModule(context))
                .rxPermissionsModule(RxPermissionsModule(activity))
                .build()

        fragmentUtil = discoveredProfilesComponent.fragmentUtil()
    }

    override fun createPresenter(): DiscoveredProfilesPresenter {
        return discoveredProfilesComponent.presenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // These defaults stand when the fragment was created without an arguments bundle.
        var keyword = ""
        var initPosition = 0
        arguments?.let {
            keyword = it.getString(ARG_KEYWORD)
            initPosition = it.getInt(ARG_INIT_POSITION)
        }

        injectDependencies(keyword, initPosition)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_fragment_discovered_profiles, container, false)
        return rootView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initTheme()
        initViews()
        // Runs after initViews, so the pager and its page listener exist before any data reaches
        // setData.
        presenter.bindLayoutWithDb()
    }

    fun initTheme() {
    }

    fun initViews() {
        // Assumes the host is an AppCompatActivity; requireNotNull throws IllegalArgumentException
        // if it has no support action bar.
        val actionBar = (activity as AppCompatActivity).supportActionBar
        val actionBarHelper = ActionBarHelper(context, requireNotNull(actionBar))
        actionBarHelper.initActionbar(arguments)

        // An empty placeholder adapter gives the pager an adapter before data arrives; no button
        // listener is attached to it.
        discoveredUsersAdapter = DiscoveredUserProfilePagerAdapter(context, ArrayList<DiscoveredAttendeeItem>())
        rootView.findViewById<ViewPager>(R.id.pager).adapter = discoveredUsersAdapter
        rootView.findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // With 5 items, selecting position 4 equals count - 1, so onLastItemSelected(4) is
            // called; any other position is only recorded.
            override fun onPageSelected(position: Int) {
                currentPagerPosition = position
                if (position == rootView.findViewById<ViewPager>(R.id.pager).adapter.count - 1)
                    presenter.onLastItemSelected(position)
            }
        })
    }

    override fun setData(discoveredAttendeeItems: List<DiscoveredAttendeeItem>) {
        // Each list gets a fresh adapter instead of updating the old one, so the button listener
        // has to be attached again every time.
        discoveredUsersAdapter = DiscoveredUserProfilePagerAdapter(context, discoveredAttendeeItems)
        rootView.findViewById<ViewPager>(R.id.pager).adapter = discoveredUsersAdapter
        discoveredUsersAdapter?.onItemButtonsClickListener = (object : DiscoveredUserProfilePagerAdapter.OnItemButtonsClickListener {
            override fun onSendRequestButtonClick(index: Int) {
                presenter.sendRequestAsync(index)
            }

            override fun onGoProfilePageButtonClick(index: Int) {
                presenter.goToContactProfile(index)
            }
        })

        // Restores the remembered page after the swap; if the new list is shorter, ViewPager
        // clamps the index to the last item.
        setCurrentPosition(currentPagerPosition)
    }

    override fun setCurrentPosition(position: Int) {
        // Passing false jumps straight to the page without a scroll animation.
        rootView.findViewById<ViewPager>(R.id.pager).setCurrentItem(position, false)
    }

    override fun getDeviceLocation(callback: LocationGetter.LocationResult) {
        // A new LocationGetter is created for each request, and the result is delivered through
        // the caller's callback.
        LocationGetter().getLocation(context, callback)
    }

    override fun navigateToContactProfilePage(contactUserId: Long) {
        // The target intent carries contactUserId, and the page title comes from the loopdmodules
        // string resources rather than this app's R.
        Navigation.open(activity, ContactProfileFragment.getCallingIntent(contactUserId), Navigation.TELRATIX_CONTACT_PROFILE, getString(com.telratix.loopdmodules.R.string.page_title_contact_profile))
    }

    override fun showLoadingView() {
        fragmentUtil.showLoadingDialog()
    }

    override fun dismissLoadingView() {
        fragmentUtil.dismissLoadingDialog()
    }

    override fun isLoadingViewShowing(): Boolean {
        return fragmentUtil.isLoadingDialogShowing()
    }

    override fun showToast(text: String?, resId: Int?, duration: Int, vararg strParams: Any) {
        GeneralUtil.showToast(context, text, resId, duration, *strParams)
    }

    companion object {
        private val ARG_KEYWORD = "ARG_KEYWORD"
        private val ARG_INIT_POSITION = "ARG_INIT_POSITION"

        /**
         * Keyword and start position go into the intent's extras under the same keys that onCreate
         * later looks up in the fragment arguments.
         */
        fun getCallingIntent(keyword: String, initPosition: Int): Intent {
            val intent = Intent()
            val bundle = Bundle()
            bundle.putString(ARG_KEYWORD, keyword)
            bundle.putInt(ARG_INIT_POSITION, initPosition)
            intent.putExtras(bundle)
            return intent
        }
    }
}
