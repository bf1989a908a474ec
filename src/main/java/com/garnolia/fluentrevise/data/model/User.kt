package com.garnolia.fluentrevise.data.model

import com.google.gson.annotations.SerializedName

/**
 * The signed-in user's profile; photo has the same shape as a vocabulary owner's.
 */
data class User(
    @SerializedName("_id") val id: String,
    @SerializedName("username") val username: String,
    @SerializedName("email") val email: String?,
    @SerializedName("photo") val photo: GooglePhoto?,
    @SerializedName("isPremium") val isPremium: Boolean
) {
    /**
     * Null when either the photo object or its url is missing.
     */
    val photoUrl: String? get() = photo?.url
}
