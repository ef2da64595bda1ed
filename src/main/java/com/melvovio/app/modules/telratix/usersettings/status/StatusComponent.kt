/*
 * Dagger graph building the status presenter from StatusModule and the user service module.
 */
package com.melvovio.app.modules.telratix.usersettings.status

import com.melvovio.app.modules.telratix.service.UserServiceModule
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = [StatusModule::class, UserServiceModule::class])
interface StatusComponent {
    fun presenter(): StatusPresenter
}
