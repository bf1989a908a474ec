/*
 * Material 3's default Typography, with no text style changed.
 */
package com.garnolia.fluentrevise.ui.theme

import androidx.compose.material3.Typography

val AppTypography = Typography()
