/*
 * Dagger singleton component exposing the interests card presenter and a FragmentUtil;
 * InterestsCardModule takes the contact id, so it must be supplied at build time.
 */
package com.melvovio.app.modules.telratix.contactprofile.interests

import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = [FragmentUtilModule::class, InterestsCardModule::class, UserServiceModule::class])
interface InterestsCardComponent {
    fun presenter(): InterestsCardPresenter
    fun fragmentUtil(): FragmentUtil
}
