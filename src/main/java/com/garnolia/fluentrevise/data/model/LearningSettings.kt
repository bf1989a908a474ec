package com.garnolia.fluentrevise.data.model

/**
 * The quiz options; ttsLanguage is one of the language names that the overlay service maps to a
 * speech code.
 */
data class LearningSettings(
    val displayFirstEnglish: Boolean = true,
    val hideWord: Boolean = false,
    val readContent: Boolean = false,
    val deepMemoryEnabled: Boolean = false,
    val deepMemoryLayers: Int = 3,
    val ttsLanguage: String = "🇺🇸 Tiếng Anh"
)
