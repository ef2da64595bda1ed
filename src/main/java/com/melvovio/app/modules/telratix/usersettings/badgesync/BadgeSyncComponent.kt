/*
 * Dagger graph for the badge sync screen: it builds BadgeSyncPresenter from BadgeSyncModule, the
 * user service module and the permissions module, and exposes the FragmentUtil made around
 * FragmentUtilModule's fragment.
 */
package com.melvovio.app.modules.telratix.usersettings.badgesync

import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.telratix.loopdmodules.util.RxPermissionsModule
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = [FragmentUtilModule::class, BadgeSyncModule::class, UserServiceModule::class, RxPermissionsModule::class])
interface BadgeSyncComponent {
    fun presenter(): BadgeSyncPresenter
    fun fragmentUtil(): FragmentUtil
}
