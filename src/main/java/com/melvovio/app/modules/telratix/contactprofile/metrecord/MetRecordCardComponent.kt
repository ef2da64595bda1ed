/*
 * Dagger singleton component exposing the met-record card presenter and a FragmentUtil;
 * MetRecordCardModule carries the contact id and must be supplied at build time.
 */
package com.melvovio.app.modules.telratix.contactprofile.metrecord

import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = [FragmentUtilModule::class, MetRecordCardModule::class, UserServiceModule::class])
interface MetRecordCardComponent {
    fun presenter(): MetRecordCardPresenter
    fun fragmentUtil(): FragmentUtil
}
