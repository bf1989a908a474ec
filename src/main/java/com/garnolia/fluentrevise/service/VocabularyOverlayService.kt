/*
 * Runs a foreground service that pops up a full-screen vocabulary quiz over other apps at
 * intervals, drawn with Compose inside a window added through WindowManager. onStartCommand loads
 * the active words into a queue of at most ten (wordToShow) and holds the rest in remainWord. A
 * main-thread Handler then fires quizRunnable, which builds the overlay. The answer handlers
 * update the Compose state lists and counters, close the window and arm the next popup. When deep
 * memory is on, a missed word gets an entry in incorrectWords whose layer count later correct
 * answers must work down before the word counts as learned. Settings and login state are collected
 * from SessionManager for the life of the service, and a logout stops it.
 */
package com.garnolia.fluentrevise.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.view.Gravity
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.garnolia.fluentrevise.R
import com.garnolia.fluentrevise.data.local.SessionManager
import com.garnolia.fluentrevise.data.model.LearningSettings
import com.garnolia.fluentrevise.data.model.VocabularyItem
import com.garnolia.fluentrevise.ui.theme.FluentReviseTheme
import com.garnolia.fluentrevise.utils.VocabularyHelper
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Session state is held in Compose snapshot state, so the overlay recomposes on every change. The
 * shown mutations all run on the main thread: through the Handler, the Main-dispatched
 * serviceScope or Compose click callbacks.
 */
class VocabularyOverlayService : Service() {

    /**
     * A word missed while deep memory is on, with the number of correct answers it still needs. A
     * value of 0 or below makes handleCorrectAnswer complete the word.
     */
    data class IncorrectWord(val vocab: VocabularyItem, val deepLayerCount: Float)

    private lateinit var windowManager: WindowManager
    /**
     * Non-null exactly while an overlay window is attached. showQuizOverlay returns early while it
     * is set, so at most one popup exists at a time.
     */
    private var composeView: ComposeView? = null
    private lateinit var sessionManager: SessionManager

    // Coroutine scope for data collection
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val CHANNEL_ID = "FluentReviseVocabularyChannel"
    /**
     * Id for the foreground notification. Its channel is created in onCreate, which the platform
     * runs before onStartCommand.
     */
    private val NOTIFICATION_ID = 2002

    /**
     * Replaced whenever the settings flow emits. Because it is Compose state, a change to prompt
     * side, hidden word or deep memory shows in an open overlay.
     */
    internal var learningSettings by mutableStateOf(LearningSettings())

    /**
     * Delay after a popup in which the user missed: 60 * 1000 = 60000 ms.
     */
    private val QUIZ_INTERVAL_MS: Long = 60 * 1000L
    /**
     * Count of popups in a row closed without a miss. scheduleNextQuiz uses it to choose between
     * the two-minute and three-minute delays, and resets it to 0 after a miss.
     */
    private var consecutiveCorrectFirstTry = 0
    /**
     * Set by handleIncorrectAnswer and cleared by each showQuizOverlay, so it only describes the
     * popup currently open.
     */
    private var wasIncorrectInCurrentModal = false

    // ─── Session state ─────────────────────────────────────────────
    private val wordToShow = mutableStateListOf<VocabularyItem>()
    /**
     * Words not yet admitted to the queue. completeWord draws one at random to replace each
     * learned word, and showQuizOverlay moves them all in if the queue alone runs empty.
     */
    private val remainWord = mutableStateListOf<VocabularyItem>()
    /**
     * Holds at most one entry per vocab id, because handleIncorrectAnswer resets an existing entry
     * instead of adding a second one.
     */
    private val incorrectWords = mutableStateListOf<IncorrectWord>()

    /**
     * Size of the whole deck loaded by initializeVocabularyList. LearningView divides
     * correctWordsCount by it for the progress bar.
     */
    private var totalWordsCount by mutableIntStateOf(0)
    private var correctWordsCount by mutableIntStateOf(0)
    private var currentVocab by mutableStateOf<VocabularyItem?>(null)
    /**
     * True after a miss on the current word: the answer is revealed, and showQuizOverlay keeps
     * currentVocab instead of taking the head of the queue.
     */
    private var isWaiting by mutableStateOf(false)
    private var isSessionEnded by mutableStateOf(false)

