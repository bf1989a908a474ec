/*
 * Composable for an AnimatedVisibility scope that shows a green bold label with the correct answer
 * below it. The answer comes in as an HTML string and is turned into an AnnotatedString, so its
 * markup renders as styled text. The column is top-aligned and start-aligned with bottom padding,
 * and the answer text is larger than the label.
 */
package com.garnolia.fluentrevise.service

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnolia.fluentrevise.utils.VocabularyHelper

@Composable
internal fun AnimatedVisibilityScope.CorrectAnswerContent(correctStr: String) {
    Column(
        modifier = Modifier.padding(bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Đáp án đúng",
            color = Color(0xFF4CAF50), // Màu xanh lá cho đáp án đúng
            fontSize = 16.sp, // Kích thước phù hợp
            fontWeight = FontWeight.Bold
        )
        // Keyed on correctStr, so the HTML is parsed again only when the answer text changes and
        // not on every recomposition.
        val annotatedCorrectValue = remember(correctStr) {
            VocabularyHelper.htmlToAnnotatedString(correctStr)
        }
        Text(
            annotatedCorrectValue,
            modifier = Modifier.padding(top = 4.dp),
            color = Color.Black, // Màu chữ chính
            fontSize = 18.sp // Kích thước chữ lớn cho dễ đọc
        )
    }
}
