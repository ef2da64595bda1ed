/*
 * View contract of the interests card: interest names, an empty state naming the contact, and a
 * dialog of all interests.
 */
package com.melvovio.app.modules.telratix.contactprofile.interests

import com.hannesdorfmann.mosby3.mvp.MvpView

interface InterestsCardView : MvpView {
    fun setInterests(interestList: List<String>)
    fun showNoDataView(firstName: String)
    fun hideNoDataView()
    fun openInterestsDialog(interests: ArrayList<String>)
}
