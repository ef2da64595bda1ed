/*
 * Supplies the badge sync presenter and the BeaconManager it uses, built on the context given to
 * the module, which may be null.
 */
package com.melvovio.app.modules.telratix.usersettings.badgesync

import android.content.Context
import com.melvovio.app.modules.telratix.service.UserService
import com.tbruyelle.rxpermissions.RxPermissions
import com.telratix.sdk.beacon.BeaconManager
import dagger.Module
import dagger.Provides

@Module
class BadgeSyncModule(private val context: Context?) {
    /**
     * Unscoped, so each request makes a new BeaconManager; the presenter's detachView releases the
     * one it received.
     */
    @Provides
    fun provideBeaconManager(): BeaconManager = BeaconManager(context)

    @Provides
    fun providePresenter(userService: UserService, rxPermissions: RxPermissions, beaconManager: BeaconManager) =
        BadgeSyncPresenter(userService, rxPermissions, beaconManager)
}
