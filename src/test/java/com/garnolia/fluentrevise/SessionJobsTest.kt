/*
 * Drives login by email and Google, token refresh, forced logout and the offline screen from
 * MainActivity, against the API process with access tokens that expire after 2 s. openLogin()
 * reaches the login form, and submit() fills its fields through SetText semantics actions before
 * clicking "Đăng nhập". The assertions read SessionManager flows, the process's request log and
 * Robolectric's ConnectivityManager shadow.
 */
package com.garnolia.fluentrevise

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.garnolia.fluentrevise.data.api.RetrofitClient
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/** Jobs 1-6 from MainActivity against the API stand-in (access tokens live 2 s). */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    /**
     * Passed to the process as --token-ttl. The refresh tests sleep 2,200 ms of real time to get
     * past it.
     */
    @get:Rule
    val standIn = StandIn(tokenTtl = 2.0)

    @get:Rule
    val ui = Ui()

    private val session get() = app.sessionManager

    private fun openLogin() {
        launchMain()
        ui.click("Bắt đầu ngay")
        ui.waitFor("Mật khẩu")
    }

    /**
     * Finds the editable node whose texts contain the label, then sets its text.
     */
    private fun input(label: String, text: String) = ui.act(SemanticsActions.SetText) { label in ui.texts(it) }(AnnotatedString(text))

    private fun submit(email: String, password: String) {
        // An empty argument leaves that field blank, so the app's own check must refuse it.
        if (email.isNotEmpty()) input("Email", email)
        if (password.isNotEmpty()) input("Mật khẩu", password)
        ui.click("Đăng nhập")
    }

    @Test
    fun emailLoginStoresSessionAndOpensHome() {
        openLogin()
        submit("lan@example.com", "hoc-tu-vung")
        ui.waitFor("Vocabularies")
        runBlocking {
            assertTrue(session.isLoggedIn.first())
            assertEquals("Lan Nguyen", session.userData.first()?.username)
        }
    }

    @Test
    fun emptyFieldIsNotSentAndRefusedLoginShowsServerMessage() {
        openLogin()
        submit("lan@example.com", "")
        ui.waitFor("Vui lòng nhập email và mật khẩu")
        // The refusal happens in the app: no login request reaches the process.
        assertFalse(standIn.log.contains("POST /login"))

        // The email typed before is still in its field.
        input("Mật khẩu", "wrong")
        ui.click("Đăng nhập")
        ui.waitFor("Email hoặc mật khẩu không đúng")
        // A refused login stores no access token.
        runBlocking { assertNull(session.accessToken.first()) }
    }

    @Test
    fun googleLoginStoresGoogleIdAndLoadsHomeWithIt() {
        // Robolectric declares the framework's credential service with nothing behind it; without
        // it, as on a device without Google's service, androidx.credentials finds the stand-in.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        openLogin()
        ui.click("Đăng nhập bằng Google")
        ui.waitFor("Everyday English")
        runBlocking {
            // The id is the subject of the ID token returned by GoogleSignInStandIn, and the home
            // screen loads with it.
            assertEquals("google-1001", session.googleId.first())
            assertEquals("Google Learner", session.userData.first()?.username)
        }
    }

    @Test
    fun expiredTokenIsRefreshed() {
        signIn()
        val expired = runBlocking { session.accessToken.first() }
        Thread.sleep(2200)
        // Calls the API directly with the expired token. The test expects the call to succeed and
        // the stored access token to have been replaced, which shows a refresh happened.
        val profile = runBlocking { RetrofitClient.instance.getProfile() }
        assertEquals("Lan Nguyen", profile.body()?.user?.username)
        assertNotEquals(expired, runBlocking { session.accessToken.first() })
    }

    @Test
    fun refusedRefreshLogsOut() {
        signIn()
        // A refresh token the process does not know, so the next refresh is refused.
        runBlocking { session.updateRefreshToken("unknown") }
        launchMain()
        ui.waitFor("Vocabularies")
        Thread.sleep(2200)
        // With the access token expired, Sync needs a refresh; its refusal must end on the welcome
        // screen, logged out.
        ui.click("Sync")
        ui.waitFor("Bắt đầu ngay")
        runBlocking { assertFalse(session.isLoggedIn.first()) }
    }

    @Test
    fun offlineShowsNoInternetUntilBackOnline() {
        signIn()
        launchMain()
        ui.waitFor("Vocabularies")
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetwork!!
        // Calls every network callback the app registered, as if the network were lost and then
        // came back.
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        ui.waitFor("Không có kết nối mạng")
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        ui.waitFor("Vocabularies")
    }
}
