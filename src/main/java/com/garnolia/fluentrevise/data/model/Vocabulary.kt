/*
 * Gson model of one vocabulary list summary; the JSON "userId" key holds a nested owner object,
 * and "vocabularies" holds a count rather than items.
 */
package com.garnolia.fluentrevise.data.model

import com.google.gson.annotations.SerializedName

data class Vocabulary(
    @SerializedName("_id") val id: String,
    @SerializedName("title") val title: String,
    @SerializedName("userId") val userId: VocabularyUser?,
    @SerializedName("isPublic") val isPublic: Boolean,
    @SerializedName("isPremium") val isPremium: Boolean,
    @SerializedName("createdAt") val createdAt: String?,
    @SerializedName("vocabularies") val vocabCount: Int
)
