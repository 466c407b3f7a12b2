package win.taptap.musicmanager.client.store

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import win.taptap.musicmanager.client.api.ApiClient
import win.taptap.musicmanager.client.api.ApiException
import win.taptap.musicmanager.client.data.AppCache
import win.taptap.musicmanager.client.data.CachedState
import win.taptap.musicmanager.client.data.ClientSettings

class AppStore(activity: Activity) {
    private val appContext = activity.applicationContext
    private var settings = ClientSettings(appContext)
    val api = ApiClient(settings)
    private val cache = AppCache(appContext)
    /**
     * SupervisorJob keeps one failed launch from cancelling the rest; Main.immediate skips
     * re-dispatching when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(AppState())

    private var refreshJob: Job? = null
    private val offlineFailed = mutableSetOf<String>()
    // Generation counter for loaded session data; results fetched under an
    // older generation are discarded.
    private var dataGeneration = 0
    // Generation counter for the active mood-detail request, so in-flight work
    // from a previous view cannot overwrite the current state.
    private var moodRequestGeneration = 0

    fun refreshAll(silent: Boolean) {
        // Cancelling first means only the latest refresh can write state, so overlapping calls
        // never interleave their updates.
        refreshJob?.cancel()
        refreshJob = scope.launch { refreshAllNow(silent) }
    }

    private suspend fun refreshAllNow(silent: Boolean) {
        if (!silent) {
            _state.update {
                it.copy(
                    busy = true,
                )
            }
        }
        // Captured before any network call, so the check below can tell whether a logout or
        // re-auth happened while the fetches were suspended.
        val generation = dataGeneration
        try {
            val me = try {
                api.me()
            } catch (error: ApiException) {
                // A 401 is rethrown so the outer handler logs out; any other failure of this call
                // falls back to the user already in state.
                if (error.status == 401) throw error
                null
            }
            val currentUser = me ?: _state.value.user
            me?.let { loaded ->
                cache.loadSession()?.let { cache.saveSession(it.copy(user = loaded)) }
            }
            // Server info is optional: on failure the previous value in state is kept.
            val serverInfo = runCatching { api.info() }.getOrNull()
            // Unlike the calls above, a failure here is not caught locally and sends the whole
            // refresh into offline mode.
            val moods = api.moods()
            val maybeCached = cache.load()
            // The cache is reused only for the same server, and only if it has no user name or the
            // same one; otherwise it starts empty.
            val cached = if ((maybeCached.serverUrl == _state.value.serverUrl) &&
                (maybeCached.userName.isEmpty() || maybeCached.userName == (currentUser?.name ?: ""))) {
                maybeCached
            } else {
                CachedState()
            }
            val prunedDetails = cached.moodDetails.filter { cachedDetail ->
                moods.any { moodSummary -> moodSummary.id == cachedDetail.mood.id }
            }
            // A logout or re-auth during the fetches bumped the generation:
            // discard the results of the old session
            if (generation != dataGeneration) return
            // Persist the pruned, user-scoped cache so stale or cross-account
            // mood details are dropped
            runCatching {
                // A failed cache write is ignored so it cannot push a successful refresh into
                // offline mode.
                cache.save(
                    CachedState(
                        serverUrl = _state.value.serverUrl,
                        userName = currentUser?.name ?: "",
                        moods = moods,
                        moodDetails = prunedDetails,
                    ),
                )
            }
            _state.update {
                it.copy(
                    offline = false,
                    user = currentUser,
                    moods = moods,
                    offlineMoods = settings.offlineMoods,
                    serverInfo = serverInfo ?: it.serverInfo,
                    knownSongs = it.knownSongs + songMap(prunedDetails, null),
                    busy = false,
                )
            }
            syncOfflineMoods()
            // Upload any pending logs
            uploadLogs()
        } catch (error: Throwable) {
            // A 401 from any step ends the session instead of showing offline mode.
            if (error is ApiException && error.status == 401) {
                logout()
                return
            }
            _state.update {
                it.copy(
                    busy = false,
                    offline = true,
                    message = "Offline mode: " + friendlyMessage(error),
                    messageIsError = true,
                    messageId = it.messageId + 1,
                )
            }
            scheduleReconnect()
        }
    }

    fun openMoods() {
        // invalidate any in-flight mood-detail request so a late reply cannot
        // replace the list the user just navigated back to
        moodRequestGeneration++
        _state.update { it.copy(screen = Screen.Moods) }
    }

    fun openMood(id: String) {
        scope.launch {
            moodRequestGeneration++
            val generation = moodRequestGeneration
            // Clearing the detail keeps the previous mood from showing while this one loads.
            _state.update { it.copy(screen = Screen.MoodDetail, busy = true, moodDetail = null) }
            try {
                val detail = api.mood(id)
                // the user navigated away (or out) while awaiting the reply
                if (generation != moodRequestGeneration) return@launch
                cacheDetail(detail)
                _state.update { it.copy(busy = false, moodDetail = detail, knownSongs = it.knownSongs + songMap(detail)) }
                // a freshly fetched mood is the authoritative source: clear
                // the failed-offline marks so songs can be retried next sync
                offlineFailed.clear()
                syncOfflineMoods()
            } catch (error: Throwable) {
                // A failure from a superseded request is dropped as well, so it cannot show an
                // error on a newer view.
                if (generation != moodRequestGeneration) return@launch
                val cached = cache.load().moodDetails.firstOrNull { it.mood.id == id }
                _state.update {
                    it.copy(
                        busy = false,
                        moodDetail = cached,
                        knownSongs = it.knownSongs + (cached?.let { detail -> songMap(detail) } ?: emptyMap()),
                        message = if (cached == null) friendlyMessage(error) else "Showing cached mood",
                        messageIsError = cached == null,
                        messageId = it.messageId + 1,
                    )
                }
            }
        }
    }

}
