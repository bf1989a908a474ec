/*
 * Renders one dropdown menu row and passes its click straight to the caller's logout callback.
 */
package com.garnolia.fluentrevise.ui.components

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.garnolia.fluentrevise.ui.theme.TextDark

/**
 * The label's style is fixed at TextDark and 15sp, so callers can change only layout, through the
 * modifier, which defaults to an empty Modifier.
 */
@Composable
fun ProfileMenu(onViewProfile: () -> Unit, onViewHistory: () -> Unit, onOpenSettings: () -> Unit, onLogout: () -> Unit, modifier: Modifier = Modifier) {
    // Logout entry of the profile menu
    DropdownMenuItem(
        text = { Text("\u0110\u0103ng xu\u1ea5t", color = TextDark, fontSize = 15.sp) },
        onClick = onLogout,
        modifier = modifier
    )
}
