/*
 * Callback that shows the filter dialog by setting its shared visibility flag true.
 */
package com.garnolia.fluentrevise.ui.screen.home

import androidx.compose.runtime.MutableState

private class OpenFilterDialog(
    private val showFilterDialog: MutableState<Boolean>,
) :
    () -> Unit {
    override fun invoke() {
        showFilterDialog.value = true
    }
}
