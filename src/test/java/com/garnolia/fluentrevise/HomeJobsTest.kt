/*
 * Drives the logged-in home screen of MainActivity against the Python API process run by the
 * StandIn rule, covering paging, sync, stored selection, logout, the filter dialog and the Start
 * button with its checks. Most tests restart that process with JSON built by data(), sign in
 * through the API with openHome, then act through the Ui rule. Results are read from the request
 * log, SessionManager flows, and Robolectric shadows of toasts, activities and started or stopped
 * services. The default time zone and VocabularyOverlayService.isRunning are process-wide, so
 * reset() puts both back after every test.
 */
package com.garnolia.fluentrevise

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garnolia.fluentrevise.data.model.LearningSettings
import com.garnolia.fluentrevise.service.VocabularyOverlayService
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.util.TimeZone
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** Jobs 7-13: the home screen from MainActivity, logged in, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    /**
     * Before each test this starts the API process with stubs/api_data.json. A later
     * standIn.start(...) stops it and starts it again on new data, which also begins a fresh
     * request log.
     */
    @get:Rule
    val standIn = StandIn()

    /**
     * Records each Compose root view as it is created, so that nodes(), click() and waitFor() can
     * search every window the app opens.
     */
    @get:Rule
    val ui = Ui()

    private val session get() = app.sessionManager
    private val services get() = shadowOf(app)
    /**
     * Each read loads the log file again, so a contains() check sees every request served so far.
     */
    private val log get() = standIn.log

    @After
    fun reset() {
        // Passing null returns to the JVM's own default zone, which the usage-limit test replaces.
        TimeZone.setDefault(null)
        // isRunning is reached through the class rather than an instance, so a true value set by
        // one test would otherwise carry into the next.
        VocabularyOverlayService.isRunning.value = false
    }

    /** The stand-in's users with the given sets (title to word count), all Lan's and public. */
    private fun data(vararg sets: Pair<String, Int>): String {
        // Keeps the users of the default data and replaces only vocabularySets. For example,
        // data("A" to 2) gives set s0 with words s0-1 and s0-2, whose terms are "term 1" and "term
        // 2". data("Empty" to 0) gives one set with an empty word list.
        val data = JsonParser.parseString(File("stubs/api_data.json").readText()).asJsonObject
        data.add("vocabularySets", Gson().toJsonTree(sets.mapIndexed { i, (title, words) ->
            mapOf("_id" to "s$i", "title" to title, "userId" to "u-lan", "isPublic" to true,
                "words" to (1..words).map { mapOf("_id" to "s$i-$it", "term" to "term $it", "definition" to "nghĩa $it") })
        }))
        return data.toString()
    }

    /**
     * Signs in before launching, so MainActivity opens on the home screen. The scenario is
     * returned so that tests can close it or reach the activity.
     */
    private fun openHome(email: String = "lan@example.com", password: String = "hoc-tu-vung") = signIn(email, password).let {
        launchMain().also { ui.waitFor("Vocabularies") }
    }

    private fun select(title: String) {
        ui.click(title)
        // Waits until the screen shows the selection, so the next step works on the updated state.
        ui.waitFor("(1 selected)")
    }

    /**
     * Toasts arrive asynchronously, so this waits for the latest one to match.
     */
    private fun toast(text: String) = ui.waitUntil { ShadowToast.getTextOfLatestToast() == text }

    private fun usage() = runBlocking { session.getDailyUsageCount() }

    @Test
    fun listLoadsPagesOf24AsItIsScrolledNearItsEndUpToTotalCount() {
        // Gives titles Set 01 to Set 30, with word counts cycling 1 to 5 (it % 5 + 1). Set 01
        // therefore shows "1 thuật ngữ".
        standIn.start(data(*Array(30) { "Set %02d".format(it + 1) to it % 5 + 1 }))
        openHome()
        ui.waitFor("Set 01")
        assertTrue(ui.has("1 thuật ngữ") && ui.has("Lan Nguyen"))
        // With 30 sets and a limit of 24, there are two pages: 24 sets and then 6.
        assertTrue(log.contains("page=1&limit=24"))
        assertFalse(log.contains("page=2"))
        scrollToEnd()
        ui.waitFor("Set 25")
        assertTrue(log.contains("page=2&limit=24"))
        scrollToEnd()
        ui.waitFor("Set 30")
        // Gives the list time to ask for more. Page 2 has already brought the total to 30, so no
        // page 3 may be requested.
        ui.settle()
        assertFalse(log.contains("page=3"))
    }

    @Test
    fun syncDuringANextPageLoadDropsThatPageAndPagingGoesOnFromPage2() {
        standIn.start(data(*Array(30) { "Set %02d".format(it + 1) to 1 }))
        openHome()
        ui.waitFor("Set 01")
        // Sends SIGSTOP to the process, so the page-2 request that the next scroll triggers stays
        // queued on port 8765.
        standIn.hold(true)
        // waiting reads /proc/net/tcp, so this loop ends once the held request sits in the port's
        // queue.
        thread(isDaemon = true) {
            while (!standIn.waiting) Thread.sleep(20)
            // Page 2 is in flight: the app is held here until its answer is back, so Sync comes first.
            Handler(Looper.getMainLooper()).post {
                standIn.hold(false)
                // The page-2 line is written once the resumed process has served that request.
                while (!log.contains("page=2&limit=24")) Thread.sleep(20)
                Thread.sleep(300)
                ui.click("Sync")
            }
        }
        // This first scroll sends the page-2 request that stays held.
        scrollToEnd()
        // After Sync, scrolling up and back to the end makes the list ask for its next page again.
        // Set 25 is then expected, and Set 30 after one more scroll.
        scrollBy(-2000f)
        scrollToEnd()
        ui.waitFor("Set 25")
        scrollToEnd()
        ui.waitFor("Set 30")
    }

    /**
     * The distance is far beyond the list's height, so the list goes as far as it can.
     */
    private fun scrollToEnd() = scrollBy(100000f)

    private fun scrollBy(pixels: Float) {
        // Takes the first node that is both vertically scrollable and scrollable by action, which
        // is expected to be the list of sets.
        val list = ui.nodes().first { it.config.contains(SemanticsProperties.VerticalScrollAxisRange) && it.config.contains(SemanticsActions.ScrollBy) }
        // Calls the semantics action directly with x = 0; a negative value scrolls up.
        list.config[SemanticsActions.ScrollBy].action!!(0f, pixels)
        ui.settle()
    }

    @Test
    fun failedFirstLoadOffersRetryAndEmptyListShowsEmptyState() {
        // Signs in while the default process runs, so tokens are stored. Then the process stops,
        // so the home screen's first load fails.
        signIn()
        standIn.stop()
        launchMain()
        ui.waitFor("Dữ liệu gặp sự cố")
        // data() with no pairs leaves the set list empty. The test signs in again against the
        // restarted process before pressing Retry.
        standIn.start(data())
        signIn()
        ui.click("Thử lại")
        ui.waitFor("Bạn chưa có bộ từ vựng nào")
    }

    @Test
    fun syncReloadsFirstPageAndProfile() {
        openHome()
        // Waits until both the profile request and the first page have loaded, so each is counted
        // once before Sync.
        ui.waitUntil { log.contains("GET /me") && ui.has("Everyday English") }
        ui.click("Sync")
        // Sync must send a second GET /me and a second page-1 request.
        ui.waitUntil { Regex("GET /me").findAll(log).count() == 2 && Regex("page=1&").findAll(log).count() == 2 }
        runBlocking { assertEquals("Lan Nguyen", session.userData.first()?.username) }
    }

    @Test
    fun selectionIsStoredAndSurvivesRestart() {
        // Opens home only to sign in, then closes it, so that the next launch starts fresh.
        openHome().close()
        launchMain()
        select("Everyday English")
        // The stored id is the set's _id from the default data, not its title.
        runBlocking { assertEquals(setOf("set-everyday"), session.selectedVocabularyIds.first()) }
        launchMain()
        ui.waitFor("(1 selected)")
    }

    @Test
    fun logoutClearsSessionAndStopsRunningService() {
        // The service is created and started before login, so logout has a running service to
        // stop.
        val service = Robolectric.buildService(VocabularyOverlayService::class.java).create().startCommand(0, 1)
        openHome()
        ui.click("Profile")
        ui.click("Đăng xuất")
        ui.waitFor("Bắt đầu ngay")
        runBlocking { assertFalse(session.isLoggedIn.first()) }
        ui.waitUntil { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()
    }

    @Test
    fun filterDialogShowsStoredSettingsDismissKeepsThemConfirmSavesAndRestartsService() {
        // Stores 5 layers with every other field at its default, so the dialog must open showing
        // 5.
        runBlocking { session.saveLearningSettings(LearningSettings(deepMemoryLayers = 5)) }
        openHome()
        // switch(i) clicks the i-th Switch node in tree order.
        val switch = { i: Int -> ui.nodes().filter { it.config.getOrNull(SemanticsProperties.Role) == Role.Switch }[i].config[SemanticsActions.OnClick].action!!() }
        ui.click("Filter")
        ui.waitFor("Số lớp ghi nhớ")
        assertTrue(ui.has("5"))
        switch(1)
        // Cancel must leave the stored settings exactly as they were before switch 1 was flipped.
        ui.click("Hủy")
        ui.waitUntil { !ui.has("Số lớp ghi nhớ") }
        runBlocking { assertEquals(LearningSettings(deepMemoryLayers = 5), session.learningSettings.first()) }

        // With the service marked running, saving settings is expected to restart it (see the two
        // asserts at the end).
        VocabularyOverlayService.isRunning.value = true
        ui.click("Filter")
        ui.waitFor("Số lớp ghi nhớ")
        (0..3).forEach { switch(it) }
        // Raises the layers from 5 to 6.
        ui.click("+")
        ui.click("🇺🇸 Tiếng Anh")
        ui.click("🇯🇵 Tiếng Nhật")
        ui.click("Lưu")
        // Waits for the save, since it is stored asynchronously.
        ui.waitUntil { runBlocking { session.learningSettings.first().deepMemoryLayers == 6 } }
        assertEquals(LearningSettings(false, true, true, true, 6, "🇯🇵 Tiếng Nhật"), runBlocking { session.learningSettings.first() })
        // A stopped service followed by a started service is how the restart shows up in the
        // shadow.
        assertEquals(VocabularyOverlayService::class.java.name, services.nextStoppedService.component?.className)
        assertEquals(VocabularyOverlayService::class.java.name, services.nextStartedService.component?.className)
    }

    @Test
    fun startAsksForSelectionThenOverlayPermissionWithoutCountingAUse() {
        // The overlay permission is not granted here, so the second Start asks for it.
        val scenario = openHome()
        ui.click("Bắt đầu")
        toast("Vui lòng chọn ít nhất 1 bộ từ vựng")
        select("Everyday English")
        ui.click("Bắt đầu")
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
            // The permission is granted before the result is delivered, so the app goes on to
            // start the service.
            ShadowSettings.setCanDrawOverlays(true)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        }
        ui.waitUntil { services.peekNextStartedService() != null }
        // The words of Everyday English are stored as the active list; there are 12 in the default
        // data.
        assertEquals(12, runBlocking { session.getActiveVocabularies().first() }.size)
        assertEquals(0, usage())
    }

    @Test
    fun startRunsServiceInForegroundAndStopButtonStopsIt() {
        // With the permission already granted, Start goes straight to the service.
        ShadowSettings.setCanDrawOverlays(true)
        openHome()
        select("Everyday English")
        ui.click("Bắt đầu")
        ui.waitUntil { services.peekNextStartedService() != null }
        // Builds the service from the very intent the app sent, then runs create and startCommand.
        val service = Robolectric.buildService(VocabularyOverlayService::class.java, services.nextStartedService).create().startCommand(0, 1)
        assertEquals("🧠 FluentRevise đang hoạt động", shadowOf(service.get()).lastForegroundNotification.extras.getString("android.title"))
        toast("Ứng dụng đang chạy ngầm")
        // Only a start that goes through counts a use.
        ui.waitUntil { usage() == 1 }
        ui.click("Dừng lại")
        assertEquals(VocabularyOverlayService::class.java.name, services.nextStoppedService.component?.className)
        service.destroy()
        ui.waitFor("Bắt đầu")
    }

    @Test
    fun usageLimitRefusesSixthFreeStartUntilNextDayAndNeverPremium() {
        ShadowSettings.setCanDrawOverlays(true)
        // In Etc/GMT+12 the offset is inverted, so this zone is UTC-12. The five uses below count
        // for that zone's day, which reaches the free limit of 5.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"))
        runBlocking { repeat(5) { session.incrementDailyUsage() } }
        openHome()
        select("Everyday English")
        ui.click("Bắt đầu")
        toast("Bạn đã hết lượt dùng miễn phí hôm nay (5 lần). Vui lòng nâng cấp Premium để không giới hạn!")
        assertNull(services.peekNextStartedService())

        // Etc/GMT-14 is UTC+14, 26 hours ahead of UTC-12, so the local date is always a later day.
        // The count starts over, and this start makes it 1.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"))
        ui.click("Bắt đầu")
        ui.waitUntil { services.nextStartedService != null }
        ui.waitUntil { usage() == 1 }

        // Four more uses bring the new day to 5, the free limit. The premium user's start must
        // still go through and leave the count at 5.
        runBlocking { repeat(4) { session.incrementDailyUsage() } }
        openHome("minh@example.com", "premium-pass")
        ui.click("Bắt đầu")
        ui.waitUntil { services.nextStartedService != null }
        assertEquals(5, usage())
    }

    @Test
    fun emptySetsAndFailedFetchGiveTheirToastsWithoutAUse() {
        ShadowSettings.setCanDrawOverlays(true)
        // A single set with zero words.
        standIn.start(data("Empty" to 0))
        openHome()
        select("Empty")
        ui.click("Bắt đầu")
        toast("Bộ từ vựng trống. Vui lòng chọn bộ khác!")
        // With the process stopped, fetching the selected set's words fails.
        standIn.stop()
        ui.click("Bắt đầu")
        toast("Lỗi kết nối. Không thể tải từ vựng!")
        assertNull(services.peekNextStartedService())
        assertEquals(0, usage())
        // Neither failure may leave active words stored.
        assertTrue(runBlocking { session.getActiveVocabularies().first() }.isEmpty())
    }
}
