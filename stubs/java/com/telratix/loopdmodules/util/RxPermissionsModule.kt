// Stand-in for the maker's library com.telratix.loopdmodules (not served): provides RxPermissions
// for the hosting activity.
package com.telratix.loopdmodules.util

import android.app.Activity
import com.tbruyelle.rxpermissions.RxPermissions
import dagger.Module
import dagger.Provides

@Module
class RxPermissionsModule(private val activity: Activity?) {
    @Provides
    fun provideRxPermissions(): RxPermissions = RxPermissions(requireNotNull(activity))
}
