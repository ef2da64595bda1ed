/*
 * Shows and edits the user's status text in a Mosby MVP fragment whose presenter comes from a
 * Dagger component built in onCreate. After the view is inflated and the action bar and progress
 * dialog are set up, the presenter binds the layout to stored data and fills the text field
 * through setStatus. The Save menu item sends the edited text back to presenter.updateStatus. The
 * presenter drives the progress dialog and toasts through the StatusView methods.
 */
package com.melvovio.app.modules.telratix.usersettings.status

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.GeneralUtil
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.ActionBarHelper
import com.melvovio.app.modules.telratix.util.TCAnalyticsHelper
import com.melvovio.westpac2017600000078.R

class StatusFragment : MvpFragment<StatusView, StatusPresenter>(), StatusView {
    private var loadingDialog: ProgressDialog? = null
    /**
     * Built by injectDependencies in onCreate. createPresenter reads it, so creating the presenter
     * before that throws UninitializedPropertyAccessException.
     */
    private lateinit var statusComponent: StatusComponent
    /**
     * Set in onCreateView. setStatus and the Save click find the status EditText through it, so
     * they can only run after the view is inflated.
     */
    private lateinit var rootView: View

    companion object {
        private const val SAVE_ITEM_ID = 1
        /**
         * Menu.FIRST is 1, so the Save item gets order 11 and sorts after items with lower order
         * values.
         */
        private const val SAVE_ITEM_ORDER = Menu.FIRST + 10
        const val TAG = "StatusFragment"

        fun getCallingIntent(): Intent = Intent()
    }

    private fun injectDependencies() {
        statusComponent = DaggerStatusComponent
                .builder()
                .statusModule(StatusModule())
                .userServiceModule(UserServiceModule(context))
                .realmHandlerModule(RealmHandlerModule(context))
                .tcDbServiceModule(TcDbServiceModule(context))
                .build()
    }

    override fun createPresenter() = statusComponent.presenter()
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the component exists before the base class can ask for the
        // presenter.
        injectDependencies()
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_fragment_status, container, false)
        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(Menu.NONE, SAVE_ITEM_ID, SAVE_ITEM_ORDER, com.telratix.loopdmodules.R.string.menu_item_save)
        val saveMenuMenuItem = menu.findItem(SAVE_ITEM_ID)
        saveMenuMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Returning true consumes the click, so onOptionsItemSelected is not called for the Save
        // item.
        saveMenuMenuItem.setOnMenuItemClickListener {
            presenter.updateStatus(rootView.findViewById<EditText>(R.id.statusText).text.toString())
            true
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        // Called after initViews so the loading dialog already exists if the presenter shows it
        // while loading.
        presenter.bindLayoutWithDb()
    }

    fun initViews() {
        val supportActionBar = (activity as AppCompatActivity).supportActionBar
        // The activity must be an AppCompatActivity or the cast fails. requireNotNull throws
        // IllegalArgumentException when it has no support action bar.
        ActionBarHelper(context, requireNotNull(supportActionBar)).initActionbar(arguments)
        initLoadingView()
    }

    private fun initLoadingView() {
        // A new non-cancelable dialog is built each time the view is created. Back cannot close
        // it, so only dismissLoadingView does.
        loadingDialog = ProgressDialog(context)
        loadingDialog?.setTitle(com.paging.listview.R.string.loading)
        loadingDialog?.isIndeterminate = false
        loadingDialog?.setCancelable(false)
    }

    override fun setStatus(status: String) {
        rootView.findViewById<EditText>(R.id.statusText).setText(status)
    }

    override fun onResume() {
        super.onResume()
        // Logs on every resume, not only the first display, using the fragment's arguments.
        TCAnalyticsHelper(context).log(arguments)
    }

    override fun showLoadingView() {
        loadingDialog?.show()
    }

    override fun dismissLoadingView() {
        loadingDialog?.dismiss()
    }

    override fun isLoadingViewShowing(): Boolean {
        // Reports false until initLoadingView has created the dialog.
        return loadingDialog?.isShowing ?: false
    }

    override fun showToast(text: String?, resId: Int?, duration: Int, vararg strParams: Any) {
        // The spread operator passes strParams on as separate arguments rather than as a single
        // array.
        GeneralUtil.showToast(context, text, resId, duration, *strParams)
    }
}
