package com.garnolia.fluentrevise.data.api

import com.garnolia.fluentrevise.data.local.SessionManager
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(
    private val sessionManager: SessionManager
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        // 1. DO NOT ATTACH TOKEN IF THIS IS A REFRESH REQUEST
        if (originalRequest.url.encodedPath.contains("refresh-token")) {
            return chain.proceed(originalRequest)
        }

        // 2. Get the current access token from the session storage
        val token = runBlocking {
            sessionManager.accessToken.first()
        }
        // 3. Get the Google id from the session storage
        val googleId = runBlocking {
            sessionManager.googleId.first()
        }

        // 4. Add the Google id or the token to the header (only if it exists)
        val requestBuilder = originalRequest.newBuilder()
        // A stored Google id takes precedence, so the bearer token is never sent when it is
        // present.
        if (!googleId.isNullOrEmpty()) {
            requestBuilder.addHeader("x-google-id", googleId)
        }else{
            if (!token.isNullOrEmpty()) {
                requestBuilder.addHeader("Authorization", "Bearer $token")
            }
        }


        // 5. Proceed with the original request
        val response = chain.proceed(requestBuilder.build())
        // 6. CHECK FOR EXPIRATION
        // Checks for HTTP 200 status but body contains "Token Expired"
        if (response.code == 200) {
            // Use peekBody to read the content without consuming the stream
            val responseBody = response.peekBody(Long.MAX_VALUE)
            val bodyString = responseBody.string()

            if (bodyString.contains("Token Expired")) {
                // Lock to ensure only one thread calls the refresh API
                synchronized(this) {
                    val newToken = runBlocking { refreshAccessToken() }
                    if (newToken != null) {
                        // Close current response to free up connection
                        response.close()

                        // Rebuild request with NEW token and retry
                        val retryRequest = originalRequest.newBuilder()
                            .header("Authorization", "Bearer $newToken")
                            .build()

                        return chain.proceed(retryRequest)
                    }
                }
            }
        }

        // Reached when no refresh was needed or refreshing failed, so the caller gets the expired
        // response.
        return response
    }

    /**
     * Requests a new access token with the stored refresh token and saves it. Clears the session
     * when the refresh is rejected; returns null when no new token could be obtained.
     */
    private suspend fun refreshAccessToken(): String? {
        val storedRefreshToken = sessionManager.refreshToken.first()
            ?: return null
        return try {
            val response = RetrofitClient
                    .instance
                    .refreshToken("Bearer $storedRefreshToken")

            val authResponse = response.body()

            if (response.isSuccessful && authResponse != null && authResponse.success) {
                // A successful response without a token still stores an empty access token.
                val newAccessToken = authResponse.token ?: ""
                val newRefreshToken = authResponse.refreshToken ?: ""

                sessionManager.updateToken(newAccessToken)
                if (newRefreshToken.isNotEmpty()) {
                    sessionManager.updateRefreshToken(newRefreshToken)
                }

                newAccessToken
            } else {
                sessionManager.clearSession()
                null
            }
        } catch (_: IOException) {
            null
        } catch (_: Exception) {
            sessionManager.clearSession()
            null
        }
    }
}
