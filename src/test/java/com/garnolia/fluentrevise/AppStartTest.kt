package com.garnolia.fluentrevise

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnWelcomeAndOpensLogin() {
        compose.onNodeWithText("Bắt đầu ngay").performClick()
        compose.waitForText("Mật khẩu")
        compose.onNodeWithText("Đăng nhập bằng Google").assertExists()
    }
}
