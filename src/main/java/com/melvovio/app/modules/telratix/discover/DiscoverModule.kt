/*
 * Supplies the discover screen's beacon manager and presenter. Both provides are unscoped, so each
 * request builds a new BeaconManager from the module's context, which may be null. The presenter
 * receives that manager together with the user service and permissions.
 */
package com.melvovio.app.modules.telratix.discover

import android.content.Context
import com.melvovio.app.modules.telratix.service.UserService
import com.tbruyelle.rxpermissions.RxPermissions
import com.telratix.sdk.beacon.BeaconManager
import dagger.Module
import dagger.Provides

@Module
class DiscoverModule(private val context: Context?) {
    @Provides
    fun provideBeaconManager(): BeaconManager = BeaconManager(context)

    @Provides
    fun providePresenter(userService: UserService, rxPermissions: RxPermissions, beaconManager: BeaconManager) =
        DiscoverPresenter(userService, rxPermissions, beaconManager)
}
