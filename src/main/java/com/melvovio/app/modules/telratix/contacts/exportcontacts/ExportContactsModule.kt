/*
 * Builds the export presenter with the injected UserService and RxPermissions, handing it the
 * context's cache directory as the place where the CSV file is written.
 */
package com.melvovio.app.modules.telratix.contacts.exportcontacts

import android.content.Context
import com.melvovio.app.modules.telratix.service.UserService
import com.tbruyelle.rxpermissions.RxPermissions
import dagger.Module
import dagger.Provides

@Module
class ExportContactsModule() {
    @Provides
    fun providePresenter(userService: UserService, rxPermissions: RxPermissions, context: Context) =
        ExportContactsPresenter(userService, rxPermissions, context.cacheDir)
}
