/*
 * Gson envelope for vocabulary summaries, plus a nullable totalCount that a response may omit.
 */
package com.garnolia.fluentrevise.data.model

import com.google.gson.annotations.SerializedName

data class VocabularyResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: List<Vocabulary>,
    @SerializedName("totalCount") val totalCount: Int?
)
