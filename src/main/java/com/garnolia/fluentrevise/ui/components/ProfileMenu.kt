package com.garnolia.fluentrevise.ui.components

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import com.garnolia.fluentrevise.ui.theme.TextDark

/**
 * Emits one DropdownMenuItem, so call it from inside a DropdownMenu content block. The modifier
 * goes to that item, and clicking it runs onLogout directly.
 */
@androidx.compose.runtime.Composable()
public fun ProfileMenu(onViewProfile: () -> kotlin.Unit, onViewHistory: () -> kotlin.Unit, onOpenSettings: () -> kotlin.Unit, onLogout: () -> kotlin.Unit, modifier: androidx.compose.ui.Modifier = androidx.compose.ui.Modifier) {
    // Logout entry of the profile menu
    DropdownMenuItem(
        text = { Text("\u0110\u0103ng xu\u1ea5t", color = TextDark, fontSize = 15.sp) },
        onClick = onLogout,
        modifier = modifier
    )
}
