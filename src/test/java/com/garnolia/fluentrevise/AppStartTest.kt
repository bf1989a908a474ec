/*
 * Robolectric UI test checking that tapping the welcome screen's start button leads to the login
 * screen. The login screen is recognised by its password label and its Google sign-in button text.
 */
package com.garnolia.fluentrevise

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val ui = Ui()

    @Test
    fun startsOnWelcomeAndOpensLogin() {
        launchMain()
        ui.click("Bắt đầu ngay")
        ui.waitFor("Mật khẩu")
        ui.waitFor("Đăng nhập bằng Google")
    }
}
