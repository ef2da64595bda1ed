/*
 * Holds the ID of the contact whose note is edited and passes it, with the injected UserService,
 * into each presenter it provides.
 */
package com.melvovio.app.modules.telratix.contactprofile.note

import com.melvovio.app.modules.telratix.service.UserService
import dagger.Module
import dagger.Provides

@Module
class NoteEditDialogModule(private val contactId: Long) {
    @Provides
    fun providePresenter(userService: UserService) = NoteEditDialogPresenter(contactId, userService)
}