    private var currentVocabIndex = 0

    // TTS MediaPlayer
    private var mediaPlayer: MediaPlayer? = null

    // Sound effects
    private var soundPool: SoundPool? = null
    /**
     * Id returned by SoundPool.load. It stays 0 when the raw resource is missing or loading
     * throws.
     */
    private var correctSoundId: Int = 0

    // WakeLock
    private var wakeLock: PowerManager.WakeLock? = null

    // Custom LifecycleOwner for ComposeView in Service
    private var lifecycleOwner: MyLifecycleOwner? = null

    // Handler for repeating quiz
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted only by initializeVocabularyList and scheduleNextQuiz. Each removes any pending copy
     * first, so at most one popup is queued.
     */
    private val quizRunnable = Runnable {
        showQuizOverlay()
    }

    /**
     * Sets up the notification channel, a CPU wake lock, the sound effect and two flow collectors
     * before any start command is handled.
     */
    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        sessionManager = SessionManager(applicationContext)

        createNotificationChannel()
        acquireWakeLock()

        // Track learning settings from SessionManager
        serviceScope.launch {
            // Keeps collecting until serviceScope is cancelled in onDestroy. The latest emission
            // always replaces learningSettings.
            sessionManager.learningSettings.collect { settings ->
                learningSettings = settings
            }
        }

        // Initialize SoundPool for correct answer audio feedback
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Two streams let a second correct sound overlap one that is still playing.
        soundPool = SoundPool.Builder()
            .setMaxStreams(2)
            .setAudioAttributes(audioAttributes)
            .build()

