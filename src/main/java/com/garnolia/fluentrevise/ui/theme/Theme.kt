/*
 * Wraps app content in a Material 3 theme whose light color scheme is built from the app's
 * palette, together with AppTypography; no dark scheme is chosen here.
 */
package com.garnolia.fluentrevise.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = ButtonStartColor,
    onPrimary = Color.White,
    secondary = TermTagColor,
    onSecondary = Color.White,
    background = AppBackground,
    onBackground = TextDark,
    surface = Color.White,
    onSurface = TextDark
    // Các thuộc tính còn lại sẽ tự dùng giá trị mặc định
)

@Composable
fun FluentReviseTheme(content: @Composable () -> Unit) {
    // Composables inside content read these colors and this typography through MaterialTheme.
    MaterialTheme(
        colorScheme = LightColors,
        typography = AppTypography,
        content = content
    )
}
