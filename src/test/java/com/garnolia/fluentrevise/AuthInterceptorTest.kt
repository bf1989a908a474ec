/*
 * Robolectric tests that call RetrofitClient.instance.getProfile against a local MockWebServer,
 * then check what the server received and what the session holds afterwards. Queued answers are
 * served in order, one per request, so each test's enqueue sequence scripts the whole exchange.
 */
package com.garnolia.fluentrevise

import com.garnolia.fluentrevise.data.api.RetrofitClient
import java.net.InetAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AuthInterceptor's header and refresh rules, against a MockWebServer on api_base_url's port. */
@RunWith(RobolectricTestRunner::class)
class AuthInterceptorTest {
    private val server = MockWebServer()
    private val session get() = app.sessionManager
    /**
     * Expiry is signalled in the body of a 200 answer, not by the status code.
     */
    private val expired = """{"success":false,"message":"Token Expired"}"""

    @Before
    fun start() {
        // Fixed loopback address and port; the base URL resource must point here.
        server.start(InetAddress.getByName("127.0.0.1"), 8765)
        // Every test starts from a password login holding these two tokens.
        runBlocking { session.saveAuthData("old-token", "refresh-1", null) }
    }

    @After
    fun stop() = server.shutdown()

    private fun answer(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun googleIdIsSentInsteadOfBearerToken() {
        // Added on top of the saved tokens, so this checks that a Google id is sent instead of the
        // bearer token.
        runBlocking { session.saveGoogleLogin("google-7", null) }
        answer(200, """{"success":true}""")
        runBlocking { RetrofitClient.instance.getProfile() }
        val request = server.takeRequest()
        assertEquals("google-7", request.getHeader("x-google-id"))
        assertNull(request.getHeader("Authorization"))
    }

    @Test
    fun expiredTokenIsRefreshedStoredAndRetriedOnce() {
        answer(200, expired)
        answer(200, """{"success":true,"token":"new-token","refreshToken":"refresh-2"}""")
        // The retry also gets an expired answer; no second refresh follows, so the caller receives
        // that answer.
        answer(200, expired)
        val response = runBlocking { RetrofitClient.instance.getProfile() }
        assertEquals("Token Expired", response.body()?.message)
        assertEquals("Bearer old-token", server.takeRequest().getHeader("Authorization"))
        val refresh = server.takeRequest()
        assertEquals("/refresh-token", refresh.path)
        assertEquals("Bearer refresh-1", refresh.getHeader("Authorization"))
        assertEquals("Bearer new-token", server.takeRequest().getHeader("Authorization"))
        assertEquals(3, server.requestCount)
        runBlocking {
            assertEquals("new-token", session.accessToken.first())
            assertEquals("refresh-2", session.refreshToken.first())
        }
    }

    @Test
    fun refusedRefreshClearsSession() {
        answer(200, expired)
        // A 401 refusal of the refresh; the first call is not retried, which is why only two
        // requests reach the server.
        answer(401, """{"success":false,"message":"Invalid refresh token"}""")
        runBlocking { RetrofitClient.instance.getProfile() }
        assertEquals(2, server.requestCount)
        runBlocking { assertFalse(session.isLoggedIn.first()) }
    }
}
