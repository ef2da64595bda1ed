/*
 * Dagger graph that builds the interests presenter from InterestsModule and the user service
 * module.
 */
package com.melvovio.app.modules.telratix.usersettings.interests

import com.melvovio.app.modules.telratix.service.UserServiceModule
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = [InterestsModule::class, UserServiceModule::class])
interface InterestsComponent {
    fun presenter(): InterestsPresenter
}
