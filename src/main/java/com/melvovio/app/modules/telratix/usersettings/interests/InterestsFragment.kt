/*
 * Shows a user's interests as removable tags in a flow layout and lets the user add or delete
 * them, while an MVP presenter drives every state change. The Dagger component is built before
 * super.onCreate, so it exists when the base class calls createPresenter. onViewCreated colours
 * the separator, sets up the action bar and the loading dialog, then asks the presenter to bind
 * with the database. The presenter calls back through the view methods to switch edit mode, show
 * or hide the input bar and delete buttons, and redraw the tag list. The options menu reads
 * isEditMode each time it is rebuilt, so a mode change means setting the flag and then
 * invalidating the menu.
 */
package com.melvovio.app.modules.telratix.usersettings.interests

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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.inflate
import com.telratix.loopdmodules.util.visible
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.ActionBarHelper
import com.melvovio.app.modules.telratix.util.TCAnalyticsHelper
import com.melvovio.app.utils.LO
import com.melvovio.westpac2017600000078.R

import org.apmem.tools.layouts.FlowLayout

class InterestsFragment : MvpFragment<InterestsView, InterestsPresenter>(), InterestsView {

    private lateinit var rootView: View

    private lateinit var interestsComponent: InterestsComponent

    private var loadingDialog: ProgressDialog? = null
    /**
     * Decides which of the Edit and Done menu items is visible. Only showEditActionButton and
     * showDoneActionButton change it, and both then rebuild the menu.
     */
    private var isEditMode = false

    /**
     * Each module receives the fragment's context. This must run before createPresenter, which
     * reads the presenter from interestsComponent.
     */
    private fun injectDependencies() {
        interestsComponent = DaggerInterestsComponent.builder()
                .interestsModule(InterestsModule())
                .userServiceModule(UserServiceModule(context))
                .realmHandlerModule(RealmHandlerModule(context))
                .tcDbServiceModule(TcDbServiceModule(context))
                .build()
    }

    override fun createPresenter(): InterestsPresenter {
        return interestsComponent.presenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called ahead of super.onCreate so the lateinit component is set before the base class
        // asks for the presenter. Reading it earlier would throw.
        injectDependencies()
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu is never invoked and neither the Edit nor the
        // Done item would appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_fragment_interests,container,false)
        return rootView
    }

    /**
     * Adds both items on every rebuild and hides one of them based on isEditMode. For example,
     * when isEditMode is true only Done is shown.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        menu.add(Menu.NONE, EDIT_ITEM_ID, EDIT_ITEM_ORDER, com.telratix.loopdmodules.R.string.menu_item_edit)
        val editItem = menu.findItem(EDIT_ITEM_ID)
        editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        editItem.setOnMenuItemClickListener {
            presenter.startEditing()
            return@setOnMenuItemClickListener true
        }

        menu.add(Menu.NONE, DONE_ITEM_ID, DONE_ITEM_ORDER, com.telratix.loopdmodules.R.string.menu_item_done)
        val doneItem = menu.findItem(DONE_ITEM_ID)
        doneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        doneItem.setOnMenuItemClickListener {
            // Passes the current input text, possibly empty, to the presenter, which decides what
            // to do with it.
            presenter.finishEditing(rootView.findViewById<EditText>(R.id.inputText).text.toString())
            return@setOnMenuItemClickListener true
        }

        if (isEditMode) {
            editItem.isVisible = false
            doneItem.isVisible = true
        } else {
            editItem.isVisible = true
            doneItem.isVisible = false
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initTheme()
        // initViews creates the loading dialog, so the dialog exists before bindLayoutWithDb can
        // ask for it to be shown.
        initViews()

        presenter.bindLayoutWithDb()
    }

    fun initTheme() {
        ViewThemeHelper.changeViewColor(LO.getLo("buttonBackgroundColor"), rootView.findViewById<View>(R.id.separateLine))
    }

    fun initViews() {
        // The cast assumes the host is an AppCompatActivity. requireNotNull throws
        // IllegalArgumentException if that activity has no support action bar.
        val supportActionBar = (activity as AppCompatActivity).supportActionBar
        ActionBarHelper(context, requireNotNull(supportActionBar)).initActionbar(arguments)
        initLoadingView()
    }

    private fun initLoadingView() {
        loadingDialog = ProgressDialog(context)
        loadingDialog?.setTitle(com.paging.listview.R.string.loading)
        loadingDialog?.isIndeterminate = false
        loadingDialog?.setCancelable(false)
    }

    override fun showEditActionButton() {
        isEditMode = false
        activity.invalidateOptionsMenu()
    }

    override fun showDoneActionButton() {
        isEditMode = true
        activity.invalidateOptionsMenu()

    }

    override fun showInputBar() {
        visible(rootView.findViewById<View>(R.id.separateLine))
        visible(rootView.findViewById<EditText>(R.id.inputText))
    }

    override fun hideInputBar() {
        gone(rootView.findViewById<View>(R.id.separateLine))
        gone(rootView.findViewById<EditText>(R.id.inputText))
    }

    /**
     * Walks every tag currently in the flow layout. Tags added later by setInterests keep whatever
     * delete-button visibility their item layout gives them.
     */
    override fun showDeleteButtons() {
        val count = rootView.findViewById<FlowLayout>(R.id.interestTagsLayout).childCount
        for (i in 0 until count) {
            val item = rootView.findViewById<FlowLayout>(R.id.interestTagsLayout).getChildAt(i)
            visible(item.findViewById<ImageView>(R.id.deleteButton))
        }
    }

