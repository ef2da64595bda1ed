/*
 * Dagger graph for the contacts grid. ContactsModule makes the presenter from UserService, and
 * FragmentUtilModule gives the FragmentUtil used for dialogs and the loading view.
 */
package com.melvovio.app.modules.telratix.contacts

import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = [FragmentUtilModule::class, ContactsModule::class, UserServiceModule::class])
interface ContactsComponent {
    fun presenter(): ContactsPresenter
    fun fragmentUtil(): FragmentUtil
}
