/*
 * Shows the badge sync screen. In onCreate a Dagger component is built, which supplies the
 * presenter and FragmentUtil. The presenter detects only between onResume and onPause. The
 * BadgeSyncView overrides switch which of three panels is visible. A Bluetooth enable request
 * keeps its callback until onActivityResult resolves it, and both the Done menu item and a
 * cancelled request finish the host activity.
 */
package com.melvovio.app.modules.telratix.usersettings.badgesync

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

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
import kotlinx.android.synthetic.main.loopd_fragment_badge_sync.view.*

class BadgeSyncFragment : MvpFragment<BadgeSyncView, BadgeSyncPresenter>(), BadgeSyncView {

    private lateinit var rootView: View
    private lateinit var fragmentUtil: FragmentUtil
    private lateinit var badgeSyncComponent: BadgeSyncComponent
    private var enableBluetoothCallback: (() -> Unit)? = null

    // Uses context!! and activity!!, so it throws unless called while the fragment is attached to
    // an activity.
    private fun injectDependencies() {
        badgeSyncComponent = DaggerBadgeSyncComponent.builder()
                .fragmentUtilModule(FragmentUtilModule(this))
                .badgeSyncModule(BadgeSyncModule(context!!))
                .userServiceModule(UserServiceModule(context!!))
                .realmHandlerModule(RealmHandlerModule(context!!))
                .tcDbServiceModule(TcDbServiceModule(context!!))
                .rxPermissionsModule(RxPermissionsModule(activity!!)).build()
        fragmentUtil = badgeSyncComponent.fragmentUtil()
    }

    // Reads the lateinit badgeSyncComponent, so it throws if called before injectDependencies has
    // run.
    override fun createPresenter() = badgeSyncComponent.presenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so that badgeSyncComponent is already set whenever the base
        // class asks createPresenter for the presenter.
        injectDependencies()
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu is never invoked and the Done item does not
        // appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.telratix_fragment_badge_sync, container, false)
                .also { rootView = it }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The item uses Menu.FIRST as its id so that findItem can look it up on the next line. Its
        // order value of 11 decides where it sits among the other menu items.
        menu.add(0, DONE_ITEM_ID, DONE_ITEM_ORDER, com.telratix.loopdmodules.R.string.menu_item_done)
        val doneItem = menu.findItem(DONE_ITEM_ID)
        doneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Returning true marks the click as handled after the host activity is finished.
        doneItem.setOnMenuItemClickListener {
            closePage()
            true
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initTheme()
        initViews()
    }

    fun initTheme() {
        // Tints the two badge icons with the themed button colour from LO, then paints the sync
        // layout black.
        ViewThemeHelper.changeViewColor(rootView, LO.getLo("buttonBackgroundColor"), intArrayOf(R.id.badgeIcon, R.id.badgeSyncingIcon))
        ViewThemeHelper.changeViewColor(rootView, Color.BLACK, intArrayOf(R.id.syncBadgeLayout))
    }

    fun initViews() {
        val supportActionBar = (activity as AppCompatActivity).supportActionBar
        // The cast assumes the host is an AppCompatActivity, and requireNotNull throws if that
        // activity has no support action bar.
        ActionBarHelper(context!!, requireNotNull(supportActionBar))
                .initActionbar(arguments)
    }

    override fun onResume() {
        // Detection starts here and stops in onPause, so it runs only while the fragment is
        // resumed.
        presenter.startDetecting()
        super.onResume()

        TCAnalyticsHelper(context!!).log(arguments)
    }

    override fun onPause() {
        super.onPause()
        presenter.stopDetecting()
    }

    // Each of the three show methods makes exactly one panel visible and hides the other two.
    override fun showPlaceBadgeView() {
        rootView.placeBadgeView.visible()
        rootView.badgeSyncingView.gone()
        rootView.syncBadgeCompletedView.gone()
    }

    override fun showSyncingView() {
        rootView.placeBadgeView.gone()
        rootView.badgeSyncingView.visible()
        rootView.syncBadgeCompletedView.gone()
    }

    override fun showSyncCompletedView() {
        rootView.placeBadgeView.gone()
        rootView.badgeSyncingView.gone()
        rootView.syncBadgeCompletedView.visible()
    }

    override fun requestEnableBluetooth(callback: () -> Unit) {
        // Only one callback is held at a time, so a second request made before a result arrives
        // overwrites the first.
        enableBluetoothCallback = callback
        startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT)
    }

    override fun showToast(text: String?, resId: Int?, duration: Int, vararg strParams: Any) {
        GeneralUtil.showToast(context!!, text, resId, duration, *strParams)
    }

    override fun closePage() {
        // The isAdded check stops the activity!! dereference from running once the fragment is
        // detached.
        if (isAdded) {
            activity!!.finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes skip this block and go straight to super.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_CANCELED) {
                // User did not enable Bluetooth or an error occured
                closePage()
            } else
                enableBluetoothCallback?.invoke()

            // The callback is cleared on both outcomes so that a later result cannot invoke a
            // stale one.
            enableBluetoothCallback = null
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {

        private const val DONE_ITEM_ID = Menu.FIRST
        private const val DONE_ITEM_ORDER = 11
        private const val REQUEST_ENABLE_BT = 1

        const val TAG = "BadgeSyncFragment"
        /**
         * Returns an empty Intent with no component or extras set.
         */
        fun getCallingIntent() = Intent()
    }
}
