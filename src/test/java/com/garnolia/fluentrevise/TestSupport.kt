package com.garnolia.fluentrevise

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garnolia.fluentrevise.data.api.RetrofitClient
import com.garnolia.fluentrevise.data.model.LoginRequest
import java.io.File
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

val app: FluentReviseApp get() = ApplicationProvider.getApplicationContext()

/** The API stand-in (stubs/api_server.py) on api_base_url's port, serving a copy of [data]. */
class StandIn(private val tokenTtl: Double = 3600.0, private val data: String = File("stubs/api_data.json").readText()) : ExternalResource() {
    private lateinit var process: Process

    public override fun before() {
        val file = File.createTempFile("api_data", ".json").apply { writeText(data); deleteOnExit() }
        process = ProcessBuilder("python3", "stubs/api_server.py", "--port", "8765", "--data", file.path, "--token-ttl", "$tokenTtl")
            .redirectErrorStream(true).redirectOutput(File("target/api-stand-in.log")).start()
        repeat(100) {
            try {
                Socket("127.0.0.1", 8765).close()
                return
            } catch (e: Exception) {
                Thread.sleep(50)
            }
        }
        error("API stand-in did not start")
    }

    public override fun after() {
        process.destroy()
        process.waitFor()
    }
}

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Signs in through the API the way LoginScreen stores it, for tests that start logged in. */
fun signIn(email: String = "lan@example.com", password: String = "hoc-tu-vung") = runBlocking {
    val body = RetrofitClient.instance.loginUser(LoginRequest(email, password)).body()!!
    app.sessionManager.saveAuthData(body.token!!, body.refreshToken!!, body.user)
}

fun launchMain(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)
