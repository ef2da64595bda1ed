/*
 * Provides a ContactsPresenter built from the injected UserService; the module holds no state of
 * its own.
 */
package com.melvovio.app.modules.telratix.contacts

import com.melvovio.app.modules.telratix.service.UserService
import dagger.Module
import dagger.Provides

@Module
class ContactsModule() {
    @Provides
    fun providePresenter(userService: UserService) = ContactsPresenter(userService)
}
