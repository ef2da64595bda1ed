/*
 * Shows a card that lists a contact's interests as tags in a flow layout. The contact id travels
 * in the fragment arguments. onCreate reads it and builds the Dagger component before
 * super.onCreate, so createPresenter can use that component whenever the Mosby delegate asks. Once
 * the view exists, the fragment applies the theme, sends card and tag-area clicks to the presenter
 * and asks it to bind from the database. The presenter then calls back to set tags, show or hide
 * the no-interests hint, or open the interests dialog.
 */
package com.melvovio.app.modules.telratix.contactprofile.interests

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.inflate
import com.telratix.loopdmodules.util.visible
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.melvovio.app.utils.LO
import com.melvovio.westpac2017600000078.R
import org.apmem.tools.layouts.FlowLayout

class InterestsCardFragment : MvpFragment<InterestsCardView, InterestsCardPresenter>(), InterestsCardView {

    /**
     * Set in onCreate; createPresenter reads it, so it must be built before the presenter is
     * requested.
     */
    private lateinit var interestsCardComponent: InterestsCardComponent
    /**
     * Set in onCreateView. Every view lookup and theming call goes through it, so they can only
     * run after onCreateView.
     */
    private lateinit var rootView: View

    /**
     * Taken from the same component, so it is available only after injectDependencies has run.
     */
    private lateinit var fragmentUtil: FragmentUtil

    companion object {

        private const val ARG_CONTACT_ID = "ARG_CONTACT_ID"

        const val TAG = "InterestsCardFragment"

        /**
         * The id is stored in the arguments bundle rather than a field, so a fragment the system
         * recreates still finds it in onCreate.
         */
        fun newInstance(contactId: Long): InterestsCardFragment {
            return InterestsCardFragment().apply {
                arguments = Bundle().apply {
                    putLong(ARG_CONTACT_ID, contactId)
                }
            }
        }
    }

    private fun injectDependencies(contactId: Long) {
        interestsCardComponent = DaggerInterestsCardComponent.builder()
                .fragmentUtilModule(FragmentUtilModule(this))
                .interestsCardModule(InterestsCardModule(contactId))
                .userServiceModule(UserServiceModule(context))
                .realmHandlerModule(RealmHandlerModule(context))
                .tcDbServiceModule(TcDbServiceModule(context))
                .build()

        fragmentUtil = interestsCardComponent.fragmentUtil()
    }

    override fun createPresenter(): InterestsCardPresenter {
        return interestsCardComponent.presenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Stays 0 when the fragment was created without arguments, and that 0 is then passed into
        // InterestsCardModule.
        var contactId = 0L
        arguments?.let {
            contactId = it.getLong(ARG_CONTACT_ID)
        }

        // Must run before super.onCreate; moving it later would leave interestsCardComponent
        // uninitialised if the presenter is requested during creation.
        injectDependencies(contactId)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_fragment_interests_card, container, false)
        return rootView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initTheme()
        initViews()
        // Runs after the views are themed and wired, so results from the presenter land on a ready
        // layout.
        presenter.bindLayoutWithDb()
    }

    fun initTheme() {
        ViewThemeHelper.initViewThemeById("DARK", rootView, R.id.title, R.id.line, R.id.dialogTitle, R.id.noDataButton)
        ViewThemeHelper.changeViewBackgroundColor(rootView, LO.getLo("buttonBackgroundColor"), R.id.cardBackground, R.id.cardIcon)
    }

    fun initViews() {
        rootView.setOnClickListener { presenter.onCardClick() }
        rootView.findViewById<FlowLayout>(R.id.interestTagsLayout).setOnClickListener { presenter.onCardClick() }
    }

    override fun setInterests(interestList: List<String>) {
        // Clears old tags first, so each call replaces the list instead of appending; an empty
        // list leaves the layout empty.
        rootView.findViewById<FlowLayout>(R.id.interestTagsLayout).removeAllViews()

        interestList
                .map { createInterestItemView(it) }
                .forEach { rootView.findViewById<FlowLayout>(R.id.interestTagsLayout).addView(it) }
    }

    private fun createInterestItemView(interest: String): View {
        // Each interest gets its own inflated item, with the dark theme applied to its background.
        return context.inflate(R.layout.telratix_interest_item_medium).apply {
            findViewById<TextView>(R.id.interestText).text = interest
            ViewThemeHelper.initViewThemeById("DARK", this, R.id.interestBackground)
        }
    }

    override fun showNoDataView(firstName: String) {
        // firstName is inserted into the ask_add_interests_hint format string before the hint is
        // made visible.
        rootView.findViewById<TextView>(R.id.noInterestHint).text = String.format(getString(R.string.ask_add_interests_hint), firstName)
        rootView.findViewById<TextView>(R.id.noInterestHint).visible()
    }

    override fun hideNoDataView() {
        rootView.findViewById<TextView>(R.id.noInterestHint).gone()
    }

    override fun openInterestsDialog(interests: ArrayList<String>) {
        // The interests list is passed to the dialog, which is shown under its own TAG through
        // fragmentUtil.
        fragmentUtil.showDialogFragment(InterestsDialogFragment.newInstance(interests), InterestsDialogFragment.TAG)
    }
}
