/*
 * Closes the filter dialog by clearing its shared flag, leaving saved settings untouched.
 */
package com.garnolia.fluentrevise.ui.screen.home

import androidx.compose.runtime.MutableState

internal class FilterDialogDismissLambda(private val showFilterDialog: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        showFilterDialog.value = false
    }
}
