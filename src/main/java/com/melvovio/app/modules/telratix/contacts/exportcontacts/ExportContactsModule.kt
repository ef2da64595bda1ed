package com.melvovio.app.modules.telratix.contacts.exportcontacts

import com.melvovio.app.modules.telratix.service.UserService
import com.tbruyelle.rxpermissions.RxPermissions
import dagger.Module
import dagger.Provides

@Module
class ExportContactsModule() {
    @Provides
    fun providePresenter(userService: UserService, rxPermissions: RxPermissions) = ExportContactsPresenter(userService, rxPermissions)
}
