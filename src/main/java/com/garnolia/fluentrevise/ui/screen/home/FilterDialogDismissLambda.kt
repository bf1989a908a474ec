package com.garnolia.fluentrevise.ui.screen.home

import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Lambda

/**
 * Only closes the filter dialog; settings are left unchanged.
 */
internal class FilterDialogDismissLambda(private val showFilterDialogDelegate: MutableState<Boolean>) : Lambda<Unit>(0), () -> Unit {
    override operator fun invoke() {
        showFilterDialogDelegate.value = false
    }
}
