/*
 * Watches the stored contact with the given id and feeds the card: each emission keeps the latest
 * contact for clicks, formats the meeting time when known and shows the map once. attachView opens
 * the user service and detachView cancels the watch and releases it, so bindLayoutWithDb belongs
 * between them.
 */
package com.melvovio.app.modules.telratix.contactprofile.metrecord

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.melvovio.app.modules.telratix.service.UserService
import com.telratix.loopdmodules.model.Contact
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Shows when (in the contact's time zone) and where the user met the contact. */
class MetRecordCardPresenter(private val contactId: Long, private val userService: UserService) : MvpBasePresenter<MetRecordCardView>() {

    private var contactSubscription: Subscription? = null
    private var contact: Contact? = null
    /**
     * Set by the first emission that has a location, so later updates never reload the map, even
     * if the location changes.
     */
    private var mapShown = false

    override fun attachView(view: MetRecordCardView?) {
        super.attachView(view)
        userService.init()
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        contactSubscription?.unsubscribe()
        userService.release()
    }

    fun bindLayoutWithDb() {
        contactSubscription = userService.getContactByEtouchesIdFromDbRx(contactId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { dbContact: Contact? ->
                contact = dbContact
                dbContact?.timeMet?.let { met ->
                    val format = SimpleDateFormat(MET_TIME_PATTERN, Locale.getDefault())
                    // The zone text is appended to "GMT", so "+02:00" gives GMT+02:00 and a
                    // meeting at 14:05 UTC reads "Met at 16:05"; unparsable text falls back to
                    // GMT, and with no zone the device default applies.
                    dbContact.timeZone?.let { format.timeZone = TimeZone.getTimeZone("GMT$it") }
                    view?.setMetTime(format.format(met))
                }
                val location = dbContact?.location
                if (location != null && !mapShown) {
                    mapShown = true
                    view?.showMap(location.lat, location.lng)
                }
            }
    }

    fun onCardClick() {
        // A click before the first emission, or for a contact that is not stored, does nothing.
        val met = contact ?: return
        view?.openMetRecordDialog(met.timeMet, met.timeZone, met.location?.lat, met.location?.lng)
    }

    companion object {
        /**
         * Quoted parts are literal; MMM is the abbreviated month name in the device locale.
         */
        private const val MET_TIME_PATTERN = "'Met at' HH:mm 'on' MMM d, yyyy"
    }
}
