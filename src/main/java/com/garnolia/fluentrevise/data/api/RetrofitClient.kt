/*
 * Builds the one Retrofit AuthService that the app reads as instance. init must run before
 * instance is first read, because reading a lateinit property before it is assigned throws.
 */
package com.garnolia.fluentrevise.data.api

import com.garnolia.fluentrevise.R
import com.garnolia.fluentrevise.data.local.SessionManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    lateinit var instance: AuthService
        private set

    /** The base URL is the app's api_base_url setting. */
    fun init(sessionManager: SessionManager) {
        // Every request passes through AuthInterceptor, which is handed the same SessionManager.
        val client = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(sessionManager))
            .build()
        instance = Retrofit.Builder()
            .baseUrl(sessionManager.context.getString(R.string.api_base_url))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AuthService::class.java)
    }
}
