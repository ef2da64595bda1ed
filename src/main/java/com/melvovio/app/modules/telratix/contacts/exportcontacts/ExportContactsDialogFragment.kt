/*
 * Presents a two-option export dialog (email or phone book) and acts as the view for
 * ExportContactsPresenter. Its dependencies come from a Dagger component that onCreate builds
 * before the base class runs, and the presenter is taken from that component. The chosen option is
 * held only in the visibility of the checked and unchecked indicator views, so the export button
 * reads it back from the layout and forwards it to the presenter. The overridden view methods
 * carry the results out: sharing a CSV file by email, applying a contacts batch, opening the
 * contacts app, and showing toasts, croutons or a loading dialog.
 */
package com.melvovio.app.modules.telratix.contacts.exportcontacts

import android.content.ContentProviderOperation
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v4.content.FileProvider
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.telratix.loopdmodules.error2message.Error2Message
import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.MvpBlurDialogFragment
import com.telratix.loopdmodules.util.RxPermissionsModule
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.visible
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.melvovio.app.utils.LO
import com.melvovio.westpac2017600000078.R

import java.io.File
import java.util.ArrayList

import timber.log.Timber

class ExportContactsDialogFragment: MvpBlurDialogFragment<ExportContactsView, ExportContactsPresenter>(), ExportContactsView {

    companion object {
        const val TAG = "ExportContactsDialogFragment"
        const val EMAIL_SUBJECT = "Telratix contacts export"

        fun newInstance(): ExportContactsDialogFragment = ExportContactsDialogFragment()
    }

    /**
     * Assigned in onCreateView. Every init, selection and crouton helper reads it, so none of them
     * may run before the layout is inflated.
     */
    private lateinit var rootView: View
    //region DI
    private lateinit var exportContactsComponent: ExportContactsComponent
    private lateinit var fragmentUtil: FragmentUtil
    //endregion

    //region DI
    private fun injectDependencies() {
        // Uses context!! and activity!!, so this must run while the fragment is attached.
        exportContactsComponent = DaggerExportContactsComponent.builder()
            .fragmentUtilModule(FragmentUtilModule(this))
            .exportContactsModule(ExportContactsModule())
            .userServiceModule(UserServiceModule(context!!))
            .realmHandlerModule(RealmHandlerModule(context!!))
            .tcDbServiceModule(TcDbServiceModule(context!!))
            .rxPermissionsModule(RxPermissionsModule(activity!!))
            .build()

        // Kept in its own field because the loading-view methods delegate to it.
        fragmentUtil = exportContactsComponent.fragmentUtil()

    }

    /**
     * Reads the lateinit component, which throws if injectDependencies has not run yet.
     */
    override fun createPresenter(): ExportContactsPresenter = exportContactsComponent.presenter()
    //endregion