        try {
            // getIdentifier returns 0 when no raw resource has that name, so load is only called
            // for a real id.
            val resId = resources.getIdentifier("correct_sound", "raw", packageName)
            if (resId != 0) {
                correctSoundId = soundPool?.load(this, resId, 1) ?: 0
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Stop the service once the user is logged out
        serviceScope.launch {
            // Any false emission stops the service, including the first one; stopSelf then leads
            // to onDestroy.
            sessionManager.isLoggedIn.collect { loggedIn ->
                if (!loggedIn) {
                    stopSelf()
                }
            }
        }
    }

    /**
     * Every start command marks the service running and re-enters the foreground. It also reloads
     * the whole deck, so a repeated start resets progress in a running session.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        _isRunning.value = true
        startForeground(NOTIFICATION_ID, buildNotification())

        serviceScope.launch {
            initializeVocabularyList()
        }

        // START_STICKY asks the system to recreate the service after it is killed. The intent,
        // which may then be null, is not read here.
        return START_STICKY
    }

    /**
     * Takes one snapshot of the active vocabularies (first emission only) and shuffles it. It then
     * resets every session field and arms the first popup.
     */
    internal suspend fun initializeVocabularyList() {
        val vocabs = sessionManager.getActiveVocabularies().first().shuffled()
        // An empty deck stops the service before any state is touched, so no popup is armed.
        if (vocabs.isEmpty()) {
            stopSelf()
            return
        }

        wordToShow.clear()
        remainWord.clear()
        incorrectWords.clear()

        totalWordsCount = vocabs.size
        correctWordsCount = 0
        isWaiting = false
        currentVocab = null
        isSessionEnded = false

        // Example: with 25 words, wordToShow gets the first 10 of the shuffled list and remainWord
        // the other 15. With 6 words, all 6 go to wordToShow and remainWord stays empty.
        if (vocabs.size >= 10) {
            wordToShow.addAll(vocabs.take(10))
            remainWord.addAll(vocabs.drop(10))
        } else {
            wordToShow.addAll(vocabs)
        }

        // Schedule the first popup after 10 seconds
        handler.removeCallbacks(quizRunnable)
        // The first popup of a session comes 10 s after loading; later ones use the delays from
        // scheduleNextQuiz.
        handler.postDelayed(quizRunnable, 10000L)
    }

    /**
     * Mới đúng lần đầu → tự chiếu lại sau 2 phút; đúng lần hai trở lên → 3 phút. Còn sai → 1 phút.
     */
    private fun scheduleNextQuiz() {
        handler.removeCallbacks(quizRunnable)
        val delay = when {
            wasIncorrectInCurrentModal -> {
                consecutiveCorrectFirstTry = 0
                QUIZ_INTERVAL_MS // 1 phút khi sai
            }
            else -> {
                // The counter is raised before the comparison, so it equals 1 only on the first
                // clean popup after a miss or after the service is created. Example: miss, clean,
                // clean, clean gives delays of 60 s, 120 s, 180 s and 180 s.
                consecutiveCorrectFirstTry += 1
                if (consecutiveCorrectFirstTry == 1) 2 * 60 * 1000L else 3 * 60 * 1000L
            }
        }
        handler.postDelayed(quizRunnable, delay)
    }

    override fun onDestroy() {
        super.onDestroy()
        // _isRunning is shared through the companion, so observers see false once the service is
        // destroyed.
        _isRunning.value = false
        mediaPlayer?.release()
        soundPool?.release()
        soundPool = null
        // Cancelling the pending popup before dismissOverlay means no new window is queued once
        // this one is removed. Cancelling serviceScope ends both collectors and any deck load
        // still running.
        handler.removeCallbacks(quizRunnable)
        dismissOverlay()
        wakeLock?.let { if (it.isHeld) it.release() }
        serviceScope.cancel()
    }

    // ─── Quiz Overlay ──────────────────────────────────────────────

    private fun showQuizOverlay() {
        // Builds and attaches the popup. If one is already on screen, this call does nothing.
        if (composeView != null) return // Already showing

        wasIncorrectInCurrentModal = false

        // Both lists empty means every word was learned, so the card shows the end-of-session view
        // instead of a question.
        if (wordToShow.isEmpty() && remainWord.isEmpty()) {
            isSessionEnded = true
        } else {
            isSessionEnded = false
            // Moves every remaining word into the queue when the queue alone is empty.
            if (wordToShow.isEmpty()) {
                wordToShow.addAll(remainWord)
                remainWord.clear()
            }

            // A word missed in the last popup (isWaiting still true) is asked again; otherwise the
            // head of the queue is asked. randomizeExclusions moves a rescheduled word to the
            // tail, so with more than one word the head is a different word.
            if (!isWaiting || currentVocab == null) {
                currentVocabIndex = 0
                currentVocab = wordToShow[0]
                isWaiting = false
            }
        }

        // Wake the screen so the overlay popup is immediately visible
        wakeScreen()

        // Each popup gets a new lifecycle owner. It is restored with no saved state and created
        // before the view is attached, then started and resumed after addView. This gives the
        // ComposeView in a service window the lifecycle, ViewModel store and saved-state owners it
        // looks up.
        lifecycleOwner = MyLifecycleOwner()
        lifecycleOwner?.performRestore(null)
        lifecycleOwner?.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)

        val composeView = ComposeView(this).apply {
            setViewTreeLifecycleOwner(lifecycleOwner)
            setViewTreeViewModelStoreOwner(lifecycleOwner)
            setViewTreeSavedStateRegistryOwner(lifecycleOwner)
            setContent {
                FluentReviseTheme {
                    OverlayContent()
                }
            }
        }
        this.composeView = composeView

        // A full-screen translucent window whose flags keep the screen on and let it show over the
        // lock screen. TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission, and
        // addView throws without it.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.CENTER
        }

