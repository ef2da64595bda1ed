package com.melvovio.app.modules.telratix.service

import com.melvovio.app.modules.telratix.api.model.SimpleResponse
import com.melvovio.app.modules.telratix.api.model.resultdata.StatusData
import com.telratix.loopdmodules.model.Interest
import rx.Single
import rx.schedulers.Schedulers

/** The user's own status and interests (networking settings). */

fun UserService.updateStatusRx(status: String): Single<StatusData> = checkLogin {
    userApiService.updateStatus(etouchesAttendeeId, login, hash, eventId, timestamp, status)
}

/** Adds an interest on the server, then to the user's interests in the user Realm. */
fun UserService.addInterestRx(name: String, currentNames: List<String>): Single<Interest> = checkLogin {
    val registrantExternalId = "etouches_$etouchesAttendeeId"
    userApiService.addInterest(etouchesAttendeeId, login, hash, eventId, timestamp, name)
        .observeOn(Schedulers.computation())
        .doOnSuccess {
            realmHandler.userRealm.executeTransaction(OwnInterestsTransaction(registrantExternalId, currentNames + name))
        }
}

/** Deletes an interest on the server, then from the user's interests in the user Realm. */
fun UserService.deleteInterestRx(name: String, currentNames: List<String>): Single<SimpleResponse> = checkLogin {
    val registrantExternalId = "etouches_$etouchesAttendeeId"
    userApiService.deleteInterest(etouchesAttendeeId, login, hash, eventId, timestamp, name)
        .observeOn(Schedulers.computation())
        .doOnSuccess {
            realmHandler.userRealm.executeTransaction(OwnInterestsTransaction(registrantExternalId, currentNames - name))
        }
}
