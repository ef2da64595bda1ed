/*
 * Shows a contact's note as a card whose content and state are driven by a presenter. onCreate
 * builds a Dagger component from the contact id in the arguments, and createPresenter then takes
 * the presenter from that component. After the view exists, onViewCreated themes it, wires clicks
 * and asks the presenter to load data. The presenter calls back through the NoteCardView methods
 * to set the text, toggle the empty hint and the progress bar, or open the edit dialog. Views are
 * always looked up through rootView, so those callbacks assume onCreateView has run.
 */
package com.melvovio.app.modules.telratix.contactprofile.note

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.telratix.loopdmodules.util.ViewUtil
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.visible
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.melvovio.app.utils.LO
import com.melvovio.westpac2017600000078.R

class NoteCardFragment : MvpFragment<NoteCardView, NoteCardPresenter>(), NoteCardView {

    override fun createPresenter(): NoteCardPresenter {
        // Relies on noteCardComponent, which injectDependencies assigns in onCreate before
        // super.onCreate.
        return noteCardComponent.presenter()
    }


    /**
     * Assigned only in newInstance. openNoteEditDialog reads it, and falls back to the activity's
     * decor view when the fragment was not built through newInstance.
     */
    private lateinit var parentView: View

    private lateinit var noteCardComponent: NoteCardComponent

    private lateinit var fragmentUtil: FragmentUtil

    private lateinit var rootView: View

    override fun onCreate(savedInstanceState: Bundle?) {

        // Stays 0 when the fragment has no arguments, and that id is still passed into
        // NoteCardModule.
        var contactId = 0L

        arguments?.let {
            contactId = it.getLong(ARG_CONTACT_ID)
        }

        // Runs first so the component exists before the base fragment's lifecycle asks for a
        // presenter. It also needs context, which is available once attached.
        injectDependencies(contactId)
        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.telratix_fragment_note_card, container, false)

        return rootView

    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initTheme()
        initViews()
        // Loading starts only after theming and listeners are in place, so presenter callbacks act
        // on a fully set up view.
        presenter.loadData()

    }

    fun initTheme () {

        ViewThemeHelper.initViewThemeById("DARK",
                rootView,
                R.id.title,
                R.id.line,
                R.id.noNoteHint,
                R.id.noteText,
                R.id.noDataButton)

        ViewThemeHelper.changeViewBackgroundColor(rootView, LO.getLo("buttonBackgroundColor"), R.id.cardBackground, R.id.cardIcon)

    }

    fun initViews () {

        // Taps on the card and on the note text both lead to the same presenter call.
        rootView.setOnClickListener {
            presenter.onCardClick()
        }

        rootView.findViewById<TextView>(R.id.noteText).setOnClickListener {
            presenter.onCardClick()
        }

    }

    override fun setNote(note: String) {
        rootView.findViewById<TextView>(R.id.noteText).text = note
    }

    override fun showNoDataView() {
        visible(rootView.findViewById<TextView>(R.id.noNoteHint))
    }

    override fun hideNoDataView() {
        gone(rootView.findViewById<TextView>(R.id.noNoteHint))
    }

    override fun openNoteEditDialog(contactId: Long) {

        // Snapshots the parent view, or the whole window, and hands that bitmap to the edit dialog
        // as its transition image.
        val snapshotView = if (::parentView.isInitialized) parentView else activity!!.window.decorView
        val transitionBitmap = ViewUtil.getBitmapFromViewWithCompression(snapshotView, 0.5f)

        val dialogFragment = NoteEditDialogFragment.newInstance(contactId, transitionBitmap)

        showDialogFragment(dialogFragment, NoteEditDialogFragment.TAG)

    }

    override fun haveInternet(): Boolean {

        return GeneralUtil.haveInternet(context!!)

    }

    override fun showLoadingView() {
        visible(rootView.findViewById<ProgressBar>(R.id.loadingView))
    }

    override fun hideLoadingView() {
        gone(rootView.findViewById<ProgressBar>(R.id.loadingView))
    }

    override fun isLoadingViewShowing(): Boolean {
        // Only VISIBLE counts as showing; both GONE and INVISIBLE return false.
        return rootView.findViewById<ProgressBar>(R.id.loadingView).visibility == View.VISIBLE
    }

    override fun showToast(text: String?, resId: Int?, duration: Int, vararg strParams: Any) {
        GeneralUtil.showToast(context!!, text, resId, duration, *strParams)
    }

    private fun showDialogFragment(dialog: DialogFragment, tag: String) {
        val ft = activity!!.supportFragmentManager.beginTransaction()
        // Any fragment already holding this tag is removed in the same transaction, so repeated
        // opens leave a single dialog with that tag.
        val prev = activity!!.supportFragmentManager.findFragmentByTag(tag)
        if (prev != null) {
            ft.remove(prev)
        }
        // Added without a container id, so the DialogFragment shows as its own window.
        ft.add(dialog, tag)

        // Allowing state loss avoids an exception when this runs after the activity saved its
        // state, at the cost of the change possibly not being restored.
        ft.commitAllowingStateLoss()
    }


    private fun injectDependencies(contactId: Long) {

        noteCardComponent = DaggerNoteCardComponent.builder()
                .fragmentUtilModule(FragmentUtilModule(this))
                .noteCardModule(NoteCardModule(contactId))
                .userServiceModule(UserServiceModule(context!!))
                .realmHandlerModule(RealmHandlerModule(context!!))
                .tcDbServiceModule(TcDbServiceModule(context!!))
                .build()

        // Kept as a field for the fragment's use, taken from the same component as the presenter.
        fragmentUtil = noteCardComponent.fragmentUtil()

    }


    companion object {

        const val TAG = "NoteCardFragment"

        private val ARG_CONTACT_ID = "ARG_CONTACT_ID"

        /**
         * parentView is set directly on the instance and is not in the Bundle, so a fragment
         * recreated by the system only gets the contact id back.
         */
        fun newInstance(contactId: Long, parentView: View) : NoteCardFragment {

            val fragment = NoteCardFragment()
            fragment.parentView = parentView

            val args = Bundle()
            args.putLong(ARG_CONTACT_ID, contactId)
            fragment.arguments = args

            return fragment
        }


    }


}
