/*
 * Text-change callback that stores each new value and clears the error flag, so an error shows
 * only until the next edit.
 */
package com.garnolia.fluentrevise.service

import androidx.compose.runtime.MutableState

internal class InputChangeHandler(
    private val userInput: MutableState<String>,
    private val isError: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(it: String) {
        userInput.value = it
        isError.value = false
    }
}
