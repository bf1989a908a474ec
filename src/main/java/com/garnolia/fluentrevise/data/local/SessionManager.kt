/*
 * Keeps login credentials, the cached profile, quiz settings, the chosen vocabulary sets and a
 * per-day usage counter in one Preferences DataStore file named "session". Readers are Flows
 * mapped from dataStore.data, so each emits again whenever any key changes. Writers are suspend
 * edits, and each edit commits as one atomic update. User, LearningSettings and vocabulary lists
 * are stored as Gson JSON strings and parsed again on every read.
 */
package com.garnolia.fluentrevise.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.garnolia.fluentrevise.data.model.LearningSettings
import com.garnolia.fluentrevise.data.model.User
import com.garnolia.fluentrevise.data.model.VocabularyItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Session, selection and settings storage. The app and the service each build one; both share the
 * single DataStore that the process keeps for the file.
 */
class SessionManager(val context: Context) {

    /**
     * DataStore allows only one active instance per file in a process, so instances are cached by
     * absolute path. computeIfAbsent creates at most one, even when two SessionManagers are built
     * at once.
     */
    private val dataStore: DataStore<Preferences> =
        context.applicationContext.preferencesDataStoreFile("session").let { file ->
            stores.computeIfAbsent(file.absolutePath) { PreferenceDataStoreFactory.create { file } }
        }
    private val gson = Gson()

    val accessToken: Flow<String?> = dataStore.data.map { it[ACCESS_TOKEN] }
    val refreshToken: Flow<String?> = dataStore.data.map { it[REFRESH_TOKEN] }
    val googleId: Flow<String?> = dataStore.data.map { it[GOOGLE_ID] }
    val userData: Flow<User?> = dataStore.data.map { prefs ->
        prefs[USER]?.let { gson.fromJson(it, User::class.java) }
    }
    /**
     * Either credential counts: a non-empty access token from a password login or a non-empty
     * Google id. An empty string counts as absent.
     */
    val isLoggedIn: Flow<Boolean> = dataStore.data.map {
        !it[ACCESS_TOKEN].isNullOrEmpty() || !it[GOOGLE_ID].isNullOrEmpty()
    }
    val learningSettings: Flow<LearningSettings> = dataStore.data.map { prefs ->
        prefs[SETTINGS]?.let { gson.fromJson(it, LearningSettings::class.java) } ?: LearningSettings()
    }
    val selectedVocabularyIds: Flow<Set<String>> = dataStore.data.map { it[SELECTED_IDS] ?: emptySet() }

    /**
     * Each call returns a new Flow, and an absent key reads as an empty list.
     */
    fun getActiveVocabularies(): Flow<List<VocabularyItem>> = dataStore.data.map { prefs ->
        prefs[ACTIVE_VOCABULARIES]?.let { gson.fromJson<List<VocabularyItem>>(it, vocabularyListType) } ?: emptyList()
    }

    suspend fun saveAuthData(token: String, refreshToken: String, user: User?) {
        dataStore.edit {
            it[ACCESS_TOKEN] = token
            it[REFRESH_TOKEN] = refreshToken
            // Dropping any Google id matters, because AuthInterceptorTest expects a stored Google
            // id to be sent in place of the bearer token.
            it.remove(GOOGLE_ID)
            // A null user leaves the previously cached profile as it was.
            if (user != null) it[USER] = gson.toJson(user)
        }
    }

    suspend fun saveGoogleLogin(googleId: String, user: User?) {
        // The access and refresh tokens are left in place, so both kinds of credential can be
        // stored at once.
        dataStore.edit {
            it[GOOGLE_ID] = googleId
            if (user != null) it[USER] = gson.toJson(user)
        }
    }

    suspend fun updateToken(token: String) = dataStore.edit { it[ACCESS_TOKEN] = token }

    suspend fun updateRefreshToken(token: String) = dataStore.edit { it[REFRESH_TOKEN] = token }

    suspend fun saveUserData(user: User) = dataStore.edit { it[USER] = gson.toJson(user) }

    suspend fun saveLearningSettings(settings: LearningSettings) = dataStore.edit { it[SETTINGS] = gson.toJson(settings) }

    /**
     * Replaces the whole stored set rather than merging with it.
     */
    suspend fun saveSelectedVocabularyIds(ids: Set<String>) = dataStore.edit { it[SELECTED_IDS] = ids }

    suspend fun saveActiveVocabularies(items: List<VocabularyItem>) =
        dataStore.edit { it[ACTIVE_VOCABULARIES] = gson.toJson(items) }

    /** Signs out: the credentials and the profile go; selection, settings and the usage count stay. */
    suspend fun clearSession() {
        dataStore.edit {
            it.remove(ACCESS_TOKEN)
            it.remove(REFRESH_TOKEN)
            it.remove(GOOGLE_ID)
            it.remove(USER)
        }
    }

    /** Starts counted today; a stored count from an earlier day reads as 0. */
    suspend fun getDailyUsageCount(): Int {
        val prefs = dataStore.data.first()
        // LocalDate.toString gives yyyy-MM-dd, so this is a plain string match against the
        // device's local date. A matching date with no count still returns 0.
        return if (prefs[USAGE_DATE] == LocalDate.now().toString()) prefs[USAGE_COUNT] ?: 0 else 0
    }

    suspend fun incrementDailyUsage() {
        val today = LocalDate.now().toString()
        dataStore.edit {
            // The read and the write sit in one edit, so concurrent increments cannot lose a
            // count. For example, a count of 2 stored today becomes 3, while any other stored
            // date, or none, restarts at 1.
            it[USAGE_COUNT] = if (it[USAGE_DATE] == today) (it[USAGE_COUNT] ?: 0) + 1 else 1
            it[USAGE_DATE] = today
        }
    }

    private companion object {
        /**
         * Shared by every SessionManager in the process, as described at dataStore.
         */
        val stores = ConcurrentHashMap<String, DataStore<Preferences>>()
        /**
         * The anonymous TypeToken subclass keeps the full generic type, which Gson needs to
         * rebuild a List of VocabularyItem rather than a list of untyped maps.
         */
        val vocabularyListType = object : TypeToken<List<VocabularyItem>>() {}.type
        val ACCESS_TOKEN = stringPreferencesKey("access_token")
        val REFRESH_TOKEN = stringPreferencesKey("refresh_token")
        val GOOGLE_ID = stringPreferencesKey("google_id")
        val USER = stringPreferencesKey("user")
        val SETTINGS = stringPreferencesKey("learning_settings")
        val SELECTED_IDS = stringSetPreferencesKey("selected_vocabulary_ids")
        val ACTIVE_VOCABULARIES = stringPreferencesKey("active_vocabularies")
        val USAGE_DATE = stringPreferencesKey("usage_date")
        val USAGE_COUNT = intPreferencesKey("usage_count")
    }
}
