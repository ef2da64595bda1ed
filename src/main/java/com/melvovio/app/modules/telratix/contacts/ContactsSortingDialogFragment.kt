/*
 * Shows a blurred dialog where the user picks one of four contact sort keys. Each pick pushes that
 * key into the PublishSubject handed to newInstance and then closes the dialog. onCreateView
 * inflates the layout and wires the close button, the title and the four sort rows. If the subject
 * was never set, the dialog closes itself. The dialog can also show a crouton message with a
 * vibration, anchored to the inflated root view.
 */
package com.melvovio.app.modules.telratix.contacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.view.BlurDialogFragment
import com.telratix.loopdmodules.view.LetterSpacingTextView
import com.melvovio.app.modules.telratix.base.view.BaseDialogView
import com.melvovio.westpac2017600000078.R

import rx.subjects.PublishSubject

class ContactsSortingDialogFragment : BlurDialogFragment(), BaseDialogView {

    companion object {
        @JvmField
        val TAG: String = "ContactsSortingDialogFragment"

        /**
         * Create the dialog only through this factory. The subject lives in a lateinit field, not
         * in the arguments, so a dialog recreated without it (e.g. after rotation) closes itself.
         */
        fun newInstance(
                onSortKeyChangedSubject: PublishSubject<ContactsFragment.CONTACTS_SORT_KEY>): ContactsSortingDialogFragment {
            val contactsSortingDialogFragment = ContactsSortingDialogFragment()
            contactsSortingDialogFragment.onSortKeyChangedSubject = onSortKeyChangedSubject
            return contactsSortingDialogFragment
        }
    }

    /**
     * The caller owns this subject and subscribes to it. The dialog only calls onNext on it and
     * never completes it.
     */
    private lateinit var onSortKeyChangedSubject: PublishSubject<ContactsFragment.CONTACTS_SORT_KEY>
    /**
     * Assigned in onCreateView. Every other method here reads it, so none of them may run before
     * the view is created.
     */
    private lateinit var rootView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_dialog_fragment_contacts_sorting, container, false)
        initViews()
        // The check runs after initViews, so rootView is still returned when the dialog dismisses
        // itself. The sort listeners that touch the missing subject can then never be clicked.
        if (!this::onSortKeyChangedSubject.isInitialized) dismiss()
        return rootView
    }

    private fun initViews() {
        initCloseButton()
        initTitle()
        initSortButtons()
    }

    private fun initCloseButton() = rootView.findViewById<ImageView>(R.id.closeButton).setOnClickListener { dismiss() }

    private fun initTitle() {
        // The same title view is looked up twice: once to set letter spacing and once to set its
        // text.
        rootView.findViewById<LetterSpacingTextView>(R.id.title).setSpacing(10f)
        rootView.findViewById<LetterSpacingTextView>(R.id.title).text =
                context.getString(com.telratix.loopdmodules.R.string.sort_by)
    }

    private fun initSortButtons() {
        // Each row emits its key before calling dismiss, so subscribers get the choice even as the
        // dialog closes.
        rootView.findViewById<LinearLayout>(R.id.nameButtonLayout).setOnClickListener {
            onSortKeyChangedSubject.onNext(ContactsFragment.CONTACTS_SORT_KEY.NAME)
            dismiss()
        }

        rootView.findViewById<LinearLayout>(R.id.dateButtonLayout).setOnClickListener {
            onSortKeyChangedSubject.onNext(ContactsFragment.CONTACTS_SORT_KEY.DATE)
            dismiss()
        }

        rootView.findViewById<LinearLayout>(R.id.companyButtonLayout).setOnClickListener {
            onSortKeyChangedSubject.onNext(ContactsFragment.CONTACTS_SORT_KEY.COMPANY)
            dismiss()
        }

        rootView.findViewById<LinearLayout>(R.id.titleButtonLayout).setOnClickListener {
            onSortKeyChangedSubject.onNext(ContactsFragment.CONTACTS_SORT_KEY.TITLE)
            dismiss()
        }
    }

    /**
     * The cast needs the layout's root to be a ViewGroup. It also needs onCreateView to have run,
     * or reading the lateinit rootView throws.
     */
    override fun showCroutonWithVibrate(text: String?, resId: Int?, vararg strParams: Any) {
        GeneralUtil.showCrouton(
                activity,
                text,
                resId,
                rootView as ViewGroup,
                *strParams
        )
        GeneralUtil.vibrate(context)
    }
}
