/*
 * Carries the ID of the contact whose status is loaded into each StatusCardPresenter it provides,
 * along with the injected UserService.
 */
package com.melvovio.app.modules.telratix.contactprofile.status

import com.melvovio.app.modules.telratix.service.UserService
import dagger.Module
import dagger.Provides

@Module
class StatusCardModule(private val contactId: Long) {
    @Provides
    fun providePresenter(userService: UserService) = StatusCardPresenter(contactId, userService)
}
