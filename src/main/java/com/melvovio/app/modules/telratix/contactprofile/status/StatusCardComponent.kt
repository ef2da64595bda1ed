/*
 * Dagger graph for the status card. StatusCardModule builds the presenter from a contact ID and
 * the UserService of UserServiceModule, and FragmentUtilModule supplies FragmentUtil.
 */
package com.melvovio.app.modules.telratix.contactprofile.status

import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = [FragmentUtilModule::class, StatusCardModule::class, UserServiceModule::class])
interface StatusCardComponent {
    fun presenter(): StatusCardPresenter
    fun fragmentUtil(): FragmentUtil
}
