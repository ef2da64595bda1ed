/*
 * Shows one contact's status on a profile card, using a Dagger component that this fragment builds
 * from the contact id passed in its arguments. The component supplies both the presenter and the
 * FragmentUtil. createPresenter reads the lateinit component, so onCreate builds the component
 * before calling super.onCreate. After the layout is inflated and themed, the presenter's loadData
 * fills the card through the StatusCardView callbacks: the status text, the no-data hint and the
 * loading spinner.
 */
package com.melvovio.app.modules.telratix.contactprofile.status

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.visible
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.melvovio.app.utils.LO
import com.melvovio.westpac2017600000078.R

/**
 * Fragment for showing the status of a contact on the contact profile
 */
class StatusCardFragment: MvpFragment<StatusCardView, StatusCardPresenter>(), StatusCardView {

    companion object {
        private val ARG_CONTACT_ID = "ARG_CONTACT_ID"
        @JvmField val TAG = "StatusCardFragment"
        /**
         * The id travels in the arguments Bundle, so onCreate can read it again when the system
         * recreates the fragment.
         */
        fun newInstance(contactId:Long) : StatusCardFragment {
            val fragment = StatusCardFragment()
            val bundle = Bundle()
            bundle.putLong(ARG_CONTACT_ID, contactId)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Builds a new component for every onCreate and keeps the FragmentUtil it provides; the
     * modules that take context need the fragment to be attached.
     */
    private fun injectDependencies(contactId:Long) {
        statusCardComponent = DaggerStatusCardComponent.builder()
                .fragmentUtilModule(FragmentUtilModule(this))
                .statusCardModule(StatusCardModule(contactId))
                .userServiceModule(UserServiceModule(context))
                .realmHandlerModule(RealmHandlerModule(context))
                .tcDbServiceModule(TcDbServiceModule(context))
                .build()
        fragmentUtil = statusCardComponent.fragmentUtil()
    }

    private var fragmentUtil : FragmentUtil? = null

    private lateinit var statusCardComponent:StatusCardComponent

    private lateinit var rootView:View

    /**
     * Works only after injectDependencies has run; otherwise the lateinit component throws.
     */
    override fun createPresenter(): StatusCardPresenter = statusCardComponent.presenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without arguments the id stays 0L and is still passed to StatusCardModule.
        var contactIdParam = 0L
        arguments?.let {
            contactIdParam = it.getLong(ARG_CONTACT_ID)
        }
        // Runs before super.onCreate so the component exists before the base class can ask for a
        // presenter.
        injectDependencies(contactIdParam)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_fragment_status_card, container, false)
        return rootView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTheme()

        // Called after initTheme so that views the presenter changes are already styled.
        presenter.loadData()
    }

    fun initTheme() {
        ViewThemeHelper.initViewThemeById("DARK", rootView, R.id.title, R.id.line, 2131690418, 2131690419, R.id.noDataButton, 2131690417)
        ViewThemeHelper.changeViewBackgroundColor(rootView, LO.getLo("buttonBackgroundColor"), R.id.cardBackground, R.id.cardIcon)
    }

    override fun setStatus(status: String) {
        rootView.findViewById<TextView>(R.id.statusText).text = status
    }

    override fun showNoDataView(firstName: String) {
        // Fills the contact's first name into the localized hint template, then makes the hint
        // visible.
        rootView.findViewById<TextView>(R.id.noStatusHint).text = String.format(getString(R.string.ask_add_status_hint), firstName)
        rootView.findViewById<TextView>(R.id.noStatusHint).visible()
    }

    override fun hideNoDataView() = rootView.findViewById<TextView>(R.id.noStatusHint).gone()

    override fun showLoadingView() = rootView.findViewById<ProgressBar>(R.id.loadingView).visible()

    override fun hideLoadingView() = rootView.findViewById<ProgressBar>(R.id.loadingView).gone()

    /**
     * Reports only View.VISIBLE; both INVISIBLE and GONE count as not showing.
     */
    override fun isLoadingViewShowing() = rootView.findViewById<ProgressBar>(R.id.loadingView).visibility == View.VISIBLE

    override fun showToast(text: String?, resId: Int?, duration: Int, vararg strParams: Any) =
            GeneralUtil.showToast(context, text, resId, duration, *strParams)
}
