/*
 * Lists the screen operations ContactProfilePresenter drives: setting profile fields, toggling the
 * email and call buttons, revealing the message button, starting email, call and message actions,
 * and resolving localised strings.
 */
package com.melvovio.app.modules.telratix.contactprofile

import com.hannesdorfmann.mosby3.mvp.MvpView

interface ContactProfileView : MvpView {

    fun setContactAvatar(url: String)
    fun setContactAvatar(resId: Int)
    fun setFullName(fullName: String)
    fun setFullTitle(fullTitle: String)

    fun composeEmail(emailAddress: String)

    fun disableEmailButton()
    fun enableEmailButton()

    fun disableCallButton()
    fun enableCallButton()

    fun showMessageButton()
    fun navigateToMessagePage(attendeeId: String, pageTitle: String)

    fun composePhoneCall(number: String)

    fun getLocalizationString(key: String, defaultResId: Int): String
}
