/*
 * Shows pending contact requests in two linked pagers: a full-page pager of requests and a strip
 * of avatars that follows it. Dagger builds the presenter and the helpers in onCreate,
 * onViewCreated sets up the views and asks the presenter to load, and setData then builds both
 * adapters and ties their scrolling together. Accept, decline and avatar clicks go to the
 * presenter, which moves or removes pages through setCurrentItem and removeItem. The currentIndex
 * field is shared by the page listener and removeItem, and records which avatar shows its selected
 * background.
 */
package com.melvovio.app.modules.telratix.contacts.contactrequests

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.invisible
import com.telratix.loopdmodules.util.visible
import com.telratix.loopdmodules.view.DisableableMultiViewPager
import com.telratix.loopdmodules.view.DisableableViewPager
import com.melvovio.app.modules.telratix.contacts.contactrequests.viewmodel.ContactRequestItem
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.ActionBarHelper
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.melvovio.app.modules.telratix.util.TCAnalyticsHelper
import com.melvovio.westpac2017600000078.R

import android.support.v7.app.AppCompatActivity

class ContactRequestsFragment : MvpFragment<ContactRequestsView, ContactRequestsPresenter>(), ContactRequestsView {

    companion object {
        /**
         * Each access returns a new, empty Intent with no target and no extras.
         */
        val callingIntent: Intent
            get() {
                val intent = Intent()

                return intent
            }

    }

    private lateinit var contactRequestsComponent: ContactRequestsComponent
    private lateinit var rootView: View
    private lateinit var fragmentUtil: FragmentUtil
    /**
     * Index of the avatar whose selected background is shown, so onPageSelected can hide that
     * background before it shows the new one.
     */
    private var currentIndex: Int = 0
    private var contactsPagerAdapter: ContactRequestsPagerAdapter? = null
    private var avatarsPagerAdapter: ContactRequestAvatarsPagerAdapter? = null

    /**
     * Must run before createPresenter or fragmentUtil is used, because both read lateinit fields
     * that are only set here.
     */
    private fun injectDependencies() {
        contactRequestsComponent = DaggerContactRequestsComponent.builder()
                .fragmentUtilModule(FragmentUtilModule(this))
                .contactRequestsModule(ContactRequestsModule())
                .userServiceModule(UserServiceModule(requireContext()))
                .realmHandlerModule(RealmHandlerModule(requireContext()))
                .tcDbServiceModule(TcDbServiceModule(requireContext()))
                .build()

        fragmentUtil = contactRequestsComponent.fragmentUtil()
    }

