/*
 * Offline notice with two centred lines: a bold heading and a grey hint. The Column sets no size
 * of its own, so the modifier passed in decides how much space it fills and where the text is
 * centred.
 */
package com.garnolia.fluentrevise.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.garnolia.fluentrevise.ui.theme.TextDark

@Composable
fun NoInternetScreen(modifier: Modifier = Modifier) {
    Column(modifier, Arrangement.Center, Alignment.CenterHorizontally) {
        Text("Không có kết nối mạng", color = TextDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("Vui lòng kiểm tra kết nối Internet", color = Color.Gray, fontSize = 14.sp)
    }
}
