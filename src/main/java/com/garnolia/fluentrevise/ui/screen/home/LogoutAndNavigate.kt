/*
 * Logs out through the view model, closes the profile menu, then navigates to login, in that
 * order.
 */
package com.garnolia.fluentrevise.ui.screen.home

import androidx.compose.runtime.MutableState

private class LogoutAndNavigate(
    private val viewModel: HomeViewModel,
    private val onNavigateToLogin: () -> Unit,
    private val showProfileMenu: MutableState<Boolean>,
) :
    () -> Unit {
    override fun invoke() {
        viewModel.logout()
        showProfileMenu.value = false
        onNavigateToLogin()
    }
}
