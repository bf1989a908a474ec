/*
 * Gson envelope pairing a success flag with nullable detail data for one list.
 */
package com.garnolia.fluentrevise.data.model

import com.google.gson.annotations.SerializedName

data class VocabularyDetailResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: VocabularyDetailData?
)
