/*
 * View contract of the met-record card: formatted meeting time, a map at a point, and a detail
 * dialog with raw values.
 */
package com.melvovio.app.modules.telratix.contactprofile.metrecord

import com.hannesdorfmann.mosby3.mvp.MvpView
import java.util.Date

interface MetRecordCardView : MvpView {
    fun setMetTime(text: String)
    fun showMap(lat: Double, lng: Double)
    fun openMetRecordDialog(date: Date?, timeZone: String?, lat: Double?, lng: Double?)
}