    override fun createPresenter(): ContactRequestsPresenter {
        return contactRequestsComponent.presenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate so the component already exists when the MVP base
        // class asks createPresenter for the presenter.
        injectDependencies()
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_fragment_contact_requests, container, false)
        return rootView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTheme()
        initViews()
        presenter.loadData()
    }

    fun initTheme() {
    }

    fun initViews() {
        // The requireActivity() cast throws unless the host is an AppCompatActivity, and
        // requireNotNull throws if that activity has no support action bar.
        ActionBarHelper(requireContext(), requireNotNull((requireActivity() as AppCompatActivity).supportActionBar)).initActionbar(arguments)
        initRequestsListView()
    }

    fun initRequestsListView() {
        // The user cannot swipe the avatar strip; only the contacts pager's listener moves it. The
        // offscreen limit keeps up to ten avatar pages alive on each side of the current one.
        rootView.findViewById<DisableableMultiViewPager>(R.id.avatarPager).setPagingEnabled(false)
        rootView.findViewById<DisableableMultiViewPager>(R.id.avatarPager).setOffscreenPageLimit(10)
    }

    override fun setData(contactRequestItems: List<ContactRequestItem>) {
        // Both adapters start empty and are filled by updatePagerData at the end, after the
        // listeners are attached.
        contactsPagerAdapter = ContactRequestsPagerAdapter(requireActivity(), mutableListOf<ContactRequestItem>())
        avatarsPagerAdapter = ContactRequestAvatarsPagerAdapter(requireActivity(), mutableListOf<ContactRequestItem>())
        rootView.findViewById<DisableableViewPager>(R.id.contactsPager).adapter = contactsPagerAdapter
        rootView.findViewById<DisableableMultiViewPager>(R.id.avatarPager).adapter = avatarsPagerAdapter

        contactsPagerAdapter?.itemButtonsClickListener = (object : ContactRequestsPagerAdapter.OnItemButtonsClickListener {
            override fun onAcceptButtonClick(position: Int) {
                presenter.acceptRequest(position)
            }

            override fun onDeclineButtonClick(position: Int) {
                presenter.rejectRequest(position)
            }

        })

        avatarsPagerAdapter?.avatarPagerItemClickListener = { index ->
            presenter.onAvatarItemClick(index)
        }

        val screenWidth = GeneralUtil.getScreenSize(requireActivity()).widthPixels
        // Maps contacts-pager scrolling onto the avatar strip, where each avatar is 50dp wide. For
        // example, on a 1080px screen where 50dp is 150px, the ratio is about 0.139. If the
        // contact pages are screen-wide, scrolling one page (1080px) moves the strip 150px, which
        // is one avatar.
        val avatarItemWidthRatio = GeneralUtil.convertDpToPixel(50F, requireActivity()) / screenWidth
        rootView.findViewById<DisableableViewPager>(R.id.contactsPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // When scrolling settles, snap the avatar pager exactly onto the current item
                // without animation, so the truncated pixel mapping does not leave it between
                // avatars.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    rootView.findViewById<DisableableMultiViewPager>(R.id.avatarPager).setCurrentItem(rootView.findViewById<DisableableViewPager>(R.id.contactsPager).currentItem, false)
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                rootView.findViewById<DisableableMultiViewPager>(R.id.avatarPager).scrollX = (rootView.findViewById<DisableableViewPager>(R.id.contactsPager).scrollX * avatarItemWidthRatio).toInt()
            }

            override fun onPageSelected(position: Int) {
                avatarsPagerAdapter?.let {
                    // Moves the highlight only when the new position exists in the avatar adapter.
                    // currentIndex is still updated either way.
                    if (it.count > position) {
                        invisible(it.getView(currentIndex).findViewById(R.id.selectedBackgroundView))
                        visible(it.getView(position).findViewById(R.id.selectedBackgroundView))
                    }
                }
                currentIndex = position
            }

        })

        // A fresh data set always starts at the first page.
        currentIndex = 0
        updatePagerData(contactRequestItems)
    }

    private fun updatePagerData(contactRequestItems: List<ContactRequestItem>) {
        // Each adapter gets its own ArrayList copy, so later removals in one adapter do not change
        // the caller's list or the other adapter's list.
        contactsPagerAdapter?.updateItemList(ArrayList(contactRequestItems))
        avatarsPagerAdapter?.let {
            it.updateItemList(ArrayList(contactRequestItems))
            // The first avatar starts highlighted, to match page 0 of the contacts pager.
            if (contactRequestItems.isNotEmpty() && it.count > 0) {
                visible(it.getView(0).findViewById(R.id.selectedBackgroundView))

            }
        }
    }

    override fun setCurrentItem(position: Int) {
        rootView.findViewById<DisableableViewPager>(R.id.contactsPager).setCurrentItem(position, true)
    }

    /**
     * Removes the page at index from both pagers and returns the index that should now be current.
     * With 3 items, removing index 2 leaves a count of 2, so the result steps back to 1. Removing
     * the only item gives -1: the pagers are not moved, and -1 is returned and stored.
     */
    override fun removeItem(index: Int): Int {
        var pagerIndex = index
        contactsPagerAdapter?.apply {
            val pager = rootView.findViewById<DisableableViewPager>(R.id.contactsPager)
            removeView(pager, index)

            if (pagerIndex == count) {
                pagerIndex--
            }
        }
        avatarsPagerAdapter?.let {
            val pager = rootView.findViewById<DisableableMultiViewPager>(R.id.avatarPager)
            it.removeView(pager, index)

            if (pagerIndex >= 0) {
                // Hide both pagers while they jump to the new position, then show them again shortly after
                invisible(rootView.findViewById<DisableableViewPager>(R.id.contactsPager))
                invisible(rootView.findViewById<DisableableMultiViewPager>(R.id.avatarPager))
                // The jump is posted so that it runs after the views have handled the removal. The
                // pagers are shown again 50 ms later, which hides the reposition from the user.
                rootView.post {
                    rootView.findViewById<DisableableViewPager>(R.id.contactsPager).setCurrentItem(pagerIndex, false)
                    rootView.findViewById<DisableableMultiViewPager>(R.id.avatarPager).setCurrentItem(pagerIndex, false)
                    Handler().postDelayed({
                        visible(rootView.findViewById<DisableableViewPager>(R.id.contactsPager))
                        visible(rootView.findViewById<DisableableMultiViewPager>(R.id.avatarPager))
                    }, 50)

                }

                // Highlights the avatar at the new index when that index is within the adapter's
                // count.
                if (it.count > pagerIndex) {
                    visible(it.getView(pagerIndex).findViewById(R.id.selectedBackgroundView))
                }
            }

        }

        currentIndex = pagerIndex
        return pagerIndex
    }

    override fun closePage() {
        // Leaves the screen by sending the activity a back press, so the activity's own back
        // handling decides what comes next.
        requireActivity().onBackPressed()
    }

    // region LoadingView implementation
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
        GeneralUtil.showToast(requireContext(), text, resId, duration, *strParams)
    }

    // endregion

    override fun onResume() {
        super.onResume()
        // Logs an analytics event with the fragment arguments on every resume, not only the first
        // time the screen is shown.
        TCAnalyticsHelper(requireContext()).log(arguments)
    }

}
