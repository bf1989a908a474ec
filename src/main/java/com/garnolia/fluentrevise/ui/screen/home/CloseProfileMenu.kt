/*
 * Callback that hides the profile menu by setting the shared visibility flag false.
 */
package com.garnolia.fluentrevise.ui.screen.home

import androidx.compose.runtime.MutableState

private class CloseProfileMenu(
    private val showProfileMenu: MutableState<Boolean>,
) :
    () -> Unit {
    override fun invoke() {
        showProfileMenu.value = false
    }
}
