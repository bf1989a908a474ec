package com.garnolia.fluentrevise

import android.os.Looper
import android.view.Choreographer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garnolia.fluentrevise.data.api.RetrofitClient
import com.garnolia.fluentrevise.data.model.LoginRequest
import java.io.File
import java.net.Socket
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

val app: FluentReviseApp get() = ApplicationProvider.getApplicationContext()

/** The API stand-in (stubs/api_server.py) on api_base_url's port, serving a copy of [data]. */
class StandIn(private val tokenTtl: Double = 3600.0, private val data: String = File("stubs/api_data.json").readText()) : ExternalResource() {
    private var process: Process? = null
    private val logFile = File("target/api-stand-in.log")

    /** What the stand-in has printed since its last start, one line per request. */
    val log: String get() = logFile.readText()

    fun start(data: String = this.data) {
        stop()
        val file = File.createTempFile("api_data", ".json").apply { writeText(data); deleteOnExit() }
        // Port 8765 must match api_base_url. Redirecting to the file truncates it, so the log only
        // covers this start.
        process = ProcessBuilder("python3", "stubs/api_server.py", "--port", "8765", "--data", file.path, "--token-ttl", "$tokenTtl")
            .redirectErrorStream(true).redirectOutput(logFile).start()
        // Up to 100 tries, 50 ms apart, about 5 s in all, for the port to accept a connection.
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

    /** Pauses (or resumes) the stand-in, so that requests sent meanwhile wait for their answers. */
    fun hold(held: Boolean) {
        // SIGSTOP and SIGCONT through kill, which needs a Unix host.
        ProcessBuilder("kill", if (held) "-STOP" else "-CONT", "${process!!.pid()}").start().waitFor()
    }

    /** Whether a connection waits for the held stand-in to take it (its port's queue, 8765 = 223D). */
    val waiting: Boolean
        get() = File("/proc/net/tcp").readLines().drop(1).map { it.trim().split(Regex("\\s+")) }
            .any { it[1] == "0100007F:223D" && it[3] == "0A" && it[4].substringAfter(':').toInt(16) > 0 }

    fun stop() {
        // Waits for the process to exit, so port 8765 is free for the next start.
        process?.run { destroy(); waitFor() }
        process = null
    }

    override fun before() = start()

    override fun after() = stop()
}


/** Signs in through the API the way LoginScreen stores it, for tests that start logged in. */
fun signIn(email: String = "lan@example.com", password: String = "hoc-tu-vung") = runBlocking {
    val body = RetrofitClient.instance.loginUser(LoginRequest(email, password)).body()!!
    app.sessionManager.saveAuthData(body.token!!, body.refreshToken!!, body.user)
}

fun launchMain(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/**
 * Drives the app's Compose windows (activity, dialogs, popups, overlays) on the main looper, the
 * way the app runs them, reading their merged semantics. Like Compose's own test rule, it cancels
 * endless frame loops (a popup polling its position) so that the looper can go idle.
 */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
class Ui : ExternalResource() {
    private val roots = mutableListOf<ViewRootForTest>()
    private val noInfiniteAnimations = object : InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = throw CancellationException()
    }

    public override fun before() {
        // Records every Compose root, including dialogs, popups and service overlays.
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // Compose's main-thread dispatcher lives as long as the process, but Robolectric clears the
        // main looper between tests, dropping the dispatch and frame that it may still wait for.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(main, false)
        }
        // The choreographer keeps its own flag for a frame that the cleared looper will never run.
        Choreographer::class.java.getDeclaredField("mFrameScheduled").apply { isAccessible = true }.setBoolean(main.choreographer, false)
        // An empty dispatch schedules the dispatcher afresh on the current looper.
        main.dispatch(EmptyCoroutineContext, Runnable {})
        WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(noInfiniteAnimations) }
    }

    public override fun after() {
        settle()
        ViewRootForTest.onViewCreatedCallback = null
        // Puts back the default recomposer factory for anything run after this test.
        WindowRecomposerPolicy.setFactory(WindowRecomposerFactory.LifecycleAware)
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    // Roots of closed windows stay in the list, so detached ones are skipped.
    fun nodes(): List<SemanticsNode> =
        roots.filter { it.view.isAttachedToWindow }.flatMap { all(it.semanticsOwner.rootSemanticsNode) }

    fun texts(node: SemanticsNode): List<String> = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    // Matches substrings of text, editable text and content descriptions: has("5") is true for any
    // text containing 5.
    fun has(text: String) = nodes().any { node -> texts(node).any { text in it } }

    /** One step of the app's time; Compose's snapshot notifier also runs on that cleared looper. */
    private fun step(millis: Long = 50) {
        // Pushes pending state changes, since their notifier would otherwise wait on the looper.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
        // Real time for the network and background threads, which the looper's clock does not
        // move.
        Thread.sleep(5)
    }

    /** Lets the app run for a while (10 steps of [millis] on its clock) with nothing to wait for. */
    fun settle(millis: Long = 50) = repeat(10) { step(millis) }

    fun waitUntil(seconds: Long = 10, millis: Long = 50, condition: () -> Boolean) {
        // The timeout is wall-clock time, not app time.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen shows ${nodes().flatMap { texts(it) }}" }
            step(millis)
        }
    }

    fun waitFor(text: String) = waitUntil { has(text) }

    fun click(text: String) {
        act(SemanticsActions.OnClick) { text in texts(it) }()
    }

    // Waits for the node and returns its action for the caller to call.
    fun <T : Function<Boolean>> act(action: SemanticsPropertyKey<AccessibilityAction<T>>, match: (SemanticsNode) -> Boolean): T {
        waitUntil { nodes().any { it.config.contains(action) && match(it) } }
        return nodes().first { it.config.contains(action) && match(it) }.config[action].action!!
    }
}
