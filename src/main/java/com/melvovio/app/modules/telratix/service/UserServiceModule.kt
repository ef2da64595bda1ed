/*
 * Provides, as Dagger singletons, a UserService and the Retrofit-backed UserApiService it depends
 * on, and pulls RealmHandler and TcDbService from the included modules. The API service runs on an
 * OkHttp client with fixed connect and read timeouts and a Stetho network interceptor. Its base
 * URL comes from a system property when one is set, and otherwise from an app string resource.
 */
package com.melvovio.app.modules.telratix.service

import android.content.Context
import com.facebook.stetho.okhttp3.StethoInterceptor
import com.telratix.loopdmodules.realm.RealmHandler
import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.melvovio.app.modules.telratix.api.UserApiService
import dagger.Module
import dagger.Provides
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

@Module(includes = [RealmHandlerModule::class, TcDbServiceModule::class])
class UserServiceModule(private val context: Context) {

    @Provides
    @Singleton
    fun provideUserService(userApiService: UserApiService, realmHandler: RealmHandler, tcDbService: TcDbService)
            : UserService =
            UserService(context, userApiService, realmHandler, tcDbService)


    @Provides
    @Singleton
    fun provideUserApiService(): UserApiService {
        val logInterceptor = HttpLoggingInterceptor()
        // The logging interceptor stays in the client chain, but at level NONE it logs nothing.
        logInterceptor.level = HttpLoggingInterceptor.Level.NONE

        val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(logInterceptor)
                .addNetworkInterceptor(StethoInterceptor())
                .build()
        val retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("telratix.api.url") ?: context.getString(com.melvovio.westpac2017600000078.R.string.telratix_api_url))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(okHttpClient)
                .build()

        return retrofit.create(UserApiService::class.java)
    }
}
