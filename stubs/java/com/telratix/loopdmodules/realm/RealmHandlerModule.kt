// Stand-in for the maker's library com.telratix.loopdmodules (not served): provides RealmHandler.
package com.telratix.loopdmodules.realm

import android.content.Context
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class RealmHandlerModule(private val context: Context?) {
    @Provides
    @Singleton
    fun provideRealmHandler(): RealmHandler = RealmHandler(context)
}
