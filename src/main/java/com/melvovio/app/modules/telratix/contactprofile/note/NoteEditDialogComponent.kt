/*
 * Dagger graph for the note edit dialog. NoteEditDialogModule makes the presenter from a contact
 * ID and the UserService of UserServiceModule, and FragmentUtilModule supplies FragmentUtil.
 */
package com.melvovio.app.modules.telratix.contactprofile.note

import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = [FragmentUtilModule::class, NoteEditDialogModule::class, UserServiceModule::class])
interface NoteEditDialogComponent {
    fun presenter(): NoteEditDialogPresenter
    fun fragmentUtil(): FragmentUtil
}
