/*
 * Builds one shared Retrofit service for ApiConnection against ServerConfig's API address, parsing
 * bodies with Gson; the object is initialised once, on first use.
 */
package com.callatro.retrofit

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /** Callbacks run on the main thread, as Retrofit does by itself on a device. */
    val service: ApiConnection = Retrofit.Builder()
        .baseUrl(ServerConfig.apiBaseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
        .create(ApiConnection::class.java)
}
