/*
 * Runs VocabularyOverlayService under Robolectric and drives its Compose popup through the Ui
 * rule. start() saves tokens, settings and words into SessionManager, creates the service, and
 * waits until its first quiz is scheduled. After that, pass() moves the main looper's clock
 * forward. nextPopupIn() checks the popup's timing to the second: nothing shows at seconds − 1,
 * and the popup is up at seconds. The words map lets answer() find the expected reply for
 * whichever term is shown. Every service controller is kept and destroyed after each test.
 */
package com.garnolia.fluentrevise

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.garnolia.fluentrevise.data.model.LearningSettings
import com.garnolia.fluentrevise.data.model.VocabularyItem
import com.garnolia.fluentrevise.service.VocabularyOverlayService
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Jobs 14-17: VocabularyOverlayService on active words stored through SessionManager. */
@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {
    @get:Rule
    val ui = Ui()

    /**
     * Term to definition, filled by start() and read by answer().
     */
    private val words = mutableMapOf<String, String>()
    private val services = mutableListOf<ServiceController<VocabularyOverlayService>>()

    @After
    fun destroyServices() = services.forEach { it.destroy() }

    /** Starts the service as the home screen does, logged in, on these words (term to definition). */
    private fun start(vararg pairs: Pair<String, String>, settings: LearningSettings = LearningSettings()) = runBlocking {
        // Tokens, settings and words are all saved before the service is created, since the
        // service reads them when its session starts.
        words.putAll(pairs)
        app.sessionManager.saveAuthData("token", "refresh", null)
        app.sessionManager.saveLearningSettings(settings)
        // Ids run w0, w1 and so on in argument order.
        app.sessionManager.saveActiveVocabularies(pairs.mapIndexed { i, (term, definition) -> VocabularyItem("w$i", term, definition) })
        Robolectric.buildService(VocabularyOverlayService::class.java).create().startCommand(0, 1).also { services += it; awaitSession(it.get()) }
    }

    /** A session reads its words off the main thread; the clock stands still until it has. */
    private fun awaitSession(service: VocabularyOverlayService) {
        // Reads the service's private handler and quizRunnable by reflection.
        fun field(name: String) = VocabularyOverlayService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(service)
        // With millis = 0 the looper runs without its clock moving, so none of the first popup's
        // delay passes during the wait. The wait also ends if the service stopped itself, for
        // example when it has no words.
        ui.waitUntil(millis = 0) {
            (field("handler") as Handler).hasCallbacks(field("quizRunnable") as Runnable) || shadowOf(service).isStoppedBySelf
        }
    }

    /** Lets [seconds] pass on the app's clock. */
    private fun pass(seconds: Long) {
        // Stops 100 ms short because settle(10) adds 10 steps of 10 ms. So pass(10) idles 9,900
        // ms, then 100 ms more, making exactly 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000 - 100))
        ui.settle(10)
    }

    /**
     * A popup counts as shown when a text field is on screen or the end view is.
     */
    private val popupShown get() = ui.nodes().any { it.config.contains(SemanticsActions.SetText) } || ui.has("Bạn đã học hết")

    /** Asserts that the next popup comes exactly [seconds] from now. */
    private fun nextPopupIn(seconds: Long) {
        // For nextPopupIn(10): after 9 s nothing is shown, and after the 10th second the popup
        // must be up.
        pass(seconds - 1)
        assertFalse(popupShown)
        pass(1)
        ui.waitUntil(millis = 0) { popupShown }
    }

    /**
     * The current value of the first progress bar found.
     */
    private fun progress() = ui.nodes().firstNotNullOf { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) }.current

    private fun type(answer: String) {
        // Sets the text of the first editable node, then fires its IME action, as the keyboard's
        // done key would.
        ui.act(SemanticsActions.SetText) { true }(AnnotatedString(answer))
        ui.act(SemanticsActions.OnImeAction) { true }()
        ui.settle(10)
    }

    /** The term on the open popup, and so its definition, the expected answer. */
    private fun answer() = words.getValue(words.keys.first { term -> ui.nodes().any { term in ui.texts(it) } })

    @Test
    fun sessionStartsTenSecondsInInTheForegroundAndCountsProgress() {
        val service = start(*Array(12) { "term$it" to "meaning$it" })
        assertEquals("🧠 FluentRevise đang hoạt động", shadowOf(service.get()).lastForegroundNotification.extras.getString("android.title"))
        nextPopupIn(10)
        // No word counts as learned before the first answer.
        assertEquals(0f, progress())
        type(answer())
        assertFalse(popupShown)
        nextPopupIn(120)
        // One correct answer out of 12 words.
        assertEquals(1f / 12, progress())
    }

    @Test
    fun noActiveWordsStopTheService() {
        val service = start()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun typedAnswerIgnoresCaseTonesPunctuationAndHtmlWhileBlankIsAnError() {
        start("Hello, World" to "<b>Xin chào</b> thế giới")
        nextPopupIn(10)
        // A blank answer must mark the field with an error and keep the popup open.
        type(" ")
        assertNotNull(ui.nodes().firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.Error) })
        assertTrue(popupShown)
        // Upper case, no tones and a trailing "!" still match "<b>Xin chào</b> thế giới".
        type("XIN CHAO the gioi!")
        assertFalse(popupShown)
        nextPopupIn(120)
        assertTrue(ui.has("Bạn đã học hết tất cả từ vựng"))
    }

    @Test
    fun missedWordShowsItsAnswerAndTheNextComesInAMinuteThenTwoThenThree() {
        start("one" to "một", "two" to "hai", "three" to "ba")
        nextPopupIn(10)
        val missed = answer()
        // "Không biết" shows the answer view with the missed definition.
        ui.click("Không biết")
        ui.waitFor("Đáp án đúng")
        assertTrue(ui.has(missed))
        ui.click("Tôi đã trả lời đúng")
        // After the miss, the next popup comes in 60 s, and that word already counts: 1 of 3.
        nextPopupIn(60)
        assertEquals(1f / 3, progress())
        type(answer())
        nextPopupIn(120)
        type(answer())
        nextPopupIn(180)
        assertTrue(ui.has("Bạn đã học hết tất cả từ vựng"))
    }

    @Test
    fun settingsPickTheAskedSideHideTheWordAndSpeakTheTermInTheChosenLanguage() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Records the shadow of every MediaPlayer the app creates.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val url = "https://speech.example/api/v1/tts?q=run&tl=ja"
        // Registers the expected URL with a 500 ms length and no preparation delay, so the shadow
        // player can prepare it. The URL carries "run" without "(v.)" and tl=ja for Japanese.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(500, 0))
        start("run (v.)" to "chạy", settings = LearningSettings(displayFirstEnglish = false, hideWord = true, readContent = true, ttsLanguage = "🇯🇵 Tiếng Nhật"))
        nextPopupIn(10)
        // The shown word is replaced by "..." and the definition is not displayed.
        assertTrue(ui.has("...") && !ui.has("chạy"))
        ui.click("Đọc")
        // single() also requires that exactly one player was created.
        assertEquals(DataSource.toDataSource(url), players.single().dataSource)
        // Typing the definition leads to the answer view, which shows the term.
        type("chạy")
        ui.waitFor("Đáp án đúng")
        assertTrue(ui.has("run (v.)"))
    }

    @Test
    fun deepMemoryBringsAMissedWordBackUntilItsLayersArePeeled() {
        // Two layers for the one word.
        start("tree" to "cây", settings = LearningSettings(deepMemoryEnabled = true, deepMemoryLayers = 2))
        nextPopupIn(10)
        ui.click("Không biết")
        type("cây")
        nextPopupIn(60)
        type("cây")
        nextPopupIn(120)
        // After the miss and two correct answers, the word still does not count as learned; only
        // the third answer ends the session.
        assertEquals(0f, progress())
        type("cây")
        nextPopupIn(180)
        assertTrue(ui.has("Bạn đã học hết tất cả từ vựng"))
    }

    @Test
    fun endViewStartsANewSessionOrGivesUpAndStopsTheService() {
        val service = start("sun" to "mặt trời")
        nextPopupIn(10)
        // The answer without tones is accepted.
        type("mat troi")
        nextPopupIn(120)
        ui.click("Bắt đầu lại")
        // A new session reads its words off the main thread again, so the clock waits once more.
        awaitSession(service.get())
        assertFalse(popupShown)
        nextPopupIn(10)
        assertTrue(ui.has("sun"))
        assertEquals(0f, progress())
        type("mat troi")
        // Passes the end view's 120 s and more, then "Từ bỏ" must stop the service.
        pass(180)
        ui.click("Từ bỏ")
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}
