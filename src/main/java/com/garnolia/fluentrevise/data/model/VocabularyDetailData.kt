/*
 * Gson model of one list with its items; here the "vocabularies" key holds the item array, which
 * may be null.
 */
package com.garnolia.fluentrevise.data.model

import com.google.gson.annotations.SerializedName

data class VocabularyDetailData(
    @SerializedName("_id") val id: String,
    @SerializedName("title") val title: String,
    @SerializedName("vocabularies") val vocabularies: List<VocabularyItem>?,
    @SerializedName("isPremium") val isPremium: Boolean
)
