/*
 * Supplies ContactProfilePresenter to the Dagger graph, pairing the contact id fixed at module
 * creation with the injected UserService and RxPermissions.
 */
package com.melvovio.app.modules.telratix.contactprofile

import com.melvovio.app.modules.telratix.service.UserService
import com.tbruyelle.rxpermissions.RxPermissions
import dagger.Module
import dagger.Provides

@Module
class ContactProfileModule(private val contactId: Long) {
    @Provides
    fun providePresenter(userService: UserService, rxPermissions: RxPermissions) = ContactProfilePresenter(contactId, userService, rxPermissions)
}
