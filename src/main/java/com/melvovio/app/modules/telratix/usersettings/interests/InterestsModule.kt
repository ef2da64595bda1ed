/*
 * Builds InterestsPresenter from the user service supplied by the graph; the module holds no
 * state.
 */
package com.melvovio.app.modules.telratix.usersettings.interests

import com.melvovio.app.modules.telratix.service.UserService
import dagger.Module
import dagger.Provides

@Module
class InterestsModule() {
    @Provides
    fun providePresenter(userService: UserService) = InterestsPresenter(userService)
}
