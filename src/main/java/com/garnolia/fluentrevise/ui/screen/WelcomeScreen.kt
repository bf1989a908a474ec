/*
 * First screen of the app: a centred column with the app icon, a two-coloured FluentRevise
 * wordmark, a tagline and a start button. It holds no state. Its only action is the button, which
 * calls onNext and leaves navigation to the caller.
 */
package com.garnolia.fluentrevise.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnolia.fluentrevise.R
import com.garnolia.fluentrevise.ui.components.AppButton
import com.garnolia.fluentrevise.ui.theme.LogoFluentColor
import com.garnolia.fluentrevise.ui.theme.LogoReviseColor
import com.garnolia.fluentrevise.ui.theme.TextDark

@Composable
fun WelcomeScreen(onNext: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The image is decorative, so contentDescription is null and screen readers skip it.
        Image(painterResource(R.drawable.ic_avatar), contentDescription = null, modifier = Modifier.size(96.dp))
        Spacer(Modifier.height(24.dp))
        // Two spans in one Text keep both halves of the name on one line at one size, each in its
        // own logo colour.
        Text(buildAnnotatedString {
            withStyle(SpanStyle(color = LogoFluentColor, fontWeight = FontWeight.Bold)) { append("Fluent") }
            withStyle(SpanStyle(color = LogoReviseColor, fontWeight = FontWeight.Bold)) { append("Revise") }
        }, fontSize = 32.sp)
        Spacer(Modifier.height(12.dp))
        Text(
            "Ôn từ vựng mỗi ngày, ngay trên màn hình của bạn",
            color = TextDark,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(32.dp))
        // AppStartTest finds this button by its text, so changing the label breaks that test.
        AppButton(text = "Bắt đầu ngay", onClick = onNext, modifier = Modifier.fillMaxWidth())
    }
}
