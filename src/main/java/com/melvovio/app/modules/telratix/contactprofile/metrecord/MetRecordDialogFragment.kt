/*
 * Shows a dialog with the time and, when given, the place where a contact was met. newInstance
 * puts only the non-null inputs into the arguments Bundle. onCreate reads them back, so absent
 * coordinates stay null. onCreateView then inflates the layout and, through initViews, fills the
 * time text and adds a child map fragment whose callback centers the camera and drops a pin once
 * the map is ready. Every view lookup goes through rootView, so no method that touches views may
 * run before onCreateView.
 */
package com.melvovio.app.modules.telratix.contactprofile.metrecord

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.telratix.loopdmodules.view.BlurDialogFragment
import com.telratix.loopdmodules.view.DynamicMapFragment
import com.melvovio.app.modules.telratix.base.view.BaseDialogView
import com.melvovio.app.utils.LO
import com.melvovio.westpac2017600000078.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class MetRecordDialogFragment : BlurDialogFragment(), BaseDialogView {


    /**
     * Filled only from the arguments in onCreate; null means the time text is left as the layout
     * has it.
     */
    private var metTime: Date? = null
    /**
     * An offset suffix that setMetTime appends to "GMT", for example "+10:00".
     */
    private var timeZone: String? = null
    private var lat: Double? = null
    private var lng: Double? = null

    private lateinit var rootView: View


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            val args = arguments
            // getSerializable yields null when newInstance was given no time, and the cast to
            // Date? accepts that.
            metTime = args!!.getSerializable(ARG_MET_TIME) as Date?
            timeZone = args.getString(ARG_TIME_ZONE)
            // Coordinates are optional; leave them null when they were not passed
            if (args.containsKey(ARG_MET_LOCATION_LAT)) lat = args.getDouble(ARG_MET_LOCATION_LAT)
            if (args.containsKey(ARG_MET_LOCATION_LNG)) lng = args.getDouble(ARG_MET_LOCATION_LNG)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_dialog_fragment_met_record, container, false)
        initTheme()
        initViews()
        return rootView
    }

    /**
     * Recolors the background of the R.id.icon view inside rootView, so it must run after
     * inflation.
     */
    fun initTheme() {
        ViewThemeHelper.changeViewBackgroundColor(rootView, LO.getLo("buttonBackgroundColor"), R.id.icon)
    }

    private fun initViews() {
        initCloseButton()
        metTime?.let { setMetTime(it, timeZone) }
        // Both coordinates must be present; with only one of them set, no map is shown.
        if (lat != null && lng != null) showMap(lat!!, lng!!)
    }


    private fun initCloseButton() {
        rootView.findViewById<ImageView>(R.id.closeButton).setOnClickListener({ dismiss() })
    }


    /**
     * Example: a time of 04:30 UTC on Mar 5, 2018 with timeZone "+10:00" uses zone "GMT+10:00" and
     * renders "Met at 14:30 on Mar 5, 2018". Month names follow the device locale.
     */
    fun setMetTime(metTime: Date, timeZone: String?) {
        val pattern = "'Met at' HH:mm 'on' MMM d, yyyy"
        val df = SimpleDateFormat(pattern, Locale.getDefault())
        // With no offset, the formatter keeps the device's default zone. An ID that TimeZone
        // cannot parse falls back to GMT.
        if (timeZone != null) {
            df.timeZone = TimeZone.getTimeZone("GMT" + timeZone)
        }
        rootView.findViewById<TextView>(R.id.metTimeText).text = df.format(metTime)
    }

    fun showMap(lat: Double, lng: Double) {
        val fragment = DynamicMapFragment()
        fragment.setMapCallback(object : DynamicMapFragment.MapCallback {
            // The map arrives asynchronously, so camera and marker setup waits for this callback.
            // A null map leaves the container empty.
            override fun onMapReady(map: GoogleMap?) {
                if (map != null) initMap(map, lat, lng)
            }
        })

        // The child transaction runs only while the fragment is attached. It commits allowing
        // state loss, so it does not throw after state is saved, but the change may not be
        // restored.
        if (isAdded) childFragmentManager.beginTransaction()
                .replace(R.id.mapContainerDialog, fragment)
                .commitAllowingStateLoss()
    }

    private fun initMap(map: GoogleMap, lat: Double, lng: Double) {
        val location = LatLng(lat, lng)
        // Zoom level 15 frames a street-level area around the pin.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15f))
        map.addMarker(MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_pin))
                .anchor(0.5f, 0.5f)
                .position(location)
        )
    }

    override fun showCroutonWithVibrate(text: String?, resId: Int?, vararg strParams: Any) {
        // The crouton is attached to the inflated root, cast to ViewGroup, and both activity and
        // context must be non-null here.
        GeneralUtil.showCrouton(activity!!, text, resId, rootView as ViewGroup, *strParams)
        GeneralUtil.vibrate(context!!)
    }


    companion object {

        const val TAG = "MetRecordDialogFragment"

        private val ARG_MET_TIME = "ARG_MET_TIME"
        private val ARG_TIME_ZONE = "ARG_TIME_ZONE"
        private val ARG_MET_LOCATION_LAT = "ARG_MET_LOCATION_LAT"
        private val ARG_MET_LOCATION_LNG = "ARG_MET_LOCATION_LNG"


        /**
         * Nulls are left out of the Bundle rather than stored, which is what lets onCreate tell
         * missing coordinates apart by key presence.
         */
        fun newInstance(metTime: Date?, timeZone: String?, lat: Double?, lng: Double?): MetRecordDialogFragment {
            val fragment = MetRecordDialogFragment()
            val args = Bundle()
            if (metTime != null) args.putSerializable(ARG_MET_TIME, metTime)
            if (timeZone != null) args.putString(ARG_TIME_ZONE, timeZone)
            if (lat != null) args.putDouble(ARG_MET_LOCATION_LAT, lat)
            if (lng != null) args.putDouble(ARG_MET_LOCATION_LNG, lng)
            fragment.arguments = args
            return fragment
        }
    }


}
