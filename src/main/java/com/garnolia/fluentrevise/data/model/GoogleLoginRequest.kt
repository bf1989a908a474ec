/*
 * Google sign-in request body; LoginScreen fills email from the credential id, and photo may be
 * null.
 */
package com.garnolia.fluentrevise.data.model

import com.google.gson.annotations.SerializedName

data class GoogleLoginRequest(
    @SerializedName("googleId") val googleId: String,
    @SerializedName("email") val email: String,
    @SerializedName("username") val username: String,
    @SerializedName("photo") val photo: String?
)
