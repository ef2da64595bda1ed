/*
 * Presents one contact's profile screen. Attaching the view initialises the user service;
 * detaching releases it and stops the contact query. bindLayoutWithDb subscribes to the contact
 * row for contactId, caches each emitted contact and pushes avatar, name, title and button states
 * to the view on the main thread. sendEmail and callContact read only that cached contact, so they
 * do nothing until the query has emitted a contact with the field set. Whether messaging is
 * offered, and whom to message, is looked up in the attendees table by an external id built from
 * contactId.
 */
package com.melvovio.app.modules.telratix.contactprofile

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.telratix.loopdmodules.R
import com.telratix.loopdmodules.model.Contact
import com.melvovio.app.modules.telratix.service.UserService
import com.melvovio.app.utils.database.DB
import com.tbruyelle.rxpermissions.RxPermissions
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

class ContactProfilePresenter(
    private val contactId: Long,
    private val userService: UserService,
    private val rxPermissions: RxPermissions
) : MvpBasePresenter<ContactProfileView>() {

    /**
     * Latest contact from the query. It is null until the first emission, or when the query emits
     * null, and then sendEmail and callContact do nothing.
     */
    private var contact: Contact? = null

    /**
     * Kept so detachView can stop updates once the view is gone.
     */
    private var contactsSubscription: Subscription? = null

    override fun attachView(view: ContactProfileView?) {
        super.attachView(view)
        userService.init()
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        userService.release()

        if (contactsSubscription != null) {
            contactsSubscription?.unsubscribe()
        }
    }

    fun init() {
        // The view is never told to hide this button, so it appears only when both database checks
        // pass.
        if (isAllowMessaging()) {
            view?.showMessageButton()
        }
    }

    fun bindLayoutWithDb() {
        // Query for matching contact
        contactsSubscription = userService.getContactByEtouchesIdFromDbRx(contactId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<Contact?> {
                    override fun call(dbContact: Contact?) {
                        contact = dbContact

                        if (dbContact != null) {
                            // A null or empty image url falls back to the bundled default profile
                            // drawable.
                            if (dbContact.imageurl.isNullOrEmpty()) {
                                getView()?.setContactAvatar(R.drawable.default_profile_image)
                            } else {
                                getView()?.setContactAvatar(dbContact.imageurl!!)
                            }

                            getView()?.setFullName(dbContact.fullName)
                            // A missing title is shown as an empty string.
                            getView()?.setFullTitle(dbContact.fullTitle ?: "")

                            // The email and call buttons are enabled only for a non-empty value,
                            // which matches the checks in sendEmail and callContact.
                            if (dbContact.email.isNullOrEmpty()) {
                                getView()?.disableEmailButton()
                            } else {
                                getView()?.enableEmailButton()
                            }

                            if (dbContact.phonenr.isNullOrEmpty()) {
                                getView()?.disableCallButton()
                            } else {
                                getView()?.enableCallButton()
                            }
                        }
                    }
                })
    }

    fun sendEmail() {
        val emailAddress = contact?.email
        if (!emailAddress.isNullOrEmpty()) {
            view?.composeEmail(emailAddress!!)
        }
    }

    fun callContact() {
        val phoneNumber = contact?.phonenr
        if (!phoneNumber.isNullOrEmpty()) {
            view?.composePhoneCall(phoneNumber!!)
        }
    }

    fun onMessageButtonClick() {
        view?.let {
            // The id column of the attendee row whose external_id matches this contact is passed
            // to the message page.
            val attendeeId = DB.getFirstObject("attendees", "external_id", "etouches_$contactId").get("id")
            val pageTitle = it.getLocalizationString("attendee_action_send_message", com.melvovio.westpac2017600000078.R.string.Send_a_message)

            it.navigateToMessagePage(attendeeId, pageTitle)
        }
    }

    fun isAllowMessaging(): Boolean {
        val eventId = DB.getFirstObject("attendees", "external_id", "etouches_$contactId").get("eventid")
        // Messaging counts as enabled when at least one launcher row for the attendee's event
        // matches this module type id.
        val isMessageModuleEnabled = DB.getSize("launchers", "eventid == '$eventId' AND moduletypeid", "64") > 0
        // Only the exact string "1" counts as permission.
        val isAttendeeAllowMessaging = DB.getFirstObject("attendees", "external_id", "etouches_$contactId").get("allowmessaging", "0") == "1"

        return isMessageModuleEnabled && isAttendeeAllowMessaging
    }
}
