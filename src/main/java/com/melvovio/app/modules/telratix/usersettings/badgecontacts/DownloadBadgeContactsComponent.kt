/*
 * A singleton-scoped Dagger component that builds the badge-contacts download presenter and a
 * FragmentUtil. It draws on DownloadBadgeContactsModule for the beacon manager, plus the user
 * service and runtime-permission modules.
 */
package com.melvovio.app.modules.telratix.usersettings.badgecontacts

import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.telratix.loopdmodules.util.RxPermissionsModule
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = [FragmentUtilModule::class, DownloadBadgeContactsModule::class, UserServiceModule::class, RxPermissionsModule::class])
interface DownloadBadgeContactsComponent {
    fun presenter(): DownloadBadgeContactsPresenter
    fun fragmentUtil(): FragmentUtil
}
