/*
 * Shows the discovered attendees in two horizontal lists, a wide card list and a narrow avatar
 * strip, and keeps them scrolled in step. It also offers a search bar and two pairs of toggle
 * buttons, for privacy and for discover distance. The fragment builds its component, inflates and
 * wires its views, binds the presenter to the database and asks it to load data after a short
 * delay. The presenter then updates the screen through the DiscoverView callbacks. Two pieces of
 * mutable state are shared across callbacks: touchSource, which decides which list leads scroll
 * syncing, and enableBluetoothCallback, which waits for the Bluetooth activity result.
 */
package com.melvovio.app.modules.telratix.discover

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.MvpBlurDialogFragment
import com.telratix.loopdmodules.util.RxPermissionsModule
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.invisible
import com.telratix.loopdmodules.util.visible
import com.telratix.loopdmodules.view.PagingHListView
import com.melvovio.app.modules.telratix.discover.discoveredprofiles.DiscoveredProfilesFragment
import com.melvovio.app.modules.telratix.discover.viewmodel.DiscoveredAttendeeItem
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.melvovio.app.utils.LO
import com.melvovio.app.utils.Navigation
import com.melvovio.westpac2017600000078.R

import it.sephiroth.android.library.widget.AbsHListView
import it.sephiroth.android.library.widget.AdapterView
import it.sephiroth.android.library.widget.HListView

import java.util.ArrayList

import timber.log.Timber

class DiscoverFragment : MvpBlurDialogFragment<DiscoverView, DiscoverPresenter>(), DiscoverView {

    /**
     * Assigned in injectDependencies and used only for the loading dialog, so it is valid from
     * onCreate onward.
     */
    private lateinit var fragmentUtil: FragmentUtil

    /**
     * Set by requestEnableBluetooth and cleared after the matching activity result, so each
     * request is answered at most once. A second request before the result arrives replaces the
     * first callback, and the first is never called.
     */
    private var enableBluetoothCallback: ((Boolean) -> Unit)? = null
    private lateinit var discoverComponent: DiscoverComponent
    private lateinit var rootView: View

    private var discoveredAvatarsAdapter: DiscoveredAvatarsAdapter? = null
    private var discoveredUsersAdapter: DiscoveredUsersAdapter? = null
    /**
     * The list view that last received a touch. Scroll listeners only mirror scrolls from this
     * view, so moving the other list by code does not echo back. It stays null until the first
     * touch, so no syncing happens before then.
     */
    private var touchSource: View? = null

    private fun injectDependencies() {
        // Every module takes the attached context or activity, and requireContext/requireActivity
        // throw if the fragment is not attached, so this can only run from onCreate or later.
        discoverComponent = DaggerDiscoverComponent.builder()
            .fragmentUtilModule(FragmentUtilModule(this))
            .discoverModule(DiscoverModule(requireContext()))
            .userServiceModule(UserServiceModule(requireContext()))
            .realmHandlerModule(RealmHandlerModule(requireContext()))
            .tcDbServiceModule(TcDbServiceModule(requireContext()))
            .rxPermissionsModule(RxPermissionsModule(requireActivity()))
            .build()

        fragmentUtil = discoverComponent.fragmentUtil()
    }

    /**
     * Reads the lateinit discoverComponent, so it depends on injectDependencies having already
     * run.
     */
    override fun createPresenter(): DiscoverPresenter {
        return discoverComponent.presenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate so that discoverComponent is already set if the
        // base class's onCreate asks for the presenter.
        injectDependencies()
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.rootView = inflater.inflate(R.layout.telratix_dialog_fragment_discover, container, false)
        return this.rootView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initTheme()
        initViews()

        // The layout is bound to the database before loadData is posted, so loaded data has bound
        // views to land in.
        presenter.bindLayoutWithDb()

        // Handler() uses the calling thread's looper, which is the main thread here, so loadData
        // runs on the UI thread DIALOG_PAGE_LOAD_DATA_DELAY (200 ms) later.
        Handler().postDelayed(object: Runnable {
            override fun run() {
                presenter.loadData()
            }
        }, DIALOG_PAGE_LOAD_DATA_DELAY)
    }

