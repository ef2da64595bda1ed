/*
 * Hosts the screen that downloads contacts from a badge. It builds its presenter through a Dagger
 * component, starts badge detection on resume and stops it on pause. As the presenter reports
 * progress, it switches between three layouts: place badge, syncing and completed. When the
 * presenter needs Bluetooth, the fragment launches the system enable request, then runs or drops
 * the stored callback depending on the result. A 'Done' menu item and a cancelled Bluetooth
 * request both finish the host activity.
 */
package com.melvovio.app.modules.telratix.usersettings.badgecontacts

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.RxPermissionsModule
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.visible
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.ActionBarHelper
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.melvovio.app.modules.telratix.util.TCAnalyticsHelper
import com.melvovio.app.utils.LO
import com.melvovio.westpac2017600000078.R

class DownloadBadgeContactsFragment : MvpFragment<DownloadBadgeContactsView, DownloadBadgeContactsPresenter>(),
        DownloadBadgeContactsView {
    companion object {
        const val TAG = "DownloadBadgeContactsFragment"

        // Request codes
        private val REQUEST_ENABLE_BT = 1

        /**
         * Menu.FIRST serves as the item id so findItem can look the item up right after it is
         * added, and order 11 sets its position among the other menu items.
         */
        private val DONE_ITEM_ID = Menu.FIRST
        private val DONE_ITEM_ORDER = 11

        fun getCallingIntent(): Intent {
            return Intent()
        }
    }

    private lateinit var downloadBadgeContactsComponent: DownloadBadgeContactsComponent
    private lateinit var rootView: View
    private var fragmentUtil: FragmentUtil? = null
    /**
     * Set by requestEnableBluetooth and consumed once in onActivityResult, which clears it
     * whatever the outcome.
     */
    private var enableBluetoothCallback: (() -> Unit)? = null

    /**
     * Every module here needs the fragment's context or activity, so this can only run once the
     * fragment is attached.
     */
    private fun injectDependencies() {
        downloadBadgeContactsComponent = DaggerDownloadBadgeContactsComponent.builder()
                .fragmentUtilModule(FragmentUtilModule(this))
                .downloadBadgeContactsModule(DownloadBadgeContactsModule(requireContext()))
                .userServiceModule(UserServiceModule(requireContext()))
                .realmHandlerModule(RealmHandlerModule(requireContext()))
                .tcDbServiceModule(TcDbServiceModule(requireContext()))
                .rxPermissionsModule(RxPermissionsModule(requireActivity()))
                .build()

        fragmentUtil = downloadBadgeContactsComponent.fragmentUtil()
    }

    /**
     * Reads the lateinit component, so calling this before injectDependencies throws.
     */
    override fun createPresenter() = downloadBadgeContactsComponent.presenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so the component already exists whenever the MVP
        // base class asks for the presenter.
        injectDependencies()

        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_fragment_download_badge_contacts, container, false)

        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Create 'Done' item
        menu.add(Menu.NONE, DONE_ITEM_ID, DONE_ITEM_ORDER, com.telratix.loopdmodules.R.string.menu_item_done)
        menu.findItem(DONE_ITEM_ID).apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setOnMenuItemClickListener {
                closePage()
                true
            }
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initTheme()
        initViews()
    }

    fun initTheme() {
        // Set icon color
        ViewThemeHelper.changeViewColor(rootView, LO.getLo("buttonBackgroundColor"), intArrayOf(R.id.badgeIcon, R.id.badgeLoadingIcon))

        // Set background color
        ViewThemeHelper.changeViewColor(rootView, Color.BLACK,
                intArrayOf(R.id.downloadBadgeContactsLayout))
    }

    fun initViews() {
        // Set download contacts title
        (activity as AppCompatActivity).supportActionBar.let {
            // requireNotNull throws if the host activity has no support action bar, and the
            // fragment arguments drive the title setup.
            ActionBarHelper(requireContext(), requireNotNull(it)).initActionbar(arguments)
        }
    }

    /**
     * Detection starts on every resume and stops in onPause, so it runs only while the screen is
     * in the foreground.
     */
    override fun onResume() {
        presenter.startDetecting()

        super.onResume()

        TCAnalyticsHelper(requireContext()).log(arguments)
    }

    override fun onPause() {
        super.onPause()

        presenter.stopDetecting()
    }

    /**
     * Each show method makes exactly one of the three layouts visible and hides the other two.
     */
    override fun showPlaceBadgeView() {
        visible(rootView.findViewById<LinearLayout>(R.id.placeBadgeView))
        gone(rootView.findViewById<LinearLayout>(R.id.badgeLoadingView))
        gone(rootView.findViewById<LinearLayout>(R.id.downloadContactsCompletedView))
    }

    override fun showSyncingView() {
        gone(rootView.findViewById<LinearLayout>(R.id.placeBadgeView))
        visible(rootView.findViewById<LinearLayout>(R.id.badgeLoadingView))
        gone(rootView.findViewById<LinearLayout>(R.id.downloadContactsCompletedView))
    }

    override fun showSyncCompletedView() {
        gone(rootView.findViewById<LinearLayout>(R.id.placeBadgeView))
        gone(rootView.findViewById<LinearLayout>(R.id.badgeLoadingView))
        visible(rootView.findViewById<LinearLayout>(R.id.downloadContactsCompletedView))
    }

    override fun requestEnableBluetooth(callback: () -> Unit) {
        enableBluetoothCallback = callback
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
    }

    /**
     * Returns early when the fragment is detached, because getString and requireActivity need it
     * attached. A non-null resId wins over text for the title, so with a resId set and text "x"
     * the dialog shows the resource string.
     */
    override fun showPositiveRetryAlertDialog(text: String?, resId: Int?) {
        if (!isAdded) return

        val title = if (resId != null) getString(resId) else text
        AlertDialog.Builder(requireActivity())
                .setTitle(title)
                .setPositiveButton(com.telratix.loopdmodules.R.string.ok,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                // Pressing OK restarts detection after a delay instead of closing
                                // the page.
                                presenter.startDetectingWithDelay()
                            }
                        })
                .show()
    }

    override fun showToast(text: String?, resId: Int?, duration: Int, vararg strParams: Any) {
        GeneralUtil.showToast(requireContext(), text, resId, duration, *strParams)
    }

    /**
     * Guarded by isAdded because both the menu item and the Bluetooth result can arrive at a time
     * when requireActivity would throw.
     */
    override fun closePage() {
        if (isAdded) {
            requireActivity().finish()
        }
    }

    override fun haveInternet() = GeneralUtil.haveInternet(requireContext())

    /**
     * A cancelled result closes the page, and any other result, such as RESULT_OK, runs the
     * pending callback. Results for other request codes go straight to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_ENABLE_BT) {
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_CANCELED) {
                closePage()
            } else {
                enableBluetoothCallback?.invoke()
            }

            // Cleared after either outcome so a later result cannot rerun an old callback.
            enableBluetoothCallback = null
        }

        super.onActivityResult(requestCode, resultCode, data)
    }
}
