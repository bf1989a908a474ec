/*
 * Callback that sets the shared profile menu flag true, displaying that menu.
 */
package com.garnolia.fluentrevise.ui.screen.home

import androidx.compose.runtime.MutableState

private class ShowProfileMenu(
    private val showProfileMenu: MutableState<Boolean>,
) :
    () -> Unit {
    override fun invoke() {
        showProfileMenu.value = true
    }
}