    override fun hideDeleteButtons() {
        val count = rootView.findViewById<FlowLayout>(R.id.interestTagsLayout).childCount
        for (i in 0 until count) {
            val item = rootView.findViewById<FlowLayout>(R.id.interestTagsLayout).getChildAt(i)
            gone(item.findViewById<ImageView>(R.id.deleteButton))
        }
    }

    /**
     * Clears the layout and rebuilds all tags. Each delete button captures its position i in the
     * list passed here, so tapping the third tag calls deleteInterest(2).
     */
    override fun setInterests(interests: ArrayList<String>) {
        rootView.findViewById<FlowLayout>(R.id.interestTagsLayout).removeAllViews()
        for (i in interests.indices) {
            val interest = interests[i]
            val item = createInterestItemView(interest)
            item.findViewById<ImageView>(R.id.deleteButton).run {
                setOnClickListener {
                    presenter.deleteInterest(i)
                }
            }
            rootView.findViewById<FlowLayout>(R.id.interestTagsLayout).addView(item)
        }
    }

    private fun createInterestItemView(interest: String): View {
        val newInterestItemView = inflate(context, R.layout.telratix_interest_item_with_delete_large_solid)
        newInterestItemView.findViewById<TextView>(R.id.interestText).text = interest

        ViewThemeHelper.changeViewBackgroundColor(newInterestItemView.findViewById<LinearLayout>(R.id.interestsTagLayout), LO.getLo("buttonBackgroundColor"))

        return newInterestItemView
    }

    override fun cleanInputText() {
        rootView.findViewById<EditText>(R.id.inputText).setText("")
    }

    override fun onResume() {
        super.onResume()
        // Logs with the fragment arguments on every resume, so coming back to this screen logs it
        // again.
        TCAnalyticsHelper(context).log(arguments)
    }

    override fun showLoadingView() {
        loadingDialog?.show()
    }

    override fun dismissLoadingView() {
        loadingDialog?.dismiss()
    }

    /**
     * Returns false when the dialog has not been created yet.
     */
    override fun isLoadingViewShowing(): Boolean {
        return loadingDialog?.isShowing ?: false
    }

    override fun showToast(text: String?, resId: Int?, duration: Int, vararg strParams: Any) {
        GeneralUtil.showToast(context, text, resId, duration, *strParams)
    }

    companion object {

        const val TAG = "InterestsFragment"
        /**
         * Every read builds a new, empty Intent with no component or extras.
         */
        val callingIntent: Intent
            get() = Intent()

        /**
         * IDs and orders for the two menu items. Done has the higher order, so it sorts after
         * Edit.
         */
        private val EDIT_ITEM_ID = 1
        private val EDIT_ITEM_ORDER = 11

        private val DONE_ITEM_ID = 2
        private val DONE_ITEM_ORDER = 12
    }

}