        windowManager.addView(composeView, params)
        lifecycleOwner?.handleLifecycleEvent(Lifecycle.Event.ON_START)
        lifecycleOwner?.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    /**
     * Dims the whole screen and centres a white card capped at 85% of the height, with scrolling
     * content. The card switches views on isSessionEnded, so a change to that flag recomposes it.
     */
    @Composable
    internal fun OverlayContent() {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.85f)
                    .wrapContentHeight(),
                shape = RoundedCornerShape(15.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    if (isSessionEnded) {
                        EndSessionView()
                    } else {
                        LearningView()
                    }
                }
            }
        }
    }

    /**
     * Draws the current question from state held by this service, so changes to currentVocab,
     * isWaiting, the counters or settings recompose it.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    private fun LearningView() {
        // Progress Bar
        val progress = if (totalWordsCount > 0) {
            // Example: 3 of 12 words learned gives 0.25. The zero check covers the state before a
            // deck is loaded.
            correctWordsCount.toFloat() / totalWordsCount
        } else {
            0f
        }

        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp),
            color = Color(0xFF4CAF50),
            trackColor = Color(0xFFE0E0E0)
        )

        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // With no current word, nothing below the progress bar is drawn. completeWord clears
            // currentVocab just before closing the window.
            val vocab = currentVocab ?: return

            val showEnglishFirst = learningSettings.displayFirstEnglish
            // displayFirstEnglish chooses the prompt side. True asks the term and reveals the
            // definition; false does the reverse. A null side shows as empty text.
            val termText = if (showEnglishFirst) vocab.term ?: "" else vocab.definition ?: ""
            val definitionText = if (showEnglishFirst) vocab.definition ?: "" else vocab.term ?: ""

            // Word Header & Unknown button (FlowRow to wrap)
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    text = remember(termText, learningSettings.hideWord) {
                        // hideWord replaces the prompt with an ellipsis. remember is keyed on the
                        // text and the flag, so the HTML conversion only runs again when one of
                        // them changes.
                        if (learningSettings.hideWord) AnnotatedString("...")
                        else VocabularyHelper.htmlToAnnotatedString(termText)
                    },
                    fontSize = 22.sp,
                    color = Color.Black,
                    modifier = Modifier.padding(end = 16.dp)
                )

                // The speaker and don't-know controls appear only before the answer is revealed.
                if (!isWaiting) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (learningSettings.readContent) {
                            // The speaker always reads vocab.term, whichever side is the prompt.
                            Icon(
                                painter = painterResource(id = R.drawable.ic_volume),
                                contentDescription = "Đọc",
                                modifier = Modifier
                                    .size(24.dp)
                                    .clickable { playTTS(vocab.term ?: "") },
                                tint = Color.Gray
                            )
                            Spacer(modifier = Modifier.width(12.dp))
                        }
                        // This link counts as a miss: handleIncorrectAnswer sets isWaiting, which
                        // reveals the answer below.
                        Text(
                            text = "Không biết",
                            color = Color(0xFF2196F3),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier
                                .clickable { handleIncorrectAnswer() }
                                .padding(8.dp)
                        )
                    }
                }
            }

            // Definition display if waiting
            AnimatedVisibility(visible = isWaiting) {
                // definitionText is the side opposite the prompt, so this reveals the expected
                // answer.
                CorrectAnswerContent(definitionText)
            }

            // Input field for quiz field answers
            val selectedAnswer = remember { mutableStateOf("") }
            val focusRequester = remember { FocusRequester() }
            val keyboardController = LocalSoftwareKeyboardController.current

            // System IME: mở lại khi đổi trạng thái chờ và khi sang câu hỏi mới (kể cả lần đầu khởi tạo)
            LaunchedEffect(isWaiting, currentVocab) {
                showKeyboardAfterDelay(focusRequester, keyboardController)
            }

            // The answer text and error flag live as long as this composition. Every popup builds
            // a new ComposeView, so they start empty each time.
            val isError = remember { mutableStateOf(false) }

            OutlinedTextField(
                value = selectedAnswer.value,
                onValueChange = InputChangeHandler(selectedAnswer, isError),
                placeholder = { Text(text = "Nhập đáp án") },
                isError = isError.value,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = AnswerSubmitHandler(vocab, this@VocabularyOverlayService, selectedAnswer, isError)
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester)
                    .padding(bottom = 8.dp),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = Color(0xFF2196F3),
                    unfocusedBorderColor = Color(0xFFE0E0E0),
                    errorBorderColor = Color.Red
                )
            )

            // I answered correctly when unsure
            AnimatedVisibility(visible = isWaiting) {
                // Offered only after a miss. handleCorrectAnswer with skipWaiting = true completes
                // the word at once instead of rescheduling it. With deep memory on, it also drops
                // the word's entry from incorrectWords.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Tôi đã trả lời đúng",
                        color = Color(0xFF2196F3),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clickable { handleCorrectAnswer(skipWaiting = true) }
                            .padding(8.dp)
                    )
                }
            }

            // Deep memory layer journey progress bar
            if (learningSettings.deepMemoryEnabled) {
                // Drawn only for a word with an entry in incorrectWords. The bar has one equal
                // segment per remaining layer, so 3 layers left draws 3 segments, and each clean
                // answer removes one.
                val incorrectEntry = incorrectWords.find { it.vocab.id == vocab.id }
                if (incorrectEntry != null) {
                    val totalLayers = incorrectEntry.deepLayerCount.toInt()
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp)
                            .height(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        for (step in 0 until totalLayers) {
                            // The colour comes from the segment's position among the remaining
                            // layers.
                            val stepColor = gradientStepColor(step, totalLayers)

                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .background(stepColor, RoundedCornerShape(4.dp))
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Shown when the deck is used up. One button stops the service; the other reloads and
     * reshuffles the deck and arms the first popup in 10 s.
     */
    @Composable
    private fun EndSessionView() {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Bạn đã học hết tất cả từ vựng.\nCó muốn bắt đầu lại không?",
                fontSize = 18.sp,
                color = Color.Black,
                textAlign = TextAlign.Center,
                lineHeight = 24.sp,
                modifier = Modifier.padding(bottom = 24.dp)
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Removes the window at once. stopSelf then leads to onDestroy, where
                // dismissOverlay finds nothing left to remove.
                OutlinedButton(
                    onClick = {
                        dismissOverlay() // Dismiss the popup window immediately
                        stopSelf()
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = Color(0xFF757575)
                    )
                ) {
                    Text(text = "Từ bỏ")
                }

                // The window must go before initializeVocabularyList arms the next popup, because
                // showQuizOverlay returns early while composeView is set.
                Button(
                    onClick = {
                        dismissOverlay() // Dismiss the popup window immediately
                        serviceScope.launch {
                            initializeVocabularyList()
                        }
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF2196F3)
                    )
                ) {
                    Text(text = "Bắt đầu lại")
                }
            }
        }
    }

    /**
     * Decides whether to complete the word or send it back for a later popup. With deep memory
     * off, a word answered before any miss, or confirmed with skipWaiting, is completed, and a
     * correct answer after a miss only reschedules it. With deep memory on, a clean answer on an
     * untracked word completes it, and a tracked word loses one layer per clean answer. Example
     * with 3 layers: a miss, then clean answers in three later popups, gives 2, 1, 0 and completes
     * on the third.
     */
    internal fun handleCorrectAnswer(skipWaiting: Boolean = false) {
        val vocab = currentVocab ?: return

        if (learningSettings.deepMemoryEnabled) {
            val isAlreadyInIncorrect = incorrectWords.any { it.vocab.id == vocab.id }
            if (!isWaiting && !isAlreadyInIncorrect) {
                completeWord(vocab)
            } else if (!isWaiting && isAlreadyInIncorrect) {
                val index = incorrectWords.indexOfFirst { it.vocab.id == vocab.id }
                if (index != -1) {
                    val current = incorrectWords[index]
                    // Layers are whole numbers stored as Float, so 1 - 1 = 0 meets the <= 0 test.
                    val nextLayer = current.deepLayerCount - 1f
                    incorrectWords[index] = current.copy(deepLayerCount = nextLayer)
                    if (nextLayer <= 0f) {
                        completeWord(vocab)
                    } else {
                        // Moves this word behind a reshuffled queue so the next popup asks another
                        // word, then closes the window and arms the next popup.
                        randomizeExclusions(vocab)
                        dismissOverlay()
                        isWaiting = false
                        scheduleNextQuiz()
                    }
                }
            } else if (skipWaiting) {
                // Confirming after a miss ends tracking for the word outright, however many layers
                // were left.
                incorrectWords.removeAll { it.vocab.id == vocab.id }
                completeWord(vocab)
            } else if (isWaiting) {
                randomizeExclusions(vocab)
                dismissOverlay()
                isWaiting = false
                scheduleNextQuiz()
            }
        } else {
            if (skipWaiting) {
                completeWord(vocab)
            } else if (!isWaiting) {
                completeWord(vocab)
            } else {
                randomizeExclusions(vocab)
                dismissOverlay()
                isWaiting = false
                scheduleNextQuiz()
            }
        }
    }

    /**
     * Reshuffles the queue and puts the given word last. Example: [A, B, C, D] excluding A becomes
     * a shuffle of B, C and D followed by A, so showQuizOverlay asks B, C or D next. A queue of
     * one is left as it is.
     */
    private fun randomizeExclusions(exclude: VocabularyItem) {
        if (wordToShow.size <= 1) return
        val index = wordToShow.indexOfFirst { it.id == exclude.id }
        if (index != -1) {
            wordToShow.removeAt(index)
        }
        wordToShow.shuffle()
        wordToShow.add(exclude)
    }

    /**
     * Marks the open popup as missed, which scheduleNextQuiz turns into a 1-minute delay, and
     * reveals the answer. With deep memory on, the layer count is set to the configured number
     * whether the word is new or already tracked, so a miss undoes earlier progress on it. The
     * window is not closed here.
     */
    internal fun handleIncorrectAnswer() {
        val vocab = currentVocab ?: return
        wasIncorrectInCurrentModal = true

        if (learningSettings.deepMemoryEnabled) {
            val existing = incorrectWords.find { it.vocab.id == vocab.id }
            if (existing == null) {
                incorrectWords.add(IncorrectWord(vocab, learningSettings.deepMemoryLayers.toFloat()))
            } else {
                val index = incorrectWords.indexOfFirst { it.vocab.id == vocab.id }
                if (index != -1) {
                    incorrectWords[index] = incorrectWords[index].copy(deepLayerCount = learningSettings.deepMemoryLayers.toFloat())
                }
            }
            isWaiting = true
        } else {
            isWaiting = true
        }
    }

    /**
     * Counts the word as learned and tops the queue up with one random unseen word. It then clears
     * the current word, closes the window and arms the next popup. Example: a queue of 10 with 15
     * waiting becomes 10 with 14. Once remainWord is empty, the queue shrinks by one per word
     * until showQuizOverlay finds both lists empty and ends the session.
     */
    private fun completeWord(vocab: VocabularyItem) {
        wordToShow.remove(vocab)
        correctWordsCount += 1

        soundPool?.play(correctSoundId, 1f, 1f, 0, 0, 1f)

        // Add one new word from the remaining deck to keep the learning queue exactly 10 words
        if (remainWord.isNotEmpty()) {
            val newWord = remainWord.removeAt(Random.nextInt(remainWord.size))
            wordToShow.add(newWord)
        }

        isWaiting = false
        currentVocab = null

        // Dismiss the overlay and wait for the scheduled background interval
        dismissOverlay()
        scheduleNextQuiz()
    }

    /**
     * Maps a segment to red, orange or green by its 1-based share of total. Example with total 5:
     * 0.2, 0.4, 0.6, 0.8 and 1.0 give red, orange, orange, green, green.
     */
    private fun gradientStepColor(index: Int, total: Int): Color {
        val t = (index + 1).toFloat() / total
        return when {
            t <= 1f / 3 -> Color(0xFFFF7875)
            t <= 2f / 3 -> Color(0xFFFFA940)
            else -> Color(0xFF73D13D)
        }
    }

    private fun playTTS(term: String) {
        // Strips parenthesised notes and the whitespace before them, so "bank (n)" becomes "bank".
        val cleanTerm = term.replace(Regex("""\s*\([^)]*\)"""), "").trim()

        // The chosen speech language name is looked up in languageMap. A name not in the map falls
        // back to English.
        val ttsLang = languageMap[learningSettings.ttsLanguage] ?: "en"

        val ttsUrl = "https://speech.example/api/v1/tts?q=${Uri.encode(cleanTerm)}&tl=$ttsLang"

        // Releasing the previous player first means only the newest request plays.
        mediaPlayer?.release()
        try {
            mediaPlayer = MediaPlayer().apply {
                setDataSource(ttsUrl)
                prepareAsync()
                setOnPreparedListener { mp ->
                    mp.start()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reverses showQuizOverlay: takes the lifecycle down to destroyed, hides the keyboard,
     * disposes the composition and removes the window. Exceptions are printed and ignored, and
     * both fields are cleared either way, so the next showQuizOverlay can build a new popup. With
     * no popup open, it only clears lifecycleOwner.
     */
    private fun dismissOverlay() {
        lifecycleOwner?.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        lifecycleOwner?.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        lifecycleOwner?.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)

        composeView?.let {
            try {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(it.windowToken, 0)
                it.disposeComposition()
                windowManager.removeView(it)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            composeView = null
        }
        lifecycleOwner = null
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Tapping the ongoing notification opens the app's launch activity.
     */
    private fun buildNotification(): Notification {
        val notificationIntent = packageManager.getLaunchIntentForPackage(packageName)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("🧠 FluentRevise đang hoạt động")
            .setContentText("Học từ vựng tự động SM-2")
            .setSmallIcon(android.R.drawable.ic_menu_edit)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Low importance keeps the persistent notification silent. Creating a channel whose id already
     * exists leaves it in place, so running this on every onCreate does not duplicate it.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "FluentRevise Vocabulary",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Thông báo duy trì học từ vựng chạy ngầm"
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    /**
     * Keeps the CPU running so the Handler's delayed popups can fire with the screen off. The
     * timeout releases the lock after 10 minutes, and onDestroy releases it if it is still held.
     */
    private fun acquireWakeLock() {
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FluentRevise::VocabWakeLock")
        wakeLock?.acquire(10 * 60 * 1000L) // 10 minutes
    }

    /**
     * Turns the screen on for the popup. ACQUIRE_CAUSES_WAKEUP makes acquiring the lock switch the
     * display on, and the 30-second timeout releases the lock by itself.
     */
    private fun wakeScreen() {
        try {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            val wl = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                        PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "FluentRevise::VocabWakeScreen"
            )
            wl.acquire(30000L) // Hold for 30 seconds
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * isRunning returns the same flow the service writes in onStartCommand and onDestroy, so other
     * components can observe whether it is running.
     */
    companion object {
        private val _isRunning = MutableStateFlow(false)
        val isRunning: MutableStateFlow<Boolean> get() = _isRunning

        /** The speech languages that the settings offer, by name, with the code that playTTS sends. */
        internal val languageMap = mapOf(
            "🇺🇸 Tiếng Anh" to "en",
            "🇨🇳 Tiếng Trung" to "zh-CN",
            "🇯🇵 Tiếng Nhật" to "ja",
            "🇰🇷 Tiếng Hàn" to "ko",
            "🇫🇷 Tiếng Pháp" to "fr",
            "🇩🇪 Tiếng Đức" to "de",
            "🇪🇸 Tiếng Tây Ban Nha" to "es",
            "🇷🇺 Tiếng Nga" to "ru",
            "🇻🇳 Tiếng Việt" to "vi"
        )
    }
}
