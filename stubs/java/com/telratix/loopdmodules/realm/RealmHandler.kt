// Stand-in for the maker's library com.telratix.loopdmodules (not served): opens the user Realm.
package com.telratix.loopdmodules.realm

import android.content.Context
import io.realm.Realm
import io.realm.RealmConfiguration

class RealmHandler(private val context: Context?) {
    private val configuration = RealmConfiguration.Builder().name(USER_REALM).build()

    fun initDb() {
        context?.let { Realm.init(it.applicationContext) }
    }

    /** A Realm for the calling thread. */
    val userRealm: Realm
        get() = Realm.getInstance(configuration)

    fun deleteUserDb() {
        Realm.deleteRealm(configuration)
    }

    companion object {
        const val USER_REALM = "user.realm"
    }
}
