/*
 * Shows one non-cancelable, indeterminate loading dialog over the wrapped fragment's activity, and
 * adds dialog fragments by tag, replacing any fragment already under that tag.
 */
package com.melvovio.app.modules.telratix.util

import android.app.ProgressDialog
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment

/** The loading dialog and dialog fragments of one screen. */
class FragmentUtil(private val fragment: Fragment) {
    /**
     * The only dialog tracked; null when none has been shown or after a dismiss.
     */
    private var loadingDialog: ProgressDialog? = null

    fun showLoadingDialog() {
        // A fragment without an activity shows nothing.
        val activity = fragment.activity ?: return
        // Keeps a second dialog from stacking over one that is already visible.
        if (isLoadingDialogShowing()) return
        loadingDialog = ProgressDialog(activity).apply {
            setMessage(activity.getString(com.telratix.loopdmodules.R.string.message_loading))
            isIndeterminate = true
            setCancelable(false)
            show()
        }
    }

    fun dismissLoadingDialog() {
        loadingDialog?.let { if (it.isShowing) it.dismiss() }
        // Cleared even when the dialog was already hidden, so the next show builds a fresh one.
        loadingDialog = null
    }

    fun isLoadingDialogShowing(): Boolean = loadingDialog?.isShowing ?: false

    /** Shows the dialog in place of any fragment with the same tag. */
    fun showDialogFragment(dialog: DialogFragment, tag: String) {
        val manager = fragment.activity?.supportFragmentManager ?: return
        val transaction = manager.beginTransaction()
        // The old fragment is removed in the same transaction as the new one is added, so both
        // changes apply together.
        manager.findFragmentByTag(tag)?.let { transaction.remove(it) }
        transaction.add(dialog, tag)
        // Unlike commit, this does not throw after the activity has saved its state; the change
        // may then be lost if the activity is restored.
        transaction.commitAllowingStateLoss()
    }
}
