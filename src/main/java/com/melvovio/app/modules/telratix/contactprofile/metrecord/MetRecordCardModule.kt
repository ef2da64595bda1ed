/*
 * Provides a MetRecordCardPresenter bound to the contact id given at module construction and the
 * injected UserService.
 */
package com.melvovio.app.modules.telratix.contactprofile.metrecord

import com.melvovio.app.modules.telratix.service.UserService
import dagger.Module
import dagger.Provides

@Module
class MetRecordCardModule(private val contactId: Long) {
    @Provides
    fun providePresenter(userService: UserService) = MetRecordCardPresenter(contactId, userService)
}
