/*
 * Dagger graph for the contact requests page. ContactRequestsModule builds the presenter from the
 * UserService of UserServiceModule, and FragmentUtilModule gives FragmentUtil.
 */
package com.melvovio.app.modules.telratix.contacts.contactrequests

import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = [FragmentUtilModule::class, ContactRequestsModule::class, UserServiceModule::class])
interface ContactRequestsComponent {
    fun presenter(): ContactRequestsPresenter
    fun fragmentUtil(): FragmentUtil
}
