package com.garnolia.fluentrevise

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.garnolia.fluentrevise.data.api.RetrofitClient
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/** Jobs 1-6 from MainActivity against the API stand-in (access tokens live 2 s). */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandIn(tokenTtl = 2.0)).around(compose)

    private val session get() = app.sessionManager

    private fun openLogin() {
        launchMain()
        compose.onNodeWithText("Bắt đầu ngay").performClick()
        compose.waitForText("Mật khẩu")
    }

    private fun submit(email: String, password: String) {
        if (email.isNotEmpty()) compose.onNodeWithText("Email").performTextInput(email)
        if (password.isNotEmpty()) compose.onNodeWithText("Mật khẩu").performTextInput(password)
        compose.onNode(hasText("Đăng nhập") and hasClickAction()).performClick()
    }

    @Test
    fun emailLoginStoresSessionAndOpensHome() {
        openLogin()
        submit("lan@example.com", "hoc-tu-vung")
        compose.waitForText("Vocabularies")
        runBlocking {
            assertTrue(session.isLoggedIn.first())
            assertEquals("Lan Nguyen", session.userData.first()?.username)
        }
    }

    @Test
    fun emptyFieldIsNotSentAndRefusedLoginShowsServerMessage() {
        openLogin()
        submit("lan@example.com", "")
        compose.waitForText("Vui lòng nhập email và mật khẩu")
        assertFalse(File("target/api-stand-in.log").readText().contains("POST /login"))

        compose.onNodeWithText("Mật khẩu").performTextInput("wrong")
        compose.onNode(hasText("Đăng nhập") and hasClickAction()).performClick()
        compose.waitForText("Email hoặc mật khẩu không đúng")
        runBlocking { assertNull(session.accessToken.first()) }
    }

    @Test
    fun googleLoginStoresGoogleIdAndLoadsHomeWithIt() {
        // Robolectric declares the framework's credential service with nothing behind it; without
        // it, as on a device without Google's service, androidx.credentials finds the stand-in.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        openLogin()
        compose.onNodeWithText("Đăng nhập bằng Google").performClick()
        compose.waitForText("Everyday English")
        runBlocking {
            assertEquals("google-1001", session.googleId.first())
            assertEquals("Google Learner", session.userData.first()?.username)
        }
    }

    @Test
    fun expiredTokenIsRefreshed() {
        signIn()
        val expired = runBlocking { session.accessToken.first() }
        Thread.sleep(2200)
        val profile = runBlocking { RetrofitClient.instance.getProfile() }
        assertEquals("Lan Nguyen", profile.body()?.user?.username)
        assertNotEquals(expired, runBlocking { session.accessToken.first() })
    }

    @Test
    fun refusedRefreshLogsOut() {
        signIn()
        runBlocking { session.updateRefreshToken("unknown") }
        launchMain()
        compose.waitForText("Vocabularies")
        Thread.sleep(2200)
        compose.onNodeWithContentDescription("Sync").performClick()
        compose.waitForText("Bắt đầu ngay")
        runBlocking { assertFalse(session.isLoggedIn.first()) }
    }

    @Test
    fun offlineShowsNoInternetUntilBackOnline() {
        signIn()
        launchMain()
        compose.waitForText("Vocabularies")
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetwork!!
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        compose.waitForText("Không có kết nối mạng")
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        compose.waitForText("Vocabularies")
    }
}
