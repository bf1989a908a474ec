/*
 * Gson model of the owner nested under Vocabulary's "userId" key; photo may be null.
 */
package com.garnolia.fluentrevise.data.model

import com.google.gson.annotations.SerializedName

data class VocabularyUser(
    @SerializedName("_id") val id: String,
    @SerializedName("username") val username: String,
    @SerializedName("photo") val photo: GooglePhoto?
)
