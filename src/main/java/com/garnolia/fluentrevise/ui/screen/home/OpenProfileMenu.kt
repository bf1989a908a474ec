/*
 * Callback that shows the profile menu by setting its shared visibility flag true.
 */
package com.garnolia.fluentrevise.ui.screen.home

import androidx.compose.runtime.MutableState

private class OpenProfileMenu(
    private val showProfileMenu: MutableState<Boolean>,
) :
    () -> Unit {
    override fun invoke() {
        showProfileMenu.value = true
    }
}
