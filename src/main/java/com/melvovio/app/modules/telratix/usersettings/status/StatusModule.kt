/*
 * Builds StatusPresenter from the user service supplied by the graph.
 */
package com.melvovio.app.modules.telratix.usersettings.status

import com.melvovio.app.modules.telratix.service.UserService
import dagger.Module
import dagger.Provides

@Module
class StatusModule() {
    @Provides
    fun providePresenter(userService: UserService) = StatusPresenter(userService)
}
