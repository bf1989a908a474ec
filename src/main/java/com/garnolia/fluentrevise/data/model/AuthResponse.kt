package com.garnolia.fluentrevise.data.model

import com.google.gson.annotations.SerializedName

/**
 * Answer of login, login-google, refresh-token and me; message explains a refusal.
 */
data class AuthResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("token") val token: String?,
    @SerializedName("refreshToken") val refreshToken: String?,
    @SerializedName("user") val user: User?,
    @SerializedName("message") val message: String?
)
