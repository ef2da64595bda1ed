/*
 * Carries a search keyword and a starting position into the discovered-profiles presenter. Dagger
 * builds that presenter afresh on each request, together with the user service and permission
 * helper.
 */
package com.melvovio.app.modules.telratix.discover.discoveredprofiles

import com.melvovio.app.modules.telratix.service.UserService
import com.tbruyelle.rxpermissions.RxPermissions
import dagger.Module
import dagger.Provides

@Module
class DiscoveredProfilesModule(private val keyword: String, private val initPosition: Int) {
    @Provides
    fun providePresenter(userService: UserService, rxPermissions: RxPermissions) =
        DiscoveredProfilesPresenter(keyword, initPosition, userService, rxPermissions)
}
