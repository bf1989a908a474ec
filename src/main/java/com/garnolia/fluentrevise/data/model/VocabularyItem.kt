/*
 * Gson model of one term-definition pair; count and deepLayerCount are mutable and lack
 * SerializedName, so Gson matches them by field name.
 */
package com.garnolia.fluentrevise.data.model

import com.google.gson.annotations.SerializedName

data class VocabularyItem(
    @SerializedName("_id") val id: String,
    @SerializedName("term") val term: String,
    @SerializedName("definition") val definition: String,
    var count: Int = 0,
    var deepLayerCount: Int = 0
)
