/*
 * Declares the Retrofit endpoints for login, Google login, token refresh, profile and vocabulary
 * reads, each a suspend call returning the raw Response so callers check status and body
 * themselves.
 */
package com.garnolia.fluentrevise.data.api

import com.garnolia.fluentrevise.data.model.AuthResponse
import com.garnolia.fluentrevise.data.model.GoogleLoginRequest
import com.garnolia.fluentrevise.data.model.LoginRequest
import com.garnolia.fluentrevise.data.model.VocabularyDetailResponse
import com.garnolia.fluentrevise.data.model.VocabularyResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface AuthService {

    @POST("login")
    suspend fun loginUser(@Body request: LoginRequest): Response<AuthResponse>

    @POST("login-google")
    suspend fun loginGoogle(@Body request: GoogleLoginRequest): Response<AuthResponse>

    /**
     * The refresh token travels in an explicit Authorization header; AuthInterceptor passes paths
     * containing refresh-token through unchanged, so no access token is added.
     */
    @POST("refresh-token")
    suspend fun refreshToken(
        @Header("Authorization") token: String
    ): Response<AuthResponse>

    @GET("me")
    suspend fun getProfile(): Response<AuthResponse>

    @GET("vocabulary/{id}")
    suspend fun getVocabularyById(
        @Path("id") id: String
    ): Response<VocabularyDetailResponse>

    /**
     * Paged list: page and limit are sent as query parameters.
     */
    @GET("vocabularies")
    suspend fun getVocabularies(
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): Response<VocabularyResponse>
}
