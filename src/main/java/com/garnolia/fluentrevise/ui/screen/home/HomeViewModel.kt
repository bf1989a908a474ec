/*
 * Holds the home screen's state: a paged vocabulary list fetched from the remote API, plus the
 * user, selected set IDs and learning settings mirrored from SessionManager. fetchVocabularies
 * drives paging through currentPage, canLoadMore and fetchJob, and a refresh also reloads the
 * profile alongside the first page. prepareBackgroundLearning downloads every selected set and
 * saves the combined items as the active vocabulary. Both share _isLoading, so a running
 * preparation also blocks load-more requests. checkUsageLimit and incrementUsage gate non-premium
 * use on a daily counter.
 */
package com.garnolia.fluentrevise.ui.screen.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garnolia.fluentrevise.data.api.RetrofitClient
import com.garnolia.fluentrevise.data.local.SessionManager
import com.garnolia.fluentrevise.data.model.LearningSettings
import com.garnolia.fluentrevise.data.model.User
import com.garnolia.fluentrevise.data.model.Vocabulary
import com.garnolia.fluentrevise.data.model.VocabularyItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HomeViewModel(private val sessionManager: SessionManager) : ViewModel() {

    /**
     * The value is null until the session flow first emits. The upstream stays collected for 5
     * seconds after the last subscriber leaves.
     */
    val userData: StateFlow<User?> = sessionManager.userData
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    private val _vocabularies = MutableStateFlow<List<Vocabulary>>(emptyList())
    val vocabularies = _vocabularies.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private val _isError = MutableStateFlow(false)
    val isError = _isError.asStateFlow()

    /**
     * This is the next page to request. It starts at 1 and advances only after a successful page.
     */
    private var currentPage = 1
    /**
     * Set false by any failure or once the list reaches totalCount. Only a refresh turns it back
     * on.
     */
    private var canLoadMore = true
    /**
     * Holds the most recent fetch so that a later refresh can cancel it.
     */
    private var fetchJob: Job? = null
    private val limit = 24

    val selectedVocabularyIds = sessionManager.selectedVocabularyIds
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    init {
        fetchVocabularies(isRefresh = true)
    }

    fun toggleVocabularySelection(id: String) {
        viewModelScope.launch {
            // The whole updated set is saved, not just the toggled ID.
            val currentSelected = selectedVocabularyIds.value.toMutableSet()
            if (currentSelected.contains(id)) {
                currentSelected.remove(id)
            } else {
                currentSelected.add(id)
            }
            sessionManager.saveSelectedVocabularyIds(currentSelected)
        }
    }

    // Free users are limited to 5 uses per day; premium users are unlimited
    suspend fun checkUsageLimit(): Pair<Boolean, String?> {
        val user = userData.value
        // A null userData value, including before the first emission, is treated as logged out.
        if (user == null) return Pair(false, "Bạn cần đăng nhập để bắt đầu học!")
        if (user.isPremium) return Pair(true, null)

        val count = sessionManager.getDailyUsageCount()
        // The limit gives five uses. For example, counts 0 to 4 pass, and once the fifth increment
        // makes it 5, later checks are refused.
        if (count < 5) {
            return Pair(true, null)
        } else {
            return Pair(false, "Bạn đã hết lượt dùng miễn phí hôm nay (5 lần). Vui lòng nâng cấp Premium để không giới hạn!")
        }
    }

    fun incrementUsage() {
        viewModelScope.launch {
            val user = userData.value
            // The counter also grows when the user is null, not only for non-premium accounts.
            if (user == null || !user.isPremium) {
                sessionManager.incrementDailyUsage()
            }
        }
    }

    // Fetches the full details of every selected vocabulary set in parallel and stores them as active
    suspend fun prepareBackgroundLearning(): PreparationStatus {
        val selectedIds = selectedVocabularyIds.value
        if (selectedIds.isEmpty()) return PreparationStatus.EMPTY

        // The flag is raised only after the empty check, so the early EMPTY return leaves it
        // untouched.
        _isLoading.value = true

        return try {
            val allItems = mutableListOf<VocabularyItem>()

            // If any request throws, coroutineScope cancels the other requests and rethrows,
            // giving ERROR. Unsuccessful responses are skipped instead. With three sets where one
            // answers 404, the items of the other two are still saved.
            coroutineScope {
                val deferreds = selectedIds.map { id ->
                    async { RetrofitClient.instance.getVocabularyById(id) }
                }

                val results = deferreds.map { it.await() }
                for (res in results) {
                    if (res.isSuccessful && res.body()?.success == true) {
                        res.body()?.data?.vocabularies?.let { allItems.addAll(it) }
                    }
                }
            }

            // When every response failed without throwing, the result is EMPTY, not ERROR.
            if (allItems.isNotEmpty()) {
                sessionManager.saveActiveVocabularies(allItems)
                PreparationStatus.SUCCESS
            } else {
                PreparationStatus.EMPTY
            }
        } catch (e: Exception) {
            e.printStackTrace()
            PreparationStatus.ERROR
        } finally {
            _isLoading.value = false
        }
    }

    fun fetchVocabularies(isRefresh: Boolean = false) {
        // Refreshes always run. Load-more is ignored while loading or once no pages remain.
        if (!isRefresh && (!canLoadMore || _isLoading.value)) return

        // This is captured before fetchJob is overwritten, so the new job can still reach the old
        // one.
        val previousFetch = fetchJob
        fetchJob = viewModelScope.launch {
            try {
                if (isRefresh) {
                    // A page still loading is cancelled and waited for, so its answer can't land
                    // on the refreshed list or move the page counter.
                    previousFetch?.cancelAndJoin()
                    currentPage = 1
                    canLoadMore = true
                    _isError.value = false
                }
                _isLoading.value = true

                // The finally block clears loading only after both the profile refresh and the
                // page request have finished.
                coroutineScope {
                    if (isRefresh) {
                        launch { refreshProfile() }
                    }

                    launch {
                        try {
                            val response = RetrofitClient.instance.getVocabularies(currentPage, limit)
                            if (response.isSuccessful && response.body()?.success == true) {
                                val newList = response.body()?.data ?: emptyList()
                                val totalCount = response.body()?.totalCount ?: 0

                                if (isRefresh) {
                                    _vocabularies.value = newList
                                } else {
                                    // Load-more appends the page after the items already shown.
                                    _vocabularies.value += newList
                                }

                                currentPage++
                                canLoadMore = _vocabularies.value.size < totalCount
                                _isError.value = false
                            } else {
                                canLoadMore = false
                                _isError.value = true
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            canLoadMore = false
                            _isError.value = true
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                canLoadMore = false
                _isError.value = true
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun logout() {
        viewModelScope.launch { sessionManager.clearSession() }
    }

    /**
     * Profile failures are only logged. They never touch isError or canLoadMore.
     */
    private suspend fun refreshProfile() {
        try {
            val response = RetrofitClient.instance.getProfile()
            if (response.isSuccessful && response.body()?.success == true) {
                response.body()?.user?.let { sessionManager.saveUserData(it) }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * The value is null until stored settings emit, following the same sharing rule as userData.
     */
    val learningSettings: StateFlow<LearningSettings?> = sessionManager.learningSettings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    fun updateLearningSettings(settings: LearningSettings) {
        viewModelScope.launch {
            sessionManager.saveLearningSettings(settings)
        }
    }
}
