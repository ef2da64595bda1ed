/*
 * Provides a ContactRequestsPresenter made from the injected UserService; nothing else is
 * configured here.
 */
package com.melvovio.app.modules.telratix.contacts.contactrequests

import com.melvovio.app.modules.telratix.service.UserService
import dagger.Module
import dagger.Provides

@Module
class ContactRequestsModule() {
    @Provides
    fun providePresenter(userService: UserService) = ContactRequestsPresenter(userService)
}
