/*
 * Provides an InterestsCardPresenter for the contact id given at module construction, with an
 * injected UserService.
 */
package com.melvovio.app.modules.telratix.contactprofile.interests

import com.melvovio.app.modules.telratix.service.UserService
import dagger.Module
import dagger.Provides

@Module
class InterestsCardModule(private val contactId: Long) {
    @Provides
    fun providePresenter(userService: UserService) = InterestsCardPresenter(contactId, userService)
}
