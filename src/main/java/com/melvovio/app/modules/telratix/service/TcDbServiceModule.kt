/*
 * Provides a single TcDbService per component, plus the context. provideContext throws a
 * NullPointerException when the module was built with a null context.
 */
package com.melvovio.app.modules.telratix.service

import android.content.Context
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class TcDbServiceModule(private val context: Context?) {
    @Provides
    @Singleton
    fun provideTcDbService(): TcDbService = TcDbService(context)

    @Provides
    fun provideContext(): Context = context!!
}
