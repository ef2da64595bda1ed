/*
 * Shows a card for when a contact was met: the met time as text and a small static map with a pin,
 * handled through a Mosby MVP presenter. onCreate reads the contact id from the arguments and
 * builds the Dagger component before super.onCreate, and createPresenter takes the presenter from
 * that component. Once the view exists, theming and the click listener are set up and
 * presenter.bindLayoutWithDb is called. The view methods setMetTime, showMap and
 * openMetRecordDialog are how the card gets updated. A click on the card or on the map pin goes to
 * presenter.onCardClick.
 */
package com.melvovio.app.modules.telratix.contactprofile.metrecord

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.telratix.loopdmodules.view.DynamicMapFragment
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.melvovio.app.utils.LO
import com.melvovio.westpac2017600000078.R

import java.util.Date

class MetRecordCardFragment : MvpFragment<MetRecordCardView, MetRecordCardPresenter>(), MetRecordCardView {
    /**
     * Built in injectDependencies, and it supplies both the presenter and fragmentUtil.
     */
    private lateinit var metRecordCardComponent: MetRecordCardComponent
    private lateinit var fragmentUtil: FragmentUtil
    private lateinit var rootView: View

    override fun createPresenter(): MetRecordCardPresenter {
        return metRecordCardComponent.presenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Stays 0 when there are no arguments, and Bundle.getLong also returns 0 for a missing
        // key.
        var contactId = 0L
        arguments?.let {
            contactId = it.getLong(ARG_CONTACT_ID)
        }

        // Runs before super.onCreate so the component exists before the MVP base class can call
        // createPresenter.
        injectDependencies(contactId)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_fragment_met_record_card, container, false)

        return rootView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initTheme()
        initViews()
        // Runs last, once rootView, its theme and its click listener are ready.
        presenter.bindLayoutWithDb()
    }

    private fun injectDependencies(contactId: Long) {
        // contactId reaches MetRecordCardModule. Each context!! throws if the fragment is not
        // attached yet.
        metRecordCardComponent = DaggerMetRecordCardComponent.builder()
                .fragmentUtilModule(FragmentUtilModule(this))
                .metRecordCardModule(MetRecordCardModule(contactId))
                .userServiceModule(UserServiceModule(context!!))
                .realmHandlerModule(RealmHandlerModule(context!!))
                .tcDbServiceModule(TcDbServiceModule(context!!))
                .build()

        fragmentUtil = metRecordCardComponent.fragmentUtil()
    }

    fun initTheme() {
        // The title, time row, time icon and low-background text take the dark theme, while the
        // card background and card icon take the configured button colour.
        ViewThemeHelper.initViewThemeById("DARK", rootView, R.id.title, R.id.metTimeLayout, R.id.timeIcon, R.id.textThemeLowBackground)
        ViewThemeHelper.changeViewBackgroundColor(rootView, LO.getLo("buttonBackgroundColor"), R.id.cardBackground, R.id.cardIcon)
    }

    fun initViews() {
        // The whole card is clickable and uses the same handler as the map pin in initMap.
        rootView.setOnClickListener { v -> presenter.onCardClick() }
    }

    override fun setMetTime(text: String) {
        rootView.findViewById<TextView>(R.id.metTimeText).text = text
    }

    override fun showMap(lat: Double, lng: Double) {
        // Each call creates a fresh map fragment, and the replace below swaps out any earlier one
        // in mapContainer.
        val mapFragment = DynamicMapFragment()
        // Set up the map once the dynamic map fragment has it ready
        mapFragment.setMapCallback(object : DynamicMapFragment.MapCallback {
            override fun onMapReady(map: GoogleMap) {
                initMap(map, lat, lng)
            }
        })

        // If the fragment is detached by now, no map is shown, since activity would be null and
        // the !! below would throw.
        if (!isAdded) return

        // This uses the activity's fragment manager. commitAllowingStateLoss lets the commit go
        // through even after state has been saved, but the map may then be missing after a
        // restore.
        activity!!.supportFragmentManager
                .beginTransaction()
                .replace(R.id.mapContainer, mapFragment)
                .commitAllowingStateLoss()
    }

    internal fun initMap(map: GoogleMap, lat: Double, lng: Double) {
        val mUiSettings = map.uiSettings
        // With all gestures off, the map cannot be panned or zoomed and acts as a fixed preview.
        mUiSettings?.setAllGesturesEnabled(false)

        val location = LatLng(lat, lng)

        // Centres on the met location at zoom level 15.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15f))

        val pinMarker = MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_pin))
                .anchor(0.5f, 0.5f)
                .position(location)

        map.addMarker(pinMarker)

        // Returning true consumes the tap, so the map's default marker handling does not run and
        // only onCardClick does.
        map.setOnMarkerClickListener {
            presenter.onCardClick()
            true
        }
    }

    override fun openMetRecordDialog(date: Date?, timeZone: String?, lat: Double?, lng: Double?) {
        // Any of the values may be null and are passed unchanged to the dialog factory.
        fragmentUtil.showDialogFragment(MetRecordDialogFragment.newInstance(date, timeZone, lat, lng), MetRecordDialogFragment.TAG)
    }

    companion object {
        const val TAG = "MetRecordCardFragment"
        private const val ARG_CONTACT_ID = "ARG_CONTACT_ID"

        /**
         * The id travels in arguments so onCreate can read it again after recreation.
         */
        fun newInstance(contactId: Long): MetRecordCardFragment {
            val fragment = MetRecordCardFragment()
            val args = Bundle()
            args.putLong(ARG_CONTACT_ID, contactId)
            fragment.arguments = args
            return fragment
        }
    }
}
