/*
 * A singleton-scoped Dagger component that builds the discovered-profiles presenter and a
 * FragmentUtil. It draws on DiscoveredProfilesModule for the keyword and position, and on the user
 * service and runtime-permission modules.
 */
package com.melvovio.app.modules.telratix.discover.discoveredprofiles

import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.telratix.loopdmodules.util.RxPermissionsModule
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = [FragmentUtilModule::class, DiscoveredProfilesModule::class, UserServiceModule::class, RxPermissionsModule::class])
interface DiscoveredProfilesComponent {
    fun presenter(): DiscoveredProfilesPresenter
    fun fragmentUtil(): FragmentUtil
}
