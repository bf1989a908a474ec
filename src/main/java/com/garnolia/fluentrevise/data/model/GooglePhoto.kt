/*
 * Photo object nested in a user profile; its url may be null.
 */
package com.garnolia.fluentrevise.data.model

import com.google.gson.annotations.SerializedName

data class GooglePhoto(@SerializedName("url") val url: String?)
