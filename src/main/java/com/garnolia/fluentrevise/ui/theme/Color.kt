package com.garnolia.fluentrevise.ui.theme

import androidx.compose.ui.graphics.Color

// File này định nghĩa bảng màu của ứng dụng.
// Định nghĩa các màu sắc chính
val ButtonStartColor = Color(0xFF4AB7B6)
val TermTagColor = Color(0xFF4B9DCB)
val LogoFluentColor = Color(0xFFF4A261)
val LogoReviseColor = Color(0xFF4AB7B6)
/**
 * ButtonStartColor and LogoReviseColor share one value, so changing one does not change the other.
 */
val CardBlobColor = Color(0xFFE8F5E9)
val AppBackground = Color(0xFFFAFAFA)

// Định nghĩa các màu sắc khác
val TextDark = Color(0xFF333333)
val IconTint = Color(0xFF374957)
