/*
 * Builds the radar panel presenter with the screen density, which converts dp avatar sizes to
 * pixels. Without a context the density falls back to 1, so dp equal pixels.
 */
package com.melvovio.app.modules.telratix.discover.discoverpanel

import android.content.Context
import com.melvovio.app.modules.telratix.service.UserService
import com.tbruyelle.rxpermissions.RxPermissions
import dagger.Module
import dagger.Provides

@Module
class DiscoverPanelModule(private val context: Context?) {
    @Provides
    fun providePresenter(userService: UserService, rxPermissions: RxPermissions) =
        DiscoverPanelPresenter(userService, rxPermissions, context?.resources?.displayMetrics?.density ?: 1f)
}
