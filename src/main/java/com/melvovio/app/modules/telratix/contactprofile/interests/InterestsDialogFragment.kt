/*
 * Shows a dialog that lists a contact's interests as tags in a flow layout. newInstance puts the
 * list in the arguments bundle and onCreate reads it back. onCreateView inflates the layout,
 * applies the theme, wires the close button and fills the tags, with each tag inflated from its
 * own item layout and themed before it is added. showCroutonWithVibrate shows a message over this
 * dialog's own root view and then vibrates.
 */
package com.melvovio.app.modules.telratix.contactprofile.interests

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.telratix.loopdmodules.util.inflate
import com.telratix.loopdmodules.view.BlurDialogFragment
import com.melvovio.app.modules.telratix.base.view.BaseDialogView
import com.melvovio.app.utils.LO
import com.melvovio.westpac2017600000078.R

import org.apmem.tools.layouts.FlowLayout

class InterestsDialogFragment : BlurDialogFragment(), BaseDialogView {
    /**
     * Null when there are no arguments or no list under the key, and then setInterests is skipped
     * entirely.
     */
    private var interests: ArrayList<String>? = null
    /**
     * Assigned only in onCreateView, so initTheme, initViews and showCroutonWithVibrate must run
     * after it or the lateinit access throws.
     */
    private lateinit var rootView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            interests = it.getStringArrayList(ARG_INTERESTS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_dialog_fragment_interests, container, false)
        // Both steps read rootView, so they must follow the inflate above.
        initTheme()
        initViews()
        return rootView
    }

    fun initTheme() {
        ViewThemeHelper.changeViewBackgroundColor(rootView, LO.getLo("buttonBackgroundColor"), R.id.icon)
    }

    private fun initViews() {
        initCloseButton()

        interests?.let { setInterests(it) }
    }

    private fun initCloseButton() {
        rootView.findViewById<ImageView>(R.id.closeButton).setOnClickListener { v -> dismiss() }
    }

    private fun setInterests(interests: ArrayList<String>) {
        // Clearing first keeps repeated calls from stacking tags: two calls with ["a", "b"] leave
        // two tags, not four.
        rootView.findViewById<FlowLayout>(R.id.interestTagsLayout).removeAllViews()

        // Tags are added in list order, and an empty list leaves the layout empty.
        interests
                .map { interest -> createInterestItemView(interest) }
                .forEach { interestTagView -> rootView.findViewById<FlowLayout>(R.id.interestTagsLayout).addView(interestTagView) }
    }

    private fun createInterestItemView(interest: String): View {
        val newInterestItemView = inflate(context, R.layout.telratix_interest_item_large, null)

        newInterestItemView.findViewById<TextView>(R.id.interestText).text = interest

        // Only the view with id textThemeHighBackground inside the item gets the "DARK" theme.
        ViewThemeHelper.initViewThemeById("DARK", newInterestItemView, R.id.textThemeHighBackground)

        return newInterestItemView
    }

    override fun showCroutonWithVibrate(text: String?, resId: Int?, vararg strParams: Any) {
        // Both activity!! and context!! throw if the dialog is no longer attached when this is
        // called.
        GeneralUtil.showCrouton(activity!!, text, resId, rootView as ViewGroup, *strParams)

        GeneralUtil.vibrate(context!!)
    }

    companion object {
        const val TAG = "InterestsDialogFragment"
        private var ARG_INTERESTS = "ARG_INTERESTS"

        /**
         * Passing the list through arguments lets it survive fragment recreation, when onCreate
         * reads it again.
         */
        fun newInstance(interests: ArrayList<String>): InterestsDialogFragment {
            val fragment = InterestsDialogFragment()
            val args = Bundle()
            args.putStringArrayList(ARG_INTERESTS, interests)
            fragment.arguments = args
            return fragment
        }
    }
}