    private fun initTheme() {
        ViewThemeHelper.changeViewColor(rootView,
                -1,
                intArrayOf(R.id.discoverIcon))

        // Tints the background of discoverIcon and of four more views, passed as raw resource ids,
        // with the colour that LO.getLo returns for buttonBackgroundColor.
        ViewThemeHelper.changeViewBackgroundColor(rootView,
                LO.getLo("buttonBackgroundColor"),
                R.id.discoverIcon,
                2131690335,
                2131690334,
                2131690331,
                2131690332)
    }

    fun initViews() {
        rootView.findViewById<ImageView>(R.id.closeButton)
                .setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View) {
                        this@DiscoverFragment.dismiss()
                    }
                })

        // The two lists must have their adapters, headers and footers in place before
        // syncScrollingForTwoListView attaches the listeners that read their children.
        initDiscoveredUserListView()
        initDiscoveredAvatarListView()
        syncScrollingForTwoListView()
        initSearchBar()
        initPrivacyButtons()
        initDistanceButtons()
    }

    private fun initDiscoveredUserListView() {
        // The empty header view shifts every adapter position up by one, which is why the click
        // handler below subtracts one. Paging starts with no more items until the presenter calls
        // setHasMoreData.
        discoveredUsersAdapter = DiscoveredUsersAdapter(requireContext(), ArrayList())
        rootView.findViewById<PagingHListView>(R.id.discoveredUserList).addHeaderView(View(context))
        rootView.findViewById<PagingHListView>(R.id.discoveredUserList).addFooterView(View(context))
        rootView.findViewById<PagingHListView>(R.id.discoveredUserList).setHasMoreItems(false)
        rootView.findViewById<PagingHListView>(R.id.discoveredUserList).adapter = discoveredUsersAdapter

        rootView.findViewById<PagingHListView>(R.id.discoveredUserList)
                .setOnItemClickListener (object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // position 0 is the header view
                        val index = if (position == 0) 0 else position - 1
                        // A tap on the header maps to item 0, the same as the first real item. For
                        // example, position 3 maps to item 2.
                        presenter.onDiscoveredUserItemClick(index)
                    }
        })
    }

    private fun initDiscoveredAvatarListView() {
        discoveredAvatarsAdapter = DiscoveredAvatarsAdapter(requireContext(), ArrayList())

        val screenWidth = GeneralUtil.getScreenSize(requireActivity()).widthPixels
        val avatarItemWidth = GeneralUtil.convertDpToPixel(42f, requireContext())
        // With a 1080 px screen and 42 dp = 126 px (density 3), this is 540 − 189 = 351 px. Header
        // plus one and a half avatars then equals half the screen, so the screen's centre falls on
        // the middle of the second avatar when the strip is at its start.
        val avatarHeaderWidth = (screenWidth / 2.0 - avatarItemWidth * 1.5).toInt()

        val headerView1 = View(activity)
        headerView1.layoutParams = AbsHListView.LayoutParams(avatarHeaderWidth, 0)

        val footerView = View(activity)
        // The footer gets the same width, so the last avatars can scroll just as far in from the
        // right edge.
        footerView.layoutParams = AbsHListView.LayoutParams(avatarHeaderWidth, 0)

        rootView.findViewById<HListView>(R.id.avatarList).addHeaderView(headerView1)
        rootView.findViewById<HListView>(R.id.avatarList).addFooterView(footerView)

        rootView.findViewById<HListView>(R.id.avatarList).adapter = discoveredAvatarsAdapter
    }

    // Keeps the user list and the avatar list scrolled in step, driven by whichever one was touched
    private fun syncScrollingForTwoListView() {
        rootView.findViewById<PagingHListView>(R.id.discoveredUserList).setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent?): Boolean {
                touchSource = v
                return false
            }
        })

        rootView.findViewById<HListView>(R.id.avatarList).setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent?): Boolean {
                touchSource = v
                return false
            }
        })

        val screenWidth = GeneralUtil.getScreenSize(requireActivity()).widthPixels
        // This matches the card width in the user list. With 1080 px at density 3: (1080 − 96) / 3
        // + 24 = 352 px.
        val contactItemWidth = (screenWidth - GeneralUtil.convertDpToPixel(32f, requireContext())) / 3 + GeneralUtil.convertDpToPixel(8f, requireContext())

        val avatarItemWidth = GeneralUtil.convertDpToPixel(42f, requireContext())
        val avatarHeaderWidth = (screenWidth / 2.0 - avatarItemWidth * 1.5).toInt()

        // Converts an offset between the two lists. For example, 352 / 126 ≈ 2.79 px of card list
        // for each px of avatar strip.
        val itemWidthRatio = contactItemWidth / avatarItemWidth

        rootView.findViewById<PagingHListView>(R.id.discoveredUserList).setOnScrollListener(object : AbsHListView.OnScrollListener {
            override fun onScroll(view: AbsHListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // The activity check avoids requireActivity throwing if a scroll event arrives
                // after the fragment is detached.
                if (view != null && view.getChildAt(0) != null && activity != null) {
                    if (view == touchSource) {
                        // The user list has no sized header, but it does have an 8 dp gap, so it
                        // passes headerWidth 0 and the gap. Its offset is divided by the ratio to
                        // get the avatar offset.
                        val scrollX = getHListViewScrollX(view, firstVisibleItem, 0, contactItemWidth, GeneralUtil.convertDpToPixel(8f, requireActivity()).toInt())
                        val listView = rootView.findViewById<HListView>(R.id.avatarList)
                        setHListViewScrollX(listView, avatarHeaderWidth, 0, avatarItemWidth, (scrollX/itemWidthRatio).toInt())
                    }
                }
            }
            override fun onScrollStateChanged(absHListView: AbsHListView, scrollState: Int) {

            }
        })

        rootView.findViewById<HListView>(R.id.avatarList).setOnScrollListener(object : AbsHListView.OnScrollListener {
            override fun onScroll(view: AbsHListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                if (view != null && view.getChildAt(0) != null) {
                    if (view == touchSource) {
                        // The avatar strip has a sized header and no gap. Its offset is multiplied
                        // by the ratio to get the card list offset.
                        val scrollX = getHListViewScrollX(view, firstVisibleItem, avatarHeaderWidth, avatarItemWidth, 0)
                        val listView = rootView.findViewById<PagingHListView>(R.id.discoveredUserList)
                        setHListViewScrollX(listView, 0, GeneralUtil.convertDpToPixel(8f, requireActivity()).toInt(), contactItemWidth, (scrollX*itemWidthRatio).toInt())
                    }
                }
            }
            override fun onScrollStateChanged(absHListView: AbsHListView, scrollState: Int) {

            }
        })
    }

    /**
     * Returns the left edge of the list's content relative to the view, which is 0 or negative,
     * found from the first visible child. If that child is the header (position ≤ 0), its left is
     * the answer. Otherwise the code subtracts the items before it, the header and the gap.
     * Example for the avatar strip: firstVisible 3, child left −50, item 126, header 351 gives −50
     * − 2·126 − 351 = −653.
     */
    private fun getHListViewScrollX(absHListView: AbsHListView, firstVisibleItem: Int, headerWidth: Int, contactItemWidth: Float, widthBetweenHeader: Int): Int {
        return if (firstVisibleItem <= 0) {
            absHListView.getChildAt(0).left
        } else {
            absHListView.getChildAt(0).left - ((firstVisibleItem - 1) * contactItemWidth).toInt() - headerWidth - widthBetweenHeader
        }
    }

    private fun setHListViewScrollX(listView: HListView, headerWidth: Int, widthBetweenHeader: Int, itemWidth: Float, scrollX: Int) {
        // childX ends up as the left offset for the chosen adapter position, which is index.
        var childX: Float = 0f
        var x = scrollX

        // get child index
        var index = 0
        // Negative offsets, like those from getHListViewScrollX, and offsets smaller than header
        // plus gap take the else branch. The header, position 0, is then placed at that offset.
        // For example, −653 · 2.79 ≈ −1823 gives setSelectionFromLeft(0, −1823).
        if (x >= (headerWidth + widthBetweenHeader)) {
            x -= (headerWidth + widthBetweenHeader)
            index++
            for (i in 0..(listView.childCount - 1)) {
                if (x <= 0) {
                    break
                } else if (x < itemWidth) {
                    childX = x.toFloat()
                    break
                }
                x -= itemWidth.toInt()
                index++
            }
        } else {
            childX = x.toFloat()
        }

        // Places adapter position index, where the header counts as 0, with its left edge childX
        // px from the list's left.
        listView.setSelectionFromLeft(index, childX.toInt())
    }

    private fun initSearchBar() {
        rootView.findViewById<ImageView>(R.id.searchButton)
                .setOnClickListener (DoubleClickGuardListener(300L) {
                    presenter.showSearchBar()
                })

        rootView.findViewById<ImageView>(R.id.searchBarCloseButton)
                .setOnClickListener (DoubleClickGuardListener(300L) {
                    presenter.hideSearchBar()
                })

        rootView.findViewById<EditText>(R.id.searchText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Each keystroke re-filters. The setText("") in hideSearchBar also lands here, so
                // closing the search re-filters with an empty query.
                presenter.filterDiscoveredAttendees(s.toString())
            }
        })
        rootView.findViewById<EditText>(R.id.searchText).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                var handled = false
                // Only the DONE action is consumed. Returning false for other actions leaves them
                // to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // view is the fragment's root view, not the textView argument.
                    GeneralUtil.hideSoftKeyboard(view)
                    handled = true
                }
                return handled
            }
        })
    }

    private fun initPrivacyButtons() {
        // Shows privacy off until the presenter reports the real state through setPrivacy.
        setPrivacy(false)

        rootView.findViewById<Button>(R.id.privacyOnButton)
                .setOnClickListener(object: View.OnClickListener {
                    override fun onClick(view: View) {
                        // Turning privacy on means the user is not discoverable, so the flag is
                        // inverted here.
                        presenter.updateDiscoverable(false)
                    }
                })

        rootView.findViewById<Button>(R.id.privacyOffButton)
                .setOnClickListener(object: View.OnClickListener {
                    override fun onClick(view: View) {
                        presenter.updateDiscoverable(true)
                    }
                })
    }

    private fun initDistanceButtons() {
        rootView.findViewById<Button>(R.id.distanceNearbyButton)
                .setOnClickListener(object: View.OnClickListener {
                    override fun onClick(view: View) {
                        // false means nearby and true means event, which matches the
                        // isDiscoverByEvent flag in setDistance.
                        presenter.updateDiscoverDistance(false)
                    }
                })

        rootView.findViewById<Button>(R.id.distanceEventButton)
                .setOnClickListener(object: View.OnClickListener {
                    override fun onClick(view: View) {
                        presenter.updateDiscoverDistance(true)
                    }
                })
    }

    override fun showSearchBar() {
        gone(rootView.findViewById<RelativeLayout>(R.id.actionBar))
        visible(rootView.findViewById<RelativeLayout>(R.id.searchBar))

        // open soft keyboard
        val editText = rootView.findViewById<EditText>(R.id.searchText)
        showSoftKeyboard(editText)
    }


    override fun hideSearchBar() {
        GeneralUtil.hideSoftKeyboard(view)

        visible(rootView.findViewById<RelativeLayout>(R.id.actionBar))
        gone(rootView.findViewById<RelativeLayout>(R.id.searchBar))

        rootView.findViewById<EditText>(R.id.searchText).setText("")
    }

    private fun showSoftKeyboard(focusView: View) {
        // Posting waits until the search bar, just made visible, has been handled by the view's
        // message queue, so focus and the keyboard request apply to a shown view.
        focusView.post (object: Runnable{
            override fun run() {
                focusView.requestFocusFromTouch()
                val lManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                lManager.showSoftInput(focusView, 0)
            }
        })
    }

    /**
     * Both adapters get separate copies of the same list in the same order, so position n refers
     * to the same attendee in both lists. Scroll syncing depends on this. The counter shows the
     * size of the full list passed in.
     */
    override fun setData(discoveredAttendeeItems: List<DiscoveredAttendeeItem>) {
        discoveredUsersAdapter?.clear()
        discoveredUsersAdapter?.addAll(ArrayList(discoveredAttendeeItems))
        discoveredUsersAdapter?.notifyDataSetChanged()

        discoveredAvatarsAdapter?.clear()
        discoveredAvatarsAdapter?.addAll(ArrayList(discoveredAttendeeItems))
        discoveredAvatarsAdapter?.notifyDataSetChanged()

        rootView.findViewById<TextView>(R.id.discoveredUsersAmount).text = discoveredAttendeeItems.size.toString()
    }

    override fun showNoDataEventView() {
        visible(rootView.findViewById<TextView>(R.id.noDataEventText))
        invisible(rootView.findViewById<TextView>(R.id.noDataNearbyText))
    }

    override fun showNoDataNearbyView() {
        invisible(rootView.findViewById<TextView>(R.id.noDataEventText))
        visible(rootView.findViewById<TextView>(R.id.noDataNearbyText))
    }

    override fun hideNoDataView() {
        invisible(rootView.findViewById<TextView>(R.id.noDataEventText))
        invisible(rootView.findViewById<TextView>(R.id.noDataNearbyText))
    }

    override fun setPrivacy(isPrivacyOn: Boolean) {
        // The active option is fully opaque and the other is dimmed to 0.3. setDistance follows
        // the same pattern.
        if (isPrivacyOn) {
            rootView.findViewById<Button>(R.id.privacyOnButton).alpha = 1.0f
            rootView.findViewById<Button>(R.id.privacyOffButton).alpha = 0.3f
        } else {
            rootView.findViewById<Button>(R.id.privacyOnButton).alpha = 0.3f
            rootView.findViewById<Button>(R.id.privacyOffButton).alpha = 1.0f
        }
    }

    override fun setDistance(isDiscoverByEvent: Boolean) {
        if (isDiscoverByEvent) {
            rootView.findViewById<Button>(R.id.distanceEventButton).alpha = 1.0f
            rootView.findViewById<Button>(R.id.distanceNearbyButton).alpha = 0.3f
        } else {
            rootView.findViewById<Button>(R.id.distanceEventButton).alpha = 0.3f
            rootView.findViewById<Button>(R.id.distanceNearbyButton).alpha = 1.0f
        }
    }

    override fun setHasMoreData(hasMore: Boolean) {
        // Tells the paging list whether to keep requesting more. It starts as false in
        // initDiscoveredUserListView.
        rootView.findViewById<PagingHListView>(R.id.discoveredUserList).setHasMoreItems(hasMore)
    }

    override fun navigateToDiscoveredProfilesPage(keyword: String, initPosition: Int) {
        Navigation.open(activity,
                        DiscoveredProfilesFragment.getCallingIntent(keyword, initPosition),
                        Navigation.TELRATIX_DISCOVERED_PROFILES,
                        this.getString(com.telratix.loopdmodules.R.string.page_title_discovered_profiles))
    }

    override fun showLoadingView() {
        fragmentUtil.showLoadingDialog()
    }

    override fun dismissLoadingView() {
        fragmentUtil.dismissLoadingDialog()
    }

    override fun isLoadingViewShowing(): Boolean = fragmentUtil.isLoadingDialogShowing()

    /**
     * Drops the task with a log line while the loading dialog is up. Otherwise it runs the task
     * straight away on the caller's thread.
     */
    internal fun doIfNotLoading(task: () -> Unit) {
        if (isLoadingViewShowing())
            Timber.d("Is loading... ignore action")
        else
            task()
    }

    override fun requestEnableBluetooth(callback: (Boolean) -> Unit) {
        enableBluetoothCallback = callback
        // Asks the system to show its Bluetooth enable prompt. The answer comes back in
        // onActivityResult under REQUEST_ENABLE_BT.
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_ENABLE_BT) {
            // Any result other than RESULT_CANCELED is reported as enabled.
            if (resultCode == Activity.RESULT_CANCELED) {
                enableBluetoothCallback?.invoke(false)
            } else {
                enableBluetoothCallback?.invoke(true)
            }
            enableBluetoothCallback = null
        }
        // The superclass is still called for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun showToast(text: String?, resId: Int?, duration: Int, vararg strParams: Any){
        GeneralUtil.showToast(requireContext(), text, resId, duration, *strParams)
    }

    override fun showCroutonWithVibrate(text: String?, resId: Int?, vararg strParams: Any) {
        // Casts rootView to ViewGroup to use it as the crouton container, so the inflated layout's
        // root must be a ViewGroup.
        GeneralUtil.showCrouton(requireActivity(), text, resId, rootView as ViewGroup, *strParams)
        GeneralUtil.vibrate(requireContext())
    }

    override fun onDestroyView() {
        // Dismisses the loading dialog before the view goes away, so the dialog does not outlive
        // the view.
        dismissLoadingView()
        super.onDestroyView()
    }

    companion object {
        /**
         * The only request code this fragment checks in onActivityResult.
         */
        private const val REQUEST_ENABLE_BT = 1

        const val TAG = "DiscoverFragment"

        private const val DIALOG_PAGE_LOAD_DATA_DELAY = 200L

        fun newInstance() : DiscoverFragment = DiscoverFragment()
    }
}