    //region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the component already exists if the base class asks
        // createPresenter for the presenter.
        injectDependencies()
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_dialog_fragment_export_contacts, container, false)
        // initTheme and initViews both look up views in rootView, so they must come after the
        // inflate.
        initTheme()
        initViews()
        return rootView
    }
    //endregion

    //region Init
    fun initTheme(){
        // Both checked indicators and the export button take the colour looked up under
        // "buttonBackgroundColor".
        ViewThemeHelper.changeViewColor(LO.getLo("buttonBackgroundColor"),
                rootView.findViewById(R.id.emailCheckedView),
                rootView.findViewById(R.id.phoneBookCheckedView))

        ViewThemeHelper.changeViewBackgroundColor(rootView.findViewById(R.id.exportButton), LO.getLo("buttonBackgroundColor"))
    }

    private fun initViews(){
        rootView.findViewById<ImageView>(R.id.closeButton).setOnClickListener {
            dismiss()
        }

        initEmailButton()
        initPhoneBookButton()

        rootView.findViewById<Button>(R.id.exportButton).setOnClickListener {
            // Email is tested first, but the click handlers keep at most one option checked. With
            // neither checked, the user is asked to pick one and nothing is exported.
            when{
                isEmailSelected() -> presenter.exportContactsToEmail()
                isPhoneBookSelected() -> presenter.exportContactsToPhoneBook()
                else -> showToast(null, com.telratix.loopdmodules.R.string.select_one_to_export)
            }
        }

    }

    /**
     * Tapping email while it is checked clears it and leaves nothing selected. Otherwise both
     * options are cleared first and then email is checked, so the two are never checked together.
     */
    private fun initEmailButton() {
        rootView.findViewById<LinearLayout>(R.id.emailButton).setOnClickListener {
            if (isEmailSelected()) setEmailUnselected()
            else{
                unselectAll()
                setEmailSelected()
            }
        }
    }

    // 0 is View.VISIBLE
    private fun isEmailSelected(): Boolean = rootView.findViewById<FrameLayout>(R.id.emailCheckedView).visibility == 0

    /**
     * The checked and unchecked views are always flipped as a pair, so exactly one of them shows.
     */
    private fun setEmailSelected() {
        visible(rootView.findViewById(R.id.emailCheckedView))
        gone(rootView.findViewById(R.id.emailUncheckedView))
    }

    private fun setEmailUnselected() {
        gone(rootView.findViewById(R.id.emailCheckedView))
        visible(rootView.findViewById(R.id.emailUncheckedView))
    }

    /**
     * Works the same way as initEmailButton for the phone book option, with the same
     * clear-then-select order.
     */
    private fun initPhoneBookButton() {
        rootView.findViewById<LinearLayout>(R.id.phoneBookButton).setOnClickListener {
            if (isPhoneBookSelected()) setPhoneBookUnselected()
            else{
                unselectAll()
                setPhoneBookSelected()
            }
        }
    }

    // 0 is View.VISIBLE
    private fun isPhoneBookSelected(): Boolean = rootView.findViewById<FrameLayout>(R.id.phoneBookCheckedView).visibility == 0

    private fun setPhoneBookSelected() {
        visible(rootView.findViewById(R.id.phoneBookCheckedView))
        gone(rootView.findViewById(R.id.phoneBookUncheckedView))
    }

    private fun setPhoneBookUnselected() {
        gone(rootView.findViewById(R.id.phoneBookCheckedView))
        visible(rootView.findViewById(R.id.phoneBookUncheckedView))
    }

    /**
     * Called before either option is selected, which keeps the two options mutually exclusive.
     */
    private fun unselectAll() {
        setEmailUnselected()
        setPhoneBookUnselected()
    }
    //endregion

    override fun close() {
        // Lets the presenter close the dialog.
        dismiss()
    }

    override fun sendEmail(file: File) {
        // The authority is the app package name plus ".provider". It must match a FileProvider
        // declared for the app, or getUriForFile throws IllegalArgumentException.
        val uri: Uri = FileProvider.getUriForFile(context!!, "${context!!.applicationContext.packageName}.provider", file)

        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_SUBJECT, EMAIL_SUBJECT)
            putExtra(Intent.EXTRA_STREAM, uri)
            type = "text/csv"
            // Lets the receiving mail app read the content URI without needing its own storage
            // permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(sendIntent)
    }

    override fun showToast(text: String?, resId: Int?, duration: Int, vararg strParams: Any) =
        GeneralUtil.showToast(context!!, text, resId, duration, *strParams)

    override fun showCroutonWithVibrate(text: String?, resId: Int?, vararg strParams: Any) {
        // Casts rootView to ViewGroup, so the root of the layout must be a ViewGroup for the
        // crouton to attach.
        GeneralUtil.showCrouton(activity!!, text, resId, rootView as ViewGroup, *strParams)
        GeneralUtil.vibrate(context!!)
    }

    override fun writeToPhoneBook(operations: ArrayList<ContentProviderOperation>) {
        try {
            // Applies all the operations through the contacts provider in one call. Any exception
            // is logged and shown as a toast with its converted message instead of being rethrown.
            context!!.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
        } catch (e: Exception){
            Timber.e(e)
            showToast(Error2Message.convertMessage(e))
        }
    }

    /**
     * Loading-dialog calls are delegated to fragmentUtil, which was built with this fragment.
     */
    override fun showLoadingView() = fragmentUtil.showLoadingDialog()

    override fun dismissLoadingView() = fragmentUtil.dismissLoadingDialog()

    override fun isLoadingViewShowing(): Boolean = fragmentUtil.isLoadingDialogShowing()

    override fun openPhoneBook() {
        // Shows the contacts list in whichever app handles viewing that URI.
        val intent = Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI)
        startActivity(intent)
    }
}
