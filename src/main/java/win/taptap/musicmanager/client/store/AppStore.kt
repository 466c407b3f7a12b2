/*
 * Holds the client's whole app state in one MutableStateFlow and changes it in response to UI
 * calls: sign-in, browsing and editing moods, search, downloads, diagnostics upload and playback.
 * Server-backed actions launch a coroutine on the given scope, call ApiClient, then copy the
 * results into AppState and AppCache so that bootstrap can restore them on the next launch.
 * Playback keeps a private song timeline plus trackIndex, aligned with the AudioPlayer's queue. A
 * poll loop reconciles the player's index with that timeline, reports started/completed/skipped
 * events to the server session and prefetches more tracks. Generation counters throw away results
 * that arrive after a logout, a mood change or a new timeline.
 */
package win.taptap.musicmanager.client.store

import kotlin.jvm.internal.Ref
import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import win.taptap.musicmanager.client.api.ApiClient
import win.taptap.musicmanager.client.api.ApiException
import win.taptap.musicmanager.client.api.ClientLogBatch
import win.taptap.musicmanager.client.api.ClientLogEntry
import win.taptap.musicmanager.client.api.CreateMoodRequest
import win.taptap.musicmanager.client.api.MoodDetail
import win.taptap.musicmanager.client.api.PlaybackEvent
import win.taptap.musicmanager.client.api.SearchResult
import win.taptap.musicmanager.client.api.Session
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.api.UpdateMoodRequest
import win.taptap.musicmanager.client.api.configuredHttpClient
import win.taptap.musicmanager.client.APP_VERSION
import win.taptap.musicmanager.client.createAudioPlayer
import win.taptap.musicmanager.client.currentTimeMillis
import win.taptap.musicmanager.client.data.AppCache
import win.taptap.musicmanager.client.data.AppStorage
import win.taptap.musicmanager.client.data.CachedState
import win.taptap.musicmanager.client.data.ClientSettings
import win.taptap.musicmanager.client.data.PlaybackSnapshot
import win.taptap.musicmanager.client.data.SessionState
import win.taptap.musicmanager.client.isUnmeteredNetwork
import win.taptap.musicmanager.client.logging.AppLog
import win.taptap.musicmanager.client.platformEngine
import win.taptap.musicmanager.client.platformName
import win.taptap.musicmanager.client.platformStorage
import win.taptap.musicmanager.client.playback.AudioPlayer
import win.taptap.musicmanager.client.playback.PlaybackTrack

private const val PROGRESS_POLL_TICKS = 12
/**
 * uploadLogs marks a batch that failed with one of these HTTP statuses as uploaded anyway, so
 * those entries are never sent again; any other failure leaves them pending for a later attempt.
 */
private val REJECTED_LOG_STATUSES = setOf(400, 413, 422)

/**
 * An ApiException keeps its own message, which may be null; any other throwable uses its message
 * and falls back to "Something went wrong" only when that message is null.
 */
private fun Throwable.friendlyMessage(): String? =
    if (this is ApiException) message else "Something went wrong".let { message ?: it }

/**
 * Indexes the detail's songs by song id; if an id appears twice, the last entry wins.
 */
private fun MoodDetail.songMap(): Map<String, Song> =
    songs.associate { it.song.id to it.song }

/**
 * Mood-detail songs are added first, then the snapshot's current song, queue and history, so a
 * snapshot entry replaces a mood entry with the same id; with a null playback only mood songs are
 * included.
 */
private fun List<MoodDetail>.songMap(playback: PlaybackSnapshot?): Map<String, Song> =
    buildMap {
        this@songMap.forEach { putAll(it.songMap()) }
        playback?.current?.let { put(it.id, it) }
        playback?.queue.orEmpty().forEach { put(it.id, it) }
        playback?.history.orEmpty().forEach { put(it.id, it) }
    }

/**
 * Source sent with a search whose target mood is not in the loaded mood list.
 */
internal const val DEFAULT_SOURCE = "deezer"
/**
 * runSearch waits this long before sending when debounce is on; a newer keystroke cancels the job
 * during the wait, so only the last query is sent.
 */
internal const val SEARCH_DEBOUNCE_MS = 300L
/**
 * Maximum number of results asked for per search request.
 */
internal const val SEARCH_LIMIT = 10

/** Device log upload tuning. */
private const val LOG_UPLOAD_INTERVAL_MS = 60_000L
/**
 * uploadLogs skips a non-forced upload when the previous attempt, whether it succeeded or failed,
 * ended less than this long ago.
 */
private const val LOG_MIN_UPLOAD_GAP_MS = 45_000L
/**
 * Maximum number of pending records taken into one upload; the rest wait for later rounds.
 */
private const val LOG_BATCH_SIZE = 100

/** Reconnect / download-poll tuning. */
private const val RECONNECT_INITIAL_MS = 15_000L
/**
 * scheduleReconnect doubles its wait after each failed refresh, starting at the initial delay and
 * capped here: 15 s, 30 s, 60 s, 120 s, 240 s, then 300 s from then on.
 */
private const val RECONNECT_MAX_MS = 300_000L
/**
 * pollDownload and pollUntilSongCount refetch the mood at most this many times, DOWNLOAD_POLL_MS
 * apart, so a poll gives up after about 60 × 4 s = 240 s.
 */
private const val DOWNLOAD_POLLS = 60
private const val DOWNLOAD_POLL_MS = 4_000L
/**
 * downloadSong tries each song this many times; it waits 1 s after attempt 0 and 2 s after attempt
 * 1, with no wait after the last attempt.
 */
private const val DOWNLOAD_ATTEMPTS = 3
/**
 * Only pushHistory reads this cap.
 */
private const val MAX_HISTORY = 50

/** How many songs to download in parallel for offline use. */
private const val OFFLINE_PARALLEL = 3

/**
 * Builds a 32-character hex id from four random ints, each printed as unsigned and left-padded to
 * 8 digits; bootstrap creates one only when the saved settings have a blank deviceId.
 */
private fun newDeviceId(): String =
    buildString {
        repeat(4) { append(Random.nextInt().toUInt().toString(16).padStart(8, '0')) }
    }

/**
 * Only the exact value "deezer" maps to the first label; any other source, including an unknown or
 * empty one, gets the second label.
 */
fun sourceLabel(source: String) = if (source == "deezer") "Deezer" else "YouTube Music"

/**
 * Matches search results with a mood's download entries; applyMoodDetail and pollDownload build
 * the same key, e.g. source "s" and id "42" give "s|42".
 */
fun downloadKey(source: String, externalId: String) = "$source|$externalId"

/**
 * The defaults wire up platform implementations. Construction attaches logging, starts the
 * periodic log uploader and launches bootstrap, which sets booting to false once cached data is in
 * state.
 */
class AppStore(
    private val scope: CoroutineScope,
    internal val api: ApiClient = ApiClient(configuredHttpClient(platformEngine())),
    internal val storage: AppStorage = platformStorage(),
    internal val player: AudioPlayer = createAudioPlayer(),
    private val cache: AppCache = AppCache(storage)
) {
    companion object {
        /**
         * setPlaybackTimeline and the poll loop call prefetch once fewer than this many songs
         * remain after the current one.
         */
        private const val QUEUE_PREFETCH_AT = 3
        /**
         * Number of tracks asked for by each startSession and nextTracks call.
         */
        private const val QUEUE_BATCH = 12
        /**
         * Delay before the first poll and between later polls in startPolling.
         */
        private const val STATE_POLL_MS = 400L
        /**
         * The poll loop saves the playback snapshot every this many ticks, which is about every
         * 4.8 s at 400 ms per tick.
         */
        private const val POSITION_SAVE_EVERY_TICKS = 12
    }

    /**
     * Internal so the store's extension functions in other files can update it; the UI reads the
     * read-only view below.
     */
    internal val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()

    /**
     * In-memory copy of the persisted settings; each setter replaces it, saves it with
     * cache.saveSettings and only then updates state.
     */
    private var settings = ClientSettings()
    /**
     * Song ids whose offline download failed. syncOfflineMoods skips them until openMood or
     * setMoodOffline(true) clears the set, or until a later download of that song succeeds.
     */
    private val offlineFailed = mutableSetOf<String>()
    private var loggingOut = false
    /**
     * True while a prefetch request is in flight. prefetch will not start a second request,
     * advanceAtEnd waits while it is set, and setPlaybackTimeline resets it.
     */
    private var fetching = false
    /**
     * Set once setPlaybackTimeline has given a queue to the player. togglePlayPause uses it to
     * choose between resuming the player and rebuilding the queue; stopPlayback clears it.
     */
    internal var playbackStarted = false
    /**
     * Each job field holds the latest coroutine of its kind so that it can be cancelled or
     * replaced; release cancels all six.
     */
    private var reconnectJob: Job? = null
    private var searchJob: Job? = null
    private var refreshJob: Job? = null
    private var logUploadJob: Job? = null
    private var pollJob: Job? = null
    private var sleepJob: Job? = null
    // Generation counter for loaded session data; results fetched under an
    // older generation are discarded.
    private var dataGeneration = 0
    // Generation counter for the active mood-detail request, so in-flight work
    // from a previous view cannot overwrite the current state.
    private var moodRequestGeneration = 0
    /**
     * Increased by each loadSearchTarget call; a mood reply whose captured value no longer matches
     * is dropped.
     */
    internal var searchTargetGeneration = 0
    /**
     * 最近一次「播出了 timeline 中的哪一首」的索引。与 player.currentIndex 比对来识别
     * 「切歌」事件 —— 切歌即上报 completed(旧) + started(新)，重置该索引。
     */
    internal var trackIndex: Int = 0

    /**
     * 已喂给播放器的「歌单时间线」：queue = timeline.drop(trackIndex+1)，
     * previous = timeline.take(trackIndex)；播放器的当前索引（trackIndex）与它对齐。
     */
    internal var timelineSongs: List<Song> = emptyList()
    /**
     * Increased by each setPlaybackTimeline. prefetch, fetchMoreThenSkip and advanceAtEnd compare
     * it after their network call, so tracks fetched for an older timeline are never appended.
     */
    private var playbackGeneration = 0
    /**
     * Poll iterations since the last snapshot save; reset to 0 when a new timeline starts.
     */
    private var pollTicks = 0

    /**
     * Time of the last upload attempt, whether it succeeded or failed; the throttle in uploadLogs
     * measures from here.
     */
    private var lastLogUploadAt = 0L
    /**
     * Number of failed uploads in a row. Only the first failure of a streak is logged unless the
     * upload was forced, which avoids a warning every minute. Reset on success.
     */
    private var logUploadFailures = 0
    /**
     * Set when the server answers a log upload with 404. It stops every later upload until a login
     * or turning diagnostics on clears it.
     */
    private var logUploadUnsupported = false
    /**
     * Prevents overlapping uploads from the timer, message(), login and manual sends; cleared in
     * finally.
     */
    private var logUploadInFlight = false

    /** 为 true 时，轮询检测到切歌不再上报前一首的 completed（已由 advanceAtEnd 上报） */
    private var suppressCompletion = false
    /**
     * When set, the poll loop and advanceAtEnd restart the current index instead of moving on.
     */
    private var repeatCurrent = false

    /**
     * The uploader starts before anyone signs in, but uploadLogs returns early until state is
     * authenticated with a user.
     */
    init {
        AppLog.attach(storage, scope)
        startLogUploader()
        bootstrap()
    }

    /**
     * Restores from the cache in one coroutine: settings (creating a device id if needed),
     * crossfade, the playback timeline rebuilt as history + current + queue with trackIndex on
     * current, and the cached moods. Only after state is filled does it look at the saved session.
     * Without a session the app stays signed out but shows cached data; with one it restores the
     * API token, marks the user signed in and starts a silent refresh.
     */
    fun bootstrap() {
        scope.launch {
            val session = cache.loadSession()
            val cached = cache.load()
            val playback = cache.loadPlayback()
            val loadedSettings = cache.loadSettings()
            // A blank id is replaced and saved at once, so log batches carry the same id on every
            // later launch.
            settings = if (loadedSettings.deviceId.isBlank()) {
                loadedSettings.copy(deviceId = newDeviceId()).also { cache.saveSettings(it) }
            } else {
                loadedSettings
            }
            // Clamped to 0..8 seconds for both the player and state, the same range
            // setCrossfadeSeconds uses.
            player.setCrossfadeSeconds(settings.crossfadeSeconds.coerceIn(0, 8))
            val restoredSong = playback?.current
            // Timeline order: history, then the current song, then the queue.
            val restoredTimeline = if (playback != null) {
                playback.history + listOfNotNull(playback.current) + playback.queue
            } else {
                emptyList()
            }
            timelineSongs = restoredTimeline
            // With a history of 3 songs, current sits at timeline index 3, so trackIndex 3 splits
            // the timeline back into the same history and queue; with no snapshot it is 0.
            trackIndex = playback?.history?.size ?: 0
            _state.update {
                it.copy(
                    booting = false,
                    moods = cached.moods,
                    selectedMood = cached.moodDetails.firstOrNull(),
                    knownSongs = cached.moodDetails.songMap(playback),
                    session = playback?.session,
                    queue = playback?.queue.orEmpty(),
                    history = playback?.history.orEmpty(),
                    current = restoredSong,
                    positionSeconds = playback?.positionSeconds ?: 0.0,
                    durationSeconds = restoredSong?.duration?.toDouble() ?: 0.0,
                    downloads = storage.listDownloads().keys,
                    offlineMoods = loadedSettings.offlineMoods,
                    normalizationEnabled = settings.normalizationEnabled,
                    crossfadeSeconds = settings.crossfadeSeconds.coerceIn(0, 8),
                    diagnosticsEnabled = settings.diagnosticsEnabled,
                    pendingLogCount = AppLog.pendingCount()
                )
            }
            // Launched separately, so playback restore is not held up by the session restore and
            // refresh that follow.
            scope.launch {
                startPlaybackWhenReady()
            }
            // Without a saved session the app stays signed out; cached moods and playback stay
            // visible.
            if (session == null) return@launch

            // The saved server and token go to the API client before any authenticated call below.
            api.restore(session.serverUrl, session.token)
            AppLog.setOwner(session.user.name)
            _state.update {
                it.copy(
                    authenticated = true,
                    user = session.user,
                    serverUrl = session.serverUrl,
                    pendingLogCount = AppLog.pendingCount()
                )
            }
            scope.launch { uploadLogsOnBoot() }
            // Silent, so the cached screen is not replaced by a loading state; a 401 during this
            // refresh logs the user out.
            refreshAll(silent = true)
        }
    }

    /**
     * On success, the generation is increased so that a refresh or download still running for an
     * earlier session drops its results. The session is then saved, logging is assigned to the new
     * user, and a full refresh starts with loading still true. On failure only an error message is
     * shown; earlier state is left as it was.
     */
    fun login(serverUrl: String, username: String, password: String) {
        scope.launch {
            _state.update { it.copy(loading = true) }
            try {
                val auth = api.login(serverUrl, username, password, "$platformName device", platformName)
                dataGeneration += 1
                // Best effort: a cache failure does not fail the sign-in, but the next launch
                // would then start signed out.
                runCatching { cache.saveSession(SessionState(api.baseUrl, auth.token, auth.user)) }
                loggingOut = false
                // A different server may accept diagnostics, so an earlier 404 result is
                // forgotten.
                logUploadUnsupported = false
                AppLog.setOwner(auth.user.name)
                AppLog.info("auth", "Signed in on $platformName")
                _state.update {
                    it.copy(
                        authenticated = true,
                        user = auth.user,
                        serverUrl = api.baseUrl,
                        diagnosticsEnabled = settings.diagnosticsEnabled,
                        pendingLogCount = AppLog.pendingCount(),
                        loading = true,
                        message = null
                    )
                }
                scope.launch { loginUploadLogs() }
                // Restarts the periodic uploader, which logout cancels.
                startLogUploader()
                refreshAll(silent = false)
            } catch (error: Throwable) {
                AppLog.warn("auth", "Login failed: ${error.friendlyMessage()}", error)
                _state.update {
                    it.copy(
                        pendingLogCount = AppLog.pendingCount(),
                        loading = false,
                        message = error.friendlyMessage(),
                        messageIsError = true,
                        messageId = it.messageId + 1
                    )
                }
            }
        }
    }

    /**
     * dataGeneration and loggingOut change before the coroutine starts, so fetches already in
     * flight see the new generation when they finish. Logs are uploaded while the token still
     * works, then cleared locally. Only after that is the server session ended and the local
     * session, cache and state reset. The server URL and downloaded files survive logout.
     */
    fun logout() {
        dataGeneration += 1
        loggingOut = true
        scope.launch {
            searchJob?.cancel()
            refreshJob?.cancel()
            stopPlayback()
            // Forced, so the throttle does not block it; a failure is ignored because the logs are
            // cleared next anyway.
            runCatching { uploadLogs(true) }
            AppLog.clear()
            runCatching { api.logout() }
            api.clear()
            cache.saveSession(null)
            cache.clear()
            _state.value = AppState(
                booting = false,
                serverUrl = _state.value.serverUrl,
                downloads = storage.listDownloads().keys
            )
            // Cancelled last; login starts it again.
            logUploadJob?.cancel()
        }
    }

    /**
     * Only one refresh runs at a time: a new call cancels the one before it.
     */
    fun refreshAll(silent: Boolean) {
        refreshJob?.cancel()
        refreshJob = scope.launch { refreshAllNow(silent) }
    }

    /**
     * Loads the user, server info and moods, reconciles the cache with them and publishes the
     * result. A 401 anywhere logs the user out; any other failure switches to offline mode and
     * schedules reconnect attempts. A failing me() or info() call alone is tolerated, but a
     * failing moods() call fails the whole refresh.
     */
    private suspend fun refreshAllNow(silent: Boolean) {
        if (!silent) {
            _state.update {
                it.copy(
                    loading = true,
                )
            }
        }
        val generation = dataGeneration
        try {
            // Only a 401 from me() aborts. Other API errors fall back to the user already in
            // state, while non-API errors still reach the outer catch.
            val me = try {
                api.me()
            } catch (error: ApiException) {
                if (error.status == 401) throw error
                null
            }
            val currentUser = me ?: _state.value.user
            // Keeps the stored session's user current for the next launch, when a session is
            // stored.
            me?.let { loaded ->
                cache.loadSession()?.let { cache.saveSession(it.copy(user = loaded)) }
            }
            val serverInfo = runCatching { api.info() }.getOrNull()
            val moods = api.moods()
            val maybeCached = cache.load()
            // Cached details are reused only if they were saved for the same server URL and for
            // either no user or the same user name; for example, a cache left by another account
            // on this server is replaced with an empty CachedState.
            val cached = if ((maybeCached.serverUrl == _state.value.serverUrl) &&
                (maybeCached.userName.isEmpty() || maybeCached.userName == (currentUser?.name ?: ""))) {
                maybeCached
            } else {
                CachedState()
            }
            // Drops details of moods the server no longer lists.
            val prunedDetails = cached.moodDetails.filter { cachedDetail ->
                moods.any { moodSummary -> moodSummary.id == cachedDetail.mood.id }
            }
            // A logout or re-auth during the fetches bumped the generation:
            // discard the results of the old session
            if (generation != dataGeneration) return
            // Persist the pruned, user-scoped cache so stale or cross-account
            // mood details are dropped
            runCatching {
                cache.save(
                    CachedState(
                        serverUrl = _state.value.serverUrl,
                        userName = currentUser?.name ?: "",
                        moods = moods,
                        moodDetails = prunedDetails,
                    ),
                )
            }
            // knownSongs is only extended here, never cleared, so songs from pruned moods still
            // resolve.
            _state.update {
                it.copy(
                    offline = false,
                    user = currentUser,
                    moods = moods,
                    offlineMoods = settings.offlineMoods,
                    serverInfo = serverInfo ?: it.serverInfo,
                    knownSongs = it.knownSongs + prunedDetails.songMap(null),
                    loading = false,
                )
            }
            // Runs after the cache save, so it reads the pruned details.
            syncOfflineMoods()
            // Upload any pending logs
            uploadLogs()
        } catch (error: Throwable) {
            // Checked before the offline fallback: an expired token must sign the user out rather
            // than retry.
            if (error is ApiException && error.status == 401) {
                logout()
                return
            }
            _state.update {
                it.copy(
                    loading = false,
                    offline = true,
                    message = "Offline mode: " + error.friendlyMessage(),
                    messageIsError = true,
                    messageId = it.messageId + 1,
                )
            }
            // Ignored if a reconnect loop is already active, including when that loop is the
            // caller of this refresh.
            scheduleReconnect()
        }
    }

    fun openMoods() {
        // invalidate any in-flight mood-detail request so a late reply cannot
        // replace the list the user just navigated back to
        moodRequestGeneration++
        _state.update { it.copy(screen = Screen.Moods) }
    }

    /**
     * Shows the detail screen at once with selectedMood cleared, then fills it from the server. On
     * failure it falls back to the cached detail of that mood and says so, or shows the error if
     * nothing is cached. The generation is taken inside the coroutine, so of two quick calls only
     * the later one updates state.
     */
    fun openMood(id: String) {
        scope.launch {
            moodRequestGeneration++
            val generation = moodRequestGeneration
            _state.update { it.copy(screen = Screen.MoodDetail, loading = true, selectedMood = null) }
            try {
                val detail = api.mood(id)
                // the user navigated away (or out) while awaiting the reply
                if (generation != moodRequestGeneration) return@launch
                cacheDetail(detail)
                _state.update { it.copy(loading = false, selectedMood = detail, knownSongs = it.knownSongs + detail.songMap()) }
                // a freshly fetched mood is the authoritative source: clear
                // the failed-offline marks so songs can be retried next sync
                offlineFailed.clear()
                syncOfflineMoods()
            } catch (error: Throwable) {
                if (generation != moodRequestGeneration) return@launch
                // A cached detail keeps the screen usable offline; the message is then
                // informational, not an error.
                val cached = cache.load().moodDetails.firstOrNull { it.mood.id == id }
                _state.update {
                    it.copy(
                        loading = false,
                        selectedMood = cached,
                        knownSongs = it.knownSongs + (cached?.let { detail -> detail.songMap() } ?: emptyMap()),
                        message = if (cached == null) error.friendlyMessage() else "Showing cached mood",
                        messageIsError = cached == null,
                        messageId = it.messageId + 1,
                    )
                }
            }
        }
    }

    /**
     * Unlike openMood, it leaves loading and screen alone and ignores failures; the reply is
     * applied only if the same mood is still selected when it arrives.
     */
    fun refreshSelectedMood() {
        val moodId = _state.value.selectedMood?.mood?.id ?: return
        scope.launch {
            runCatching { api.mood(moodId) }.onSuccess { detail ->
                if (_state.value.selectedMood?.mood?.id == moodId) applyMoodDetail(detail)
            }
        }
    }

    /**
     * Target priority: the argument, then the previous target if that mood still exists, then the
     * first mood; with no moods the target is null and nothing loads. searchReturn is kept when
     * already on Search, so back still leads to the screen search was first opened from. Query and
     * results reset on every call.
     */
    fun openSearch(targetMoodId: String? = null) {
        _state.update { state ->
            // Keep the previous target only while it still names a known mood
            val target = targetMoodId
                ?: state.searchTargetMoodId?.takeIf { targetId -> state.moods.any { it.id == targetId } }
                ?: state.moods.firstOrNull()?.id
            state.copy(
                screen = Screen.Search,
                searchReturn = if (state.screen == Screen.Search) state.searchReturn else state.screen,
                searchTargetMoodId = target,
                searchQuery = "",
                searchResults = emptyList(),
            )
        }
        // Loading the target lets applyMoodDetail fill searchDownloads for that mood.
        _state.value.searchTargetMoodId?.let(::loadSearchTarget)
    }

    fun openDownloads() {
        _state.update { it.copy(screen = Screen.Downloads) }
    }

    fun openSettings() {
        _state.update {
            it.copy(
                screen = Screen.Settings,
                pendingLogCount = AppLog.pendingCount(),
            )
        }
    }

    fun openMoodSettings() {
        if (_state.value.selectedMood == null) return
        _state.update { it.copy(screen = Screen.MoodSettings) }
    }

    fun openNowPlaying() {
        if (_state.value.current == null) return
        // Reopening while already on NowPlaying keeps the original return screen instead of
        // returning to NowPlaying itself.
        _state.update {
            it.copy(
                screen = Screen.NowPlaying,
                nowPlayingReturn = if (it.screen == Screen.NowPlaying) it.nowPlayingReturn else it.screen,
            )
        }
    }

    fun closeNowPlaying() {
        _state.update {
            it.copy(
                screen = if (it.screen == Screen.NowPlaying) it.nowPlayingReturn else it.screen,
            )
        }
    }

    /**
     * Moods is the root, so back does nothing there. From Search it goes to the mood list if
     * search was opened from there or has no target, to the loaded detail if the target is the
     * selected mood, and otherwise loads the target mood.
     */
    fun back() {
        val state = _state.value
        when (state.screen) {
            Screen.Moods -> Unit
            Screen.MoodDetail -> openMoods()
            Screen.MoodSettings -> _state.update { it.copy(screen = Screen.MoodDetail) }
            Screen.Downloads -> openMoods()
            Screen.Settings -> openMoods()
            Screen.NowPlaying -> closeNowPlaying()
            Screen.Search -> {
                val targetId = state.searchTargetMoodId
                if (state.searchReturn == Screen.Moods || targetId == null) {
                    openMoods()
                } else if (targetId == state.selectedMood?.mood?.id) {
                    _state.update { it.copy(screen = Screen.MoodDetail) }
                } else {
                    openMood(targetId)
                }
            }
        }
    }

    /**
     * Settings are saved before state changes. Turning a mood on clears the failed marks so every
     * song is retried; turning it off keeps the files already downloaded.
     */
    fun setMoodOffline(moodId: String, offline: Boolean) {
        settings = settings.copy(
            offlineMoods = if (offline) settings.offlineMoods + moodId else settings.offlineMoods - moodId,
        )
        cache.saveSettings(settings)
        _state.update {
            it.copy(
                offlineMoods = settings.offlineMoods,
                message = if (offline) "Keeping this mood offline" else "Offline copy disabled",
                messageIsError = false,
                messageId = it.messageId + 1,
            )
        }
        if (offline) {
            offlineFailed.clear()
            syncOfflineMoods()
        }
    }

    /**
     * Only changes settings and state; buildTracks reads the flag when tracks are next given to
     * the player.
     */
    fun setNormalizationEnabled(enabled: Boolean) {
        settings = settings.copy(normalizationEnabled = enabled)
        cache.saveSettings(settings)
        _state.update { it.copy(normalizationEnabled = enabled) }
    }

    /**
     * Out-of-range values are clamped, e.g. 12 becomes 8 and -1 becomes 0, and the clamped value
     * is what gets saved.
     */
    fun setCrossfadeSeconds(seconds: Int) {
        val value = seconds.coerceIn(0, 8)
        settings = settings.copy(crossfadeSeconds = value)
        cache.saveSettings(settings)
        player.setCrossfadeSeconds(value)
        _state.update { it.copy(crossfadeSeconds = value) }
    }

    /**
     * Turning diagnostics on clears the 404 marker and forces an immediate upload; turning it off
     * only stops future uploads, and pending logs stay.
     */
    fun setDiagnosticsEnabled(enabled: Boolean) {
        settings = settings.copy(diagnosticsEnabled = enabled)
        cache.saveSettings(settings)
        _state.update { it.copy(diagnosticsEnabled = enabled, pendingLogCount = AppLog.pendingCount()) }
        if (enabled) {
            logUploadUnsupported = false
            scope.launch { uploadLogs(force = true) }
        }
    }

    fun sendLogsNow() {
        scope.launch { uploadLogs(force = true) }
    }

    /**
     * Sets the count to 0 directly instead of asking AppLog.
     */
    fun clearLocalLogs() {
        AppLog.clear()
        _state.update {
            it.copy(
                pendingLogCount = 0,
                message = "Local diagnostics cleared",
                messageIsError = false,
                messageId = it.messageId + 1
            )
        }
    }

    // Uploads pending diagnostics once a minute while the scope is active.
    private fun startLogUploader() {
        // Cancels the earlier loop first, so the constructor and each login never leave two timers
        // running.
        logUploadJob?.cancel()
        logUploadJob = scope.launch {
            while (isActive) {
                // Waits before the first upload, so a loop started at sign-in sends its first
                // batch a minute later.
                delay(LOG_UPLOAD_INTERVAL_MS)
                uploadLogs()
            }
        }
    }

    private fun refreshLogState() {
        _state.update {
            it.copy(
                diagnosticsEnabled = settings.diagnosticsEnabled,
                pendingLogCount = AppLog.pendingCount()
            )
        }
    }

    /**
     * Sends at most one batch of pending records, after checking in order: signed in with a user,
     * server not marked unsupported, diagnostics on, token present, no upload in flight. force
     * skips only the throttle and reports the outcome as a message. On success the sent ids are
     * marked uploaded; a 404 stops uploads until the next login or until diagnostics are turned on
     * again; 400, 413 and 422 drop the batch; other failures leave it pending.
     */
    internal suspend fun uploadLogs(force: Boolean = false) {
        val state = _state.value
        if (!state.authenticated || state.user == null) return
        if (logUploadUnsupported) return
        if (!settings.diagnosticsEnabled) return
        if (api.token == null) return
        if (logUploadInFlight) return
        val now = currentTimeMillis()
        // Without force, uploads are throttled to one every 45 seconds.
        if (!force && now - lastLogUploadAt < LOG_MIN_UPLOAD_GAP_MS) return
        val pending = AppLog.pending(LOG_BATCH_SIZE)
        // With nothing to send it still refreshes the pending count shown in settings.
        if (pending.isEmpty()) {
            refreshLogState()
            return
        }
        val user = state.user
        // Logs recorded before any owner was set are claimed by the signed-in user.
        if (AppLog.ownerName() == null) {
            AppLog.setOwner(user.name)
        }
        // Logs recorded for another user are dropped instead of uploaded.
        if (AppLog.ownerName() != user.name) {
            AppLog.clear()
            refreshLogState()
            return
        }
        // Set before the network call suspends, so a concurrent caller sees it and returns.
        logUploadInFlight = true
        _state.update { it.copy(logUploading = true) }
        try {
            val batch = ClientLogBatch(
                settings.deviceId,
                platformName,
                APP_VERSION,
                pending.map { record ->
                    ClientLogEntry(record.timestamp, record.level, record.tag, record.message, record.detail, record.sessionId)
                }
            )
            val accepted = api.uploadLogs(batch)
            // Only ids from this batch are marked, so records logged during the upload stay
            // pending.
            AppLog.markUploaded(pending.map { it.id }.toSet())
            logUploadFailures = 0
            // Taken after the call returns, so the minimum gap counts from the end of the upload.
            lastLogUploadAt = currentTimeMillis()
            _state.update {
                it.copy(
                    pendingLogCount = AppLog.pendingCount(),
                    logUploading = false,
                    lastLogUploadAt = lastLogUploadAt,
                    message = if (force) "Diagnostics sent ($accepted entries)" else it.message,
                    messageIsError = if (force) false else it.messageIsError,
                    messageId = if (force) it.messageId + 1 else it.messageId
                )
            }
        } catch (t: Throwable) {
            if (t is ApiException && t.status == 404) {
                // Does not count as a failure and logs nothing; the flag alone stops every later
                // attempt.
                logUploadUnsupported = true
                _state.update {
                    it.copy(
                        pendingLogCount = AppLog.pendingCount(),
                        logUploading = false,
                        logUploadSupported = false,
                        message = if (force) "This server does not accept diagnostics yet" else it.message,
                        messageIsError = if (force) true else it.messageIsError,
                        messageId = if (force) it.messageId + 1 else it.messageId
                    )
                }
                return
            }
            // Batches the server rejects outright are not retried.
            val rejected = t is ApiException && REJECTED_LOG_STATUSES.contains(t.status)
            if (rejected) {
                AppLog.markUploaded(pending.map { it.id }.toSet())
            }
            // Counts toward the streak even when the batch was dropped as rejected.
            logUploadFailures++
            if (logUploadFailures == 1 || force) {
                AppLog.warn("logs", "Diagnostics upload failed: ${t.friendlyMessage()}", t)
            }
            // Set on failure too, so a failing server is retried no sooner than the throttle
            // allows unless forced.
            lastLogUploadAt = currentTimeMillis()
            _state.update {
                it.copy(
                    pendingLogCount = AppLog.pendingCount(),
                    logUploading = false,
                    message = if (force) "Diagnostics upload failed: ${t.friendlyMessage()}" else it.message,
                    messageIsError = if (force) true else it.messageIsError,
                    messageId = if (force) it.messageId + 1 else it.messageId
                )
            }
        } finally {
            logUploadInFlight = false
        }
    }

    /**
     * Reloads the new target and, if a query is typed, runs the search again against the new
     * mood's source.
     */
    fun selectSearchMood(moodId: String) {
        _state.update { it.copy(searchTargetMoodId = moodId) }
        loadSearchTarget(moodId)
        if (_state.value.searchQuery.isNotBlank()) search(_state.value.searchQuery)
    }

    /**
     * Each call increases the generation before launching, so only the reply to the latest call is
     * applied.
     */
    private fun loadSearchTarget(moodId: String) {
        val generation = ++searchTargetGeneration
        scope.launch {
            loadSearchTarget(generation, moodId)
        }
    }

    fun setSearchQuery(query: String) {
        _state.update { it.copy(searchQuery = query) }
        search(query)
    }

    /**
     * The previous job is cancelled before the blank check, so clearing the box also drops a
     * pending debounced search; a blank query clears results without contacting the server.
     */
    fun search(query: String, debounce: Boolean = true) {
        searchJob?.cancel()
        if (query.isBlank()) {
            _state.update { it.copy(searchResults = emptyList(), searching = false) }
            return
        }
        searchJob = scope.launch {
            runSearch(debounce, query)
        }
    }

    /**
     * After the add, the target mood is reloaded so the download markers on the search results
     * refresh. Failures here show a message without logging it, unlike message().
     */
    fun addSearchResult(result: SearchResult) {
        val target = _state.value.searchTargetMoodId
        if (target == null) {
            _state.update {
                it.copy(
                    message = "Choose a mood first",
                    messageIsError = true,
                    messageId = it.messageId + 1
                )
            }
            return
        }
        scope.launch {
            try {
                addSearchResult(result, target)
                loadSearchTarget(target)
            } catch (t: Throwable) {
                _state.update {
                    it.copy(
                        message = t.friendlyMessage(),
                        messageIsError = true,
                        messageId = it.messageId + 1
                    )
                }
            }
        }
    }

    /**
     * Returns silently without a target mood or with a blank URL. The success message appears at
     * once; any polling for a still-downloading song runs in the background.
     */
    fun addByUrl(url: String) {
        val s = _state.value
        val moodId = s.searchTargetMoodId ?: return
        if (url.isBlank()) return
        scope.launch {
            try {
                val result = api.addSong(moodId, url = url.trim())
                applyMoodDetail(result.detail)
                if (result.downloading) {
                    // The expected count is the reply's songCount plus one, e.g. 7 becomes 8;
                    // polling stops at 8 or more songs, on a failed fetch, or after DOWNLOAD_POLLS
                    // tries.
                    pollUntilSongCount(result.detail.mood.id, result.detail.mood.songCount + 1)
                }
                _state.update {
                    it.copy(
                        searchQuery = "",
                        searchResults = emptyList(),
                        message = if (result.downloading) "Downloading for ${result.detail.mood.name}" else "Added to ${result.detail.mood.name}",
                        messageIsError = false,
                        messageId = it.messageId + 1,
                    )
                }
            } catch (e: Throwable) {
                message(e)
            }
        }
    }

    /**
     * A blank description or query is sent as null. The new mood is appended to the list, selected
     * and opened; a failure only resets saving and shows the error.
     */
    fun createMood(
        name: String,
        description: String?,
        genres: List<String>,
        query: String?,
        source: String,
        collectionPercent: Int,
        recommendationCount: Int,
        recommendationRotationPlays: Int,
        refreshHours: Int,
    ) {
        scope.launch {
            _state.update { it.copy(saving = true) }
            try {
                val detail = api.createMood(
                    CreateMoodRequest(
                        name = name,
                        description = description?.ifBlank { null },
                        query = query?.ifBlank { null },
                        genres = genres,
                        source = source,
                        collectionPercent = collectionPercent,
                        recommendationCount = recommendationCount,
                        recommendationRotationPlays = recommendationRotationPlays,
                        refreshHours = refreshHours,
                    ),
                )
                cacheDetail(detail)
                _state.update {
                    it.copy(
                        saving = false,
                        moods = it.moods + detail.mood,
                        selectedMood = detail,
                        screen = Screen.MoodDetail,
                        knownSongs = it.knownSongs + detail.songMap(),
                        message = "Mood created",
                        messageIsError = false,
                        messageId = it.messageId + 1,
                    )
                }
            } catch (e: Throwable) {
                _state.update {
                    it.copy(
                        saving = false,
                        message = e.friendlyMessage(),
                        messageIsError = true,
                        messageId = it.messageId + 1,
                    )
                }
            }
        }
    }

    /**
     * No request is sent when the mood is not in the list or already uses that source. After the
     * change, an open search for this mood runs again at once without the debounce, so its results
     * come from the new source.
     */
    fun setMoodSource(moodId: String, source: String) {
        val s = _state.value
        val mood = s.moods.firstOrNull { it.id == moodId } ?: return
        if (mood.source == source) return
        scope.launch {
            try {
                val detail = api.updateMood(
                    moodId,
                    UpdateMoodRequest(source = source),
                )
                applyMoodDetail(detail)
                _state.update {
                    it.copy(
                        message = "Download source changed to ${sourceLabel(source)}",
                        messageIsError = false,
                        messageId = it.messageId + 1,
                    )
                }
                // Re-run the open search when it targets this mood.
                if (_state.value.searchTargetMoodId == moodId && _state.value.searchQuery.isNotBlank()) {
                    search(_state.value.searchQuery, debounce = false)
                }
            } catch (e: Throwable) {
                message(e)
            }
        }
    }

    /**
     * detail supplies only the mood id; the server's reply replaces the cached and displayed
     * detail through applyMoodDetail. A null description or query is sent as an empty string with
     * its clear flag set.
     */
    fun saveMood(
        detail: MoodDetail,
        name: String,
        description: String?,
        genres: List<String>,
        query: String?,
        source: String,
        collectionPercent: Int,
        recommendationCount: Int,
        recommendationRotationPlays: Int,
        refreshHours: Int,
    ) {
        scope.launch {
            _state.update { it.copy(saving = true) }
            try {
                // Blank description and query are flagged to be cleared on the server.
                val updated = api.updateMood(
                    detail.mood.id,
                    UpdateMoodRequest(
                        name = name,
                        description = description.orEmpty(),
                        clearDescription = description.isNullOrBlank(),
                        query = query.orEmpty(),
                        clearQuery = query.isNullOrBlank(),
                        genres = genres,
                        source = source,
                        collectionPercent = collectionPercent,
                        recommendationCount = recommendationCount,
                        recommendationRotationPlays = recommendationRotationPlays,
                        refreshHours = refreshHours,
                    ),
                )
                applyMoodDetail(updated)
                _state.update { it.copy(saving = false, message = "Saved", messageIsError = false, messageId = it.messageId + 1) }
            } catch (e: Throwable) {
                _state.update {
                    it.copy(
                        saving = false,
                        message = e.friendlyMessage(),
                        messageIsError = true,
                        messageId = it.messageId + 1,
                    )
                }
            }
        }
    }

    /**
     * The server deletion comes first; only if it succeeds is the mood removed from the offline
     * settings, the list and the cache. Downloaded song files are left in place.
     */
    fun deleteMood(id: String) {
        scope.launch {
            runCatching {
                api.deleteMood(id)
                if (id in settings.offlineMoods) {
                    settings = settings.copy(offlineMoods = settings.offlineMoods - id)
                    cache.saveSettings(settings)
                }
                _state.update { it.copy(screen = Screen.Moods, moods = it.moods.filterNot { m -> m.id == id }, selectedMood = null, offlineMoods = settings.offlineMoods, message = "Mood deleted", messageIsError = false, messageId = it.messageId + 1) }
                cacheDetailRemoval(id)
            }.onFailure(::message)
        }
    }

    /**
     * Refetches the mood after the removal instead of editing the local detail, so state shows the
     * server's view; a failure in either call shows one message.
     */
    fun removeSong(moodId: String, songId: String) {
        scope.launch {
            runCatching { api.removeSong(moodId, songId); val detail = api.mood(moodId); applyMoodDetail(detail); _state.update { s -> s.copy(message = "Removed from mood", messageIsError = false, messageId = s.messageId + 1) } }.onFailure(::message)
        }
    }

    /**
     * discovering works as a lock: while it is set, refresh, add and reject of recommendations
     * return early. The count in the message is the number of recommendations in the returned
     * detail.
     */
    fun refreshRecommendations() {
        val moodId = _state.value.selectedMood?.mood?.id ?: return
        if (_state.value.discovering) return
        scope.launch {
            _state.update { it.copy(discovering = true) }
            runCatching {
                val detail = api.refreshRecommendations(moodId)
                applyMoodDetail(detail)
                val active = detail.recommendations.size
                _state.update {
                    it.copy(
                        discovering = false,
                        message = if (active > 0) "$active recommendations" else "No recommendations yet",
                        messageIsError = false,
                        messageId = it.messageId + 1,
                    )
                }
            }.onFailure {
                _state.update { s -> s.copy(discovering = false) }
                message(it)
            }
        }
    }

    /** Rotates the selected mood's picks and reports how many new recommendations came back. */
    fun rotateRecommendations() {
        val moodId = _state.value.selectedMood?.mood?.id ?: return
        // Also refused while discovering is set.
        if (_state.value.rotatingPicks || _state.value.discovering) return
        scope.launch {
            _state.update { it.copy(rotatingPicks = true) }
            runCatching {
                val result = api.rotateRecommendations(moodId)
                // Only adopt the detail if the user is still on that mood.
                if (_state.value.selectedMood?.mood?.id == moodId) applyMoodDetail(result.detail)
                _state.update {
                    // Three outcomes: a partial swap with the server's error text, shown as an
                    // error; some new picks; or none available.
                    it.copy(
                        rotatingPicks = false,
                        message = when {
                            result.error != null -> "Swapped ${result.rotated} picks, but new ones failed: ${result.error}"
                            result.active > 0 -> "${result.active} new recommendations"
                            else -> "No different picks were available"
                        },
                        messageIsError = result.error != null,
                        messageId = it.messageId + 1,
                    )
                }
            }.onFailure {
                _state.update { s -> s.copy(rotatingPicks = false) }
                message(it)
            }
        }
    }

    /** Adds a recommendation to the selected mood; if its song isn't ready yet, waits for it to arrive. */
    fun addRecommendation(externalId: String) {
        val moodId = _state.value.selectedMood?.mood?.id ?: return
        if (_state.value.discovering) return
        scope.launch {
            _state.update { it.copy(discovering = true) }
            try {
                val decision = api.addRecommendation(moodId, externalId)
                applyMoodDetail(decision.detail)
                val song = decision.recommendation.song
                // A recommendation without a song is still being fetched by the server; polling
                // waits until the mood has one more song than in this reply.
                if (song == null) {
                    pollUntilSongCount(decision.detail.mood.id, decision.detail.mood.songCount + 1)
                }
                _state.update {
                    it.copy(
                        discovering = false,
                        message = if (song != null) {
                            "Added to ${decision.detail.mood.name}"
                        } else {
                            "Will be added when the download finishes"
                        },
                        messageIsError = false,
                        messageId = it.messageId + 1
                    )
                }
            } catch (t: Throwable) {
                _state.update { it.copy(discovering = false) }
                message(t)
            }
        }
    }

    /** Rejects a recommendation for the selected mood. */
    fun rejectRecommendation(externalId: String) {
        val moodId = _state.value.selectedMood?.mood?.id ?: return
        if (_state.value.discovering) return
        scope.launch {
            _state.update { it.copy(discovering = true) }
            try {
                val decision = api.rejectRecommendation(moodId, externalId)
                applyMoodDetail(decision.detail)
                _state.update {
                    it.copy(
                        discovering = false,
                        message = "Not interested",
                        messageIsError = false,
                        messageId = it.messageId + 1
                    )
                }
            } catch (t: Throwable) {
                _state.update { it.copy(discovering = false) }
                message(t)
            }
        }
    }

    /** Retries the download of a recommendation. */
    fun retryRecommendation(externalId: String) {
        val moodId = _state.value.selectedMood?.mood?.id ?: return
        scope.launch {
            try {
                val detail = api.retryRecommendation(moodId, externalId)
                applyMoodDetail(detail)
                _state.update {
                    it.copy(
                        message = "Retrying download",
                        messageIsError = false,
                        messageId = it.messageId + 1
                    )
                }
            } catch (t: Throwable) {
                message(t)
            }
        }
    }

    /**
     * A mood known to be empty is refused before any request. On success the session's queue
     * becomes the timeline from index 0 and the detail screen shows the playing mood. On failure
     * the mood's downloaded songs, if any, play shuffled without a session, so no events are
     * reported; reconnect attempts start in both failure cases.
     */
    fun playMood(moodId: String) {
        scope.launch {
            val state = _state.value
            val cachedMood = state.selectedMood?.takeIf { it.mood.id == moodId }
                ?: cache.load().moodDetails.firstOrNull { it.mood.id == moodId }
            // Only a detail can show that a mood is empty; with no detail at all the request is
            // still tried.
            if (cachedMood != null && cachedMood.songs.isEmpty()) {
                _state.update {
                    it.copy(
                        message = "Add at least one song before playing this mood",
                        messageIsError = true,
                        messageId = it.messageId + 1,
                    )
                }
                return@launch
            }
            runCatching {
                val session = api.startSession(moodId, QUEUE_BATCH)
                mergeSongs(session.queue)
                _state.update {
                    it.copy(loading = false, offline = false, screen = Screen.MoodDetail, session = session)
                }
                // The mood screen shows the mood that is playing.
                if (_state.value.selectedMood?.mood?.id != moodId) openMood(moodId)
                // The timeline is set after state holds the session, so the started report and the
                // prefetch inside setPlaybackTimeline can use it.
                setPlaybackTimeline(session.queue, 0)
            }
                .onFailure { error ->
                    val downloaded = cachedMood?.songs
                        ?.map { it.song }
                        ?.filter { it.id in state.downloads }
                        .orEmpty()
                    // downloads is read from the state captured before the request.
                    if (downloaded.isNotEmpty()) {
                        _state.update {
                            it.copy(
                                loading = false,
                                offline = true,
                                session = null,
                                message = "Server unreachable, playing downloads",
                                messageIsError = true,
                                messageId = it.messageId + 1,
                            )
                        }
                        setPlaybackTimeline(downloaded.shuffled(Random.Default), 0)
                        scheduleReconnect()
                    } else {
                        message(error)
                        scheduleReconnect()
                    }
                }
        }
    }

    /**
     * Closes the active server session first, so the single song plays with session null: nothing
     * is reported and no prefetch happens.
     */
    fun playSong(song: Song) {
        scope.launch {
            _state.value.session?.let { session -> api.closeSession(session.id) }
            mergeSongs(listOf(song))
            _state.update { it.copy(session = null) }
            setPlaybackTimeline(listOf(song), 0)
        }
    }

    /**
     * Indices are positions in the visible queue. The player is moved first, and the timeline
     * changes only if that succeeded, which keeps the two aligned. E.g. with trackIndex 4, moving
     * queue item 0 to 2 moves timeline position 5 to 7.
     */
    fun moveInQueue(fromIndex: Int, toIndex: Int) {
        val queue = _state.value.queue
        if (fromIndex !in queue.indices ||
            toIndex !in queue.indices ||
            fromIndex == toIndex
        ) return
        // The visible queue starts right after the current track in the timeline.
        val base = trackIndex + 1
        val playerMoved = runCatching {
            player.moveInQueue(base + fromIndex, base + toIndex)
        }.onFailure(::message).isSuccess
        if (!playerMoved) return
        timelineSongs = timelineSongs.toMutableList().apply {
            val moved = removeAt(base + fromIndex)
            add(base + toIndex, moved)
        }
        applyTimelineState()
        persistPlayback()
    }

    /**
     * Same alignment rule: the player removal must succeed before the timeline drops the song;
     * with trackIndex 2, queue index 0 removes timeline position 3.
     */
    fun removeFromQueue(index: Int) {
        if (index !in _state.value.queue.indices) return
        val timelineIndex = trackIndex + 1 + index
        runCatching { player.removeAt(timelineIndex) }
            .onFailure(::message)
            .onSuccess {
                timelineSongs = timelineSongs.filterIndexed { i, _ -> i != timelineIndex }
                applyTimelineState()
                persistPlayback()
            }
    }

    /**
     * playIndex moves the player; syncTimelineNow then reports completed for the old song and
     * started for the new one, and realigns trackIndex.
     */
    fun playFromQueue(index: Int) {
        if (index !in _state.value.queue.indices) return
        player.playIndex(trackIndex + 1 + index)
        syncTimelineNow()
        startPolling()
    }

    /** Reorders the songs still to come, in the timeline and the player alike. */
    fun toggleShuffle() {
        // Builds a shuffled order, then for each position i finds that song in the current queue
        // from i onward and moves it to i; when every move succeeds the queue ends in the shuffled
        // order. Each move goes through moveInQueue, so it also moves the song in the player.
        _state.value.queue.shuffled().forEachIndexed { i, song -> moveInQueue(_state.value.queue.drop(i).indexOf(song) + i, i) }
    }

    /** While on, the current song starts again each time it ends. */
    fun toggleRepeat() {
        repeatCurrent = !repeatCurrent
    }

    /**
     * Null, zero or negative minutes cancel the timer; e.g. 15 gives 900 seconds.
     */
    fun setSleepTimer(minutes: Int?) {
        val seconds = minutes?.takeIf { it > 0 }?.times(60L)
        setSleepCountdown(seconds, atTrackEnd = false)
    }

    /**
     * Counts down the rest of the current song minus half a second, at least 1 s, with atTrackEnd
     * set so advanceAtEnd can stop at the song's end. E.g. duration 200 at position 150.2 gives
     * 49.8 − 0.5 = 49.3, truncated to 49. If nothing remains, it pauses at once without a timer.
     */
    fun setSleepAfterTrack() {
        val s = _state.value
        if (s.current == null) return
        val remaining = (s.durationSeconds - s.positionSeconds).coerceAtLeast(0.0)
        if (remaining <= 0.0) {
            player.pause()
            _state.update { it.copy(playing = false) }
            return
        }
        setSleepCountdown((remaining - 0.5).toLong().coerceAtLeast(1), atTrackEnd = true)
    }

    /**
     * Sets both the player's own sleep timer and a one-second countdown coroutine that updates
     * state and calls endSleepTimer at zero. The remaining count lives in a LongRef shared with
     * that countdown. Any earlier countdown is cancelled first.
     */
    private fun setSleepCountdown(seconds: Long?, atTrackEnd: Boolean) {
        sleepJob?.cancel()
        sleepJob = null
        if (seconds != null && seconds > 0) {
            player.scheduleSleepTimer(seconds)
            val remaining = Ref.LongRef().apply { element = seconds }
            _state.update { it.copy(sleepTimerRemainingSeconds = remaining.element, sleepAtTrackEnd = atTrackEnd) }
            // A cancelled countdown returns without ending the timer, so replacing or clearing the
            // timer never pauses playback.
            sleepJob = scope.launch { runSleepCountdown(this, remaining) }
        } else {
            player.scheduleSleepTimer(null)
            _state.update { it.copy(sleepTimerRemainingSeconds = null, sleepAtTrackEnd = false) }
        }
    }

    /**
     * Pauses, stops polling and saves the position so the next launch resumes from here. A message
     * is shown only if something was playing.
     */
    internal fun endSleepTimer() {
        val wasPlaying = _state.value.playing
        player.pause()
        pollJob?.cancel()
        persistPlayback()
        _state.update {
            it.copy(
                sleepTimerRemainingSeconds = null,
                sleepAtTrackEnd = false,
                playing = false,
                message = if (wasPlaying) "Sleep timer: playback paused" else null,
                messageId = if (wasPlaying) it.messageId + 1 else it.messageId,
            )
        }
    }

    /**
     * Pausing cancels polling and saves the snapshot. Playing resumes the loaded player when
     * playback has started and its queue is not empty, restarting the current index from 0 if the
     * player had finished. Otherwise, as after a restored launch, it rebuilds the player queue
     * from the timeline or the current song. A position in the last second is not kept, e.g. 179.5
     * of 180 restarts from 0.
     */
    fun togglePlayPause() {
        val state = _state.value
        if (state.current == null && timelineSongs.isEmpty()) return
        if (state.playing) {
            player.pause()
            pollJob?.cancel()
            _state.update { it.copy(playing = false) }
            persistPlayback()
        } else {
            val resumeAt = state.positionSeconds.takeIf { pos ->
                !player.isFinished() && pos < state.durationSeconds - 1.0
            }
            val seekSeconds = resumeAt?.coerceAtLeast(0.0) ?: 0.0
            if (playbackStarted && player.queueSize() != 0) {
                if (player.isFinished()) {
                    player.playIndex(trackIndex, seekSeconds)
                } else {
                    player.resume()
                }
                _state.update { it.copy(playing = true, positionSeconds = seekSeconds) }
                startPolling()
            } else {
                val songs = timelineSongs.ifEmpty { listOfNotNull(state.current) }
                if (songs.isEmpty()) return
                setPlaybackTimeline(
                    songs = songs,
                    index = trackIndex.coerceIn(songs.indices),
                    startAtSeconds = seekSeconds,
                )
            }
        }
    }

    /**
     * Reports skipped at the current position before moving. With a session and no song left in
     * the timeline, more tracks are fetched first so there is something to skip to.
     */
    fun skip() {
        val state = _state.value
        state.current?.let {
            report("skipped", it.id, state.positionSeconds.toInt())
        }
        // The player's completion callback must not advance a second time
        suppressCompletion = true
        // At the end of the loaded timeline, more songs are fetched before skipping
        if (trackIndex + 1 >= timelineSongs.size && state.session != null) {
            fetchMoreThenSkip()
            return
        }
        player.skipToNext()
        syncTimelineNow()
        startPolling()
    }

    /**
     * suppressCompletion keeps the song that was left from being reported as completed.
     */
    fun previous() {
        if (_state.value.current == null) {
            return
        }
        suppressCompletion = true
        player.skipToPrevious(2.0)
        syncTimelineNow()
        startPolling()
    }

    /**
     * Does nothing when the player cannot seek. Negative targets clamp to 0; a player error
     * becomes a message and leaves the state's position unchanged.
     */
    fun seekTo(seconds: Double) {
        if (!player.canSeek) {
            return
        }
        val target = seconds.coerceAtLeast(0.0)
        try {
            player.seekTo(target)
            _state.update { it.copy(positionSeconds = target) }
            persistPlayback()
        } catch (t: Throwable) {
            message(t)
        }
    }

    fun addCurrentToMood(targetMoodId: String?) {
        val state = _state.value
        val song = state.current ?: return
        val session: Session? = state.session
        scope.launch {
            // The session is captured before launching; a null target adds to the session's mood.
            runCatching { addCurrentToMood(targetMoodId, session, song) }
                .onFailure { message(it) }
        }
    }

    /**
     * Deleting a download does not remove the song from offline moods, so the next sync fetches it
     * again, as the message says.
     */
    fun toggleDownload(song: Song) {
        if (_state.value.downloads.contains(song.id)) {
            storage.deleteDownload(song.id)
            _state.update { current ->
                current.copy(
                    downloads = storage.listDownloads().keys,
                    message = if (settings.offlineMoods.isEmpty()) {
                        "Download removed"
                    } else {
                        "Download removed; offline moods restore it on the next sync"
                    },
                    messageIsError = false,
                    messageId = current.messageId + 1L
                )
            }
            return
        }
        downloadSong(song, true)
    }

    /**
     * Skips songs already downloaded or in progress. A null path means the platform cannot
     * download, which is not retried. Each success calls syncOfflineMoods, so offline syncing runs
     * as a chain that fills the free slots as each download ends.
     */
    private fun downloadSong(song: Song, announce: Boolean) {
        val s = _state.value
        if (song.id in s.downloads || song.id in s.downloading) return
        val generation = dataGeneration
        scope.launch {
            _state.update { it.copy(downloading = it.downloading + song.id) }
            var lastError: Throwable? = null
            // Up to three attempts, waiting a little longer after each failure.
            repeat(DOWNLOAD_ATTEMPTS) { attempt ->
                try {
                    val path = api.downloadTo(song.id) { saveDownloadedSong(song, it) }
                    if (path != null) {
                        // Artwork is fetched only when a file was written, and is best effort: an
                        // empty or failed cover leaves the song without artwork.
                        runCatching { api.cover(song.id, 320) }.getOrNull()
                            ?.takeIf { it.isNotEmpty() }
                            ?.let {
                                runCatching { storage.saveArtwork(song.id, it) }
                            }
                    }
                    // Checked after the download and cover: a logout or new login in between
                    // deletes the file so it does not carry over to the next account.
                    if (generation != dataGeneration) {
                        storage.deleteDownload(song.id)
                        return@launch
                    }
                    if (path == null) {
                        offlineFailed += song.id
                        _state.update { it.copy(downloading = it.downloading - song.id) }
                        if (announce) {
                            _state.update {
                                it.copy(
                                    message = "Downloads are not available on this platform",
                                    messageIsError = true,
                                    messageId = it.messageId + 1,
                                )
                            }
                        }
                        return@launch
                    }
                    _state.update { st ->
                        st.copy(
                            downloads = storage.listDownloads().keys,
                            downloading = st.downloading - song.id,
                            message = if (announce) "Downloaded ${song.title}" else st.message,
                            messageIsError = if (announce) false else st.messageIsError,
                            messageId = if (announce) st.messageId + 1 else st.messageId,
                        )
                    }
                    offlineFailed -= song.id
                    syncOfflineMoods()
                    return@launch
                } catch (t: Throwable) {
                    lastError = t
                    if (attempt < 2) delay(1_000L * (attempt + 1))
                }
            }
            // All attempts failed: the song leaves downloading and is marked failed, so offline
            // sync will not pick it again until the marks are cleared.
            _state.update { it.copy(downloading = it.downloading - song.id, downloads = storage.listDownloads().keys) }
            lastError?.let {
                offlineFailed += song.id
                AppLog.warn("download", "Download failed: ${it.friendlyMessage()}", it)
            }
            // A download the user started shows the error, or a generic one if none was caught; a
            // background sync shows an offline-sync error only when an exception was caught.
            if (announce) message(lastError ?: IllegalStateException("Download failed"))
            else lastError?.let { t -> _state.update { it.copy(message = "Offline sync failed: ${t.friendlyMessage()}", messageIsError = true, messageId = it.messageId + 1) } }
            // Continues with the remaining songs of the offline moods even after this one failed.
            syncOfflineMoods()
        }
    }

    /**
     * Runs only when offline moods are set and the network is unmetered. Takes songs from the
     * selected mood and from cached details of offline moods, and starts background downloads for
     * as many as there are free slots out of OFFLINE_PARALLEL, skipping songs already downloaded,
     * in flight or failed; e.g. with one download running, two more start.
     */
    private fun syncOfflineMoods() {
        if (settings.offlineMoods.isEmpty() || !isUnmeteredNetwork()) return
        // The selected mood comes first, so its songs download before those of other moods.
        val cached = (_state.value.selectedMood?.let(::listOf).orEmpty() + cache.load().moodDetails)
            .distinctBy { it.mood.id }
            .filter { it.mood.id in settings.offlineMoods }
            .flatMap { detail -> detail.songs.map { it.song } }
        // At most three downloads run at the same time.
        val slots = (OFFLINE_PARALLEL - _state.value.downloading.size).coerceAtLeast(0)
        if (slots == 0) return
        val queue = cached.asSequence()
            .filter { it.id !in _state.value.downloads && it.id !in _state.value.downloading && it.id !in offlineFailed }
            .distinctBy { it.id }
            .take(slots)
        queue.forEach { downloadSong(it, announce = false) }
    }
    /**
     * Deletes every file storage lists, not only those of offline moods; offline moods download
     * theirs again on the next sync.
     */
    fun clearDownloads() {
        storage.listDownloads().keys.forEach { storage.deleteDownload(it) }
        _state.update { it.copy(downloads = emptySet(), message = "Downloads cleared", messageIsError = false, messageId = it.messageId + 1) }
    }
    suspend fun cover(songId: String): ByteArray? = api.cover(songId, 320)
    suspend fun image(url: String?): ByteArray? = url?.let { api.image(it) }
    fun storageBytes(): Long = storage.storageUsedBytes()
    fun canSeek(): Boolean = player.canSeek
    fun supportsCrossfade(): Boolean = player.supportsCrossfade
    fun clearMessage() {
        _state.update { it.copy(message = null) }
    }
    fun dismissOffline() {
        _state.update { it.copy(offline = false) }
    }
    /**
     * Flushes logs and saves the playback snapshot before stopping the jobs and releasing the
     * player and HTTP client, so the saved position is the last one the store saw.
     */
    fun release() {
        logUploadJob?.cancel()
        AppLog.flushNow()
        persistPlayback()
        pollJob?.cancel()
        refreshJob?.cancel()
        sleepJob?.cancel()
        reconnectJob?.cancel()
        searchJob?.cancel()
        player.release()
        api.close()
    }
    /**
     * Replaces the whole timeline and player queue. The generation increase makes pending prefetch
     * or end-of-timeline fetches drop their results, and fetching is reset so a new prefetch can
     * start. State is updated before the player gets the tracks; if setQueue throws, state shows
     * the new timeline as not playing, and polling, saving and the started report are skipped.
     */
    private fun setPlaybackTimeline(songs: List<Song>, index: Int, startAtSeconds: Double = 0.0) {
        if (songs.isEmpty()) return
        playbackGeneration++
        fetching = false
        suppressCompletion = false
        timelineSongs = songs
        // An out-of-range index is clamped, e.g. 5 with three songs starts at 2.
        trackIndex = index.coerceIn(songs.indices)
        applyTimelineState()
        val tracks = buildTracks(songs)
        runCatching { player.setQueue(tracks, trackIndex, startAtSeconds) }
            .onFailure { throwable ->
                AppLog.error("playback", "Timeline failed: ${throwable.message ?: "unknown error"}", throwable)
                _state.update { it.copy(playing = false, pendingLogCount = AppLog.pendingCount(), message = "Playback failed: ${throwable.message ?: "unknown error"}", messageIsError = true, messageId = it.messageId + 1) }
                return
            }
        playbackStarted = true
        pollTicks = 0
        _state.update { it.copy(playing = true, positionSeconds = startAtSeconds.coerceAtLeast(0.0)) }
        startPolling()
        persistPlayback()
        // Sent only while a session exists; the position is the start offset in whole seconds.
        report("started", timelineSongs.getOrNull(trackIndex)?.id, startAtSeconds.toInt())
        // The queue is now the rest of the new timeline, so a short session queue triggers a fetch
        // right away.
        if (_state.value.queue.size < QUEUE_PREFETCH_AT) prefetch()
    }
    /**
     * Prefers a downloaded file over the stream URL and marks the track local to match. gainDb is
     * passed only while normalization is on.
     */
    private fun buildTracks(songs: List<Song>): List<PlaybackTrack> = songs.map { song ->
        val local = storage.downloadPath(song.id)
        PlaybackTrack(
            song = song,
            source = local ?: api.streamUrl(song.id),
            local = local != null,
            artworkUri = api.coverUrl(song.id),
            artworkBytes = storage.artworkBytes(song.id),
            gainDb = song.gainDb.takeIf { _state.value.normalizationEnabled },
        )
    }
    /**
     * Used after explicit jumps. A player index outside the timeline is ignored. On a change it
     * reports completed for the old song unless that is suppressed, then started for the new one
     * at position 0. suppressCompletion is cleared in both branches, so it only ever covers one
     * switch.
     */
    private fun syncTimelineNow() {
        val index = player.currentIndex()
        if (index < 0 || index >= timelineSongs.size) return
        if (index != trackIndex) {
            timelineSongs.getOrNull(trackIndex)?.let {
                // The position in state is still the old song's last polled value, because state
                // is refreshed only below.
                if (!suppressCompletion) report("completed", it.id, _state.value.positionSeconds.toInt())
            }
            suppressCompletion = false
            trackIndex = index
            report("started", timelineSongs.getOrNull(index)?.id, 0)
        } else suppressCompletion = false
        applyTimelineState()
        _state.update { it.copy(playing = player.isPlaying(), positionSeconds = player.positionSeconds().coerceAtLeast(0.0)) }
    }
    /**
     * Derives queue, history and current from timelineSongs and trackIndex; the clamp applies only
     * to this read and is not written back. Duration prefers the player's positive value, then the
     * song's metadata, then the previous value. E.g. timeline A, B, C, D with trackIndex 1 gives
     * history [A], current B, queue [C, D].
     */
    internal fun applyTimelineState() {
        val index = trackIndex.coerceIn(0, (timelineSongs.size - 1).coerceAtLeast(0))
        val current = timelineSongs.getOrNull(index)
        _state.update {
            it.copy(
                queue = timelineSongs.drop(index + 1),
                history = timelineSongs.take(index),
                current = current,
                durationSeconds = player.durationSeconds().takeIf { duration -> duration > 0 } ?: current?.duration?.toDouble() ?: it.durationSeconds,
            )
        }
    }
    /**
     * Appends the fetched batch to both the timeline and the player before skipping, so the skip
     * lands on the first new song. A failed fetch only shows a message and does not skip; an empty
     * batch skips anyway.
     */
    private fun fetchMoreThenSkip() {
        val currentSession = _state.value.session ?: return
        val generation = playbackGeneration
        scope.launch {
            val more = runCatching { api.nextTracks(currentSession.id, QUEUE_BATCH) }
                .getOrElse { throwable ->
                    message(throwable)
                    return@launch
                }
            runCatching {
                // Drop the result if the timeline or the session changed meanwhile.
                if (generation != playbackGeneration || _state.value.session?.id != currentSession.id) return@launch
                if (more.isEmpty()) {
                    player.skipToNext()
                    return@launch
                }
                mergeSongs(more)
                timelineSongs += more
                player.appendToQueue(buildTracks(more))
                // Extends the visible queue directly instead of recomputing it from the timeline.
                _state.update { it.copy(queue = it.queue + more) }
                player.skipToNext()
                startPolling()
            }.onFailure(::message)
        }
    }

    /**
     * 距末尾 [QUEUE_PREFETCH_AT] 首以内时调一次 nextTracks；
     * fetching 标志避免连发
     */
    private fun prefetch() {
        // Without a session there is nothing to fetch from, as in offline or single-song playback.
        val s = _state.value.session ?: return
        if (fetching) return
        fetching = true
        val sessionId = s.id
        val generation = playbackGeneration
        scope.launch {
            try {
                val more = api.nextTracks(sessionId, QUEUE_BATCH)
                // 异步结果返回时若会话已切/停，整条丢弃 ——
                // 否则会把旧会话的 track 混入正在播放的（已切换的）模式 / 歌单。
                if (generation != playbackGeneration) return@launch
                val live = _state.value.session
                if (live?.id == sessionId && more.isNotEmpty()) {
                    mergeSongs(more)
                    // 同步喂给播放器：末尾追加
                    timelineSongs = timelineSongs + more
                    player.appendToQueue(buildTracks(more))
                    _state.update { it.copy(queue = it.queue + more) }
                }
            } catch (_: Throwable) {
                // 续歌失败不打扰用户
            } finally {
                // Cleared even when the result was dropped, so the next poll below the threshold
                // tries again.
                fetching = false
            }
        }
    }

    /**
     * 400ms 间隔轮询播放器状态：position / duration / 当前索引 / 是否播完 / 续歌。
     * 自控循环，current 为空跳出。
     */
    internal fun startPolling() {
        pollJob?.cancel()
        pollJob = scope.launch {
            // Nothing to poll without a current song; clearing pollJob lets a later call start a
            // new loop.
            if (!isActive || _state.value.current == null) {
                pollJob = null
                return@launch
            }
            delay(STATE_POLL_MS)
            while (true) {
                // currentIndex 变了说明播放器已切到另一首
                val nowIdx = player.currentIndex()
                // Only indices that exist in the timeline count as a switch. This keeps trackIndex
                // aligned with timelineSongs.
                // With repeat on, a song that runs on into the next one starts again instead.
                if (repeatCurrent && !suppressCompletion && nowIdx == trackIndex + 1) player.playIndex(trackIndex)
                else if (nowIdx != trackIndex && nowIdx in timelineSongs.indices) {
                    timelineSongs.getOrNull(trackIndex)?.let { prev ->
                        // suppressCompletion：该曲的 completed 已在 advanceAtEnd 中上报过，
                        // 这里只跳过上报，不跳过状态更新。
                        if (!suppressCompletion) report("completed", prev.id, _state.value.positionSeconds.toInt())
                    }
                    suppressCompletion = false
                    trackIndex = nowIdx
                    val started = timelineSongs.getOrNull(nowIdx)
                    report("started", started?.id, 0)
                }

                // While the player reports no duration, the song's metadata and then the last
                // known value are used.
                val pos = player.positionSeconds()
                val dur = player.durationSeconds().takeIf { it > 0 }
                    ?: timelineSongs.getOrNull(trackIndex)?.duration?.toDouble()
                    ?: _state.value.durationSeconds
                // State is rebuilt from the timeline on every tick, which keeps the UI in step
                // after an index change found above.
                _state.update {
                    val cur = timelineSongs.getOrNull(trackIndex) ?: it.current
                    val queue = timelineSongs.drop(trackIndex + 1)
                    val previous = timelineSongs.take(trackIndex)
                    it.copy(
                        current = cur,
                        queue = queue,
                        history = previous,
                        playing = player.isPlaying(),
                        positionSeconds = pos.coerceAtLeast(0.0),
                        durationSeconds = dur
                    )
                }

                pollTicks++
                if (pollTicks >= POSITION_SAVE_EVERY_TICKS) {
                    pollTicks = 0
                    persistPlayback()
                }

                // When the player has finished, advanceAtEnd decides what comes next, and false
                // ends the loop. Otherwise a short remaining queue calls prefetch on every tick,
                // which returns early while a fetch is pending.
                if (player.isFinished()) {
                    val reason = advanceAtEnd()
                    if (!reason) break
                } else if (_state.value.queue.size < QUEUE_PREFETCH_AT) {
                    prefetch()
                }
                // current becomes null after stopPlayback, which also ends the loop.
                if (!isActive || _state.value.current == null) break
                delay(STATE_POLL_MS)
            }
            pollJob = null
        }
    }

    /**
     * 当前段已播完 —— 优先按定时器意图和本地时间线处理；本地时间线耗尽后才去后端拿新歌。
     * 返回 false 视为播放结束，调用方应停 polling。
     */
    private suspend fun advanceAtEnd(): Boolean {
        if (fetching) {
            // 同时已有一次续队在飞 → 等它返回再判
            delay(500)
            return true
        }
        // Sleep-at-track-end takes priority over repeat and the queue: the finished song is
        // reported and playback pauses.
        if (_state.value.sleepAtTrackEnd) {
            val cur = timelineSongs.getOrNull(trackIndex)
            report("completed", cur?.id, _state.value.positionSeconds.toInt())
            // 本段播完即停：取消倒计时、清标记
            sleepJob?.cancel(); sleepJob = null
            player.scheduleSleepTimer(null)
            player.pause()
            _state.update { it.copy(playing = false, sleepTimerRemainingSeconds = null, sleepAtTrackEnd = false) }
            return false
        }
        // Repeat replays the current index without reporting completed.
        if (repeatCurrent) {
            player.playIndex(trackIndex)
            return true
        }
        if (trackIndex + 1 < timelineSongs.size) {
            // 本地时间线还有歌 → 播放下一项
            val cur = timelineSongs.getOrNull(trackIndex)
            report("completed", cur?.id, _state.value.positionSeconds.toInt())
            // completed 已在此上报，轮询检测到切歌时不再重复上报
            suppressCompletion = true
            player.playIndex(trackIndex + 1)
            return true
        }

        // Without a session, as for a single song or offline downloads, the end of the timeline
        // ends playback.
        val s = _state.value.session
        if (s == null) {
            val cur = timelineSongs.getOrNull(trackIndex)
            report("completed", cur?.id, _state.value.positionSeconds.toInt())
            _state.update { it.copy(playing = false) }
            return false
        }

        // 本地时间线已耗尽，向后端请求下一批
        val generation = playbackGeneration
        // A failed fetch counts as an empty batch and ends playback below.
        val more = runCatching { api.nextTracks(s.id, QUEUE_BATCH) }.getOrDefault(emptyList())
        // A timeline set while waiting replaces this one, so nothing is appended and this loop
        // ends.
        if (generation != playbackGeneration) return false
        val live = _state.value.session
        if (live?.id != s.id) return false
        if (more.isEmpty()) {
            val cur = timelineSongs.getOrNull(trackIndex)
            report("completed", cur?.id, _state.value.positionSeconds.toInt())
            _state.update { it.copy(playing = false) }
            return false
        }

        mergeSongs(more)
        // newIdx is the first appended song's index, e.g. a 12-song timeline receives the batch
        // from index 12 and plays 12.
        val newIdx = timelineSongs.size
        timelineSongs = timelineSongs + more
        player.appendToQueue(buildTracks(more))

        val cur = timelineSongs.getOrNull(trackIndex)
        report("completed", cur?.id, _state.value.positionSeconds.toInt())

        // The poll loop will see the jump to newIdx and must not report completed a second time.
        suppressCompletion = true
        applyTimelineState()
        _state.update { it.copy(playing = true) }
        player.playIndex(newIdx)
        return true
    }

    /**
     * Each event is sent in its own coroutine and only while a session exists; a null song id
     * sends nothing.
     */
    private fun report(type: String, songId: String?, position: Int) {
        val s = _state.value.session ?: return
        songId?.let { scope.launch { api.reportEvents(s.id, listOf(PlaybackEvent(it, type, position))) } }
    }

    /**
     * Cancels polling, the sleep countdown and reconnect, empties the timeline and player, clears
     * playback state and deletes the saved snapshot, so the next launch has nothing to resume.
     */
    private fun stopPlayback() {
        pollJob?.cancel()
        pollJob = null
        sleepJob?.cancel()
        sleepJob = null
        reconnectJob?.cancel()
        playbackStarted = false
        timelineSongs = emptyList()
        trackIndex = 0
        player.scheduleSleepTimer(null)
        player.stop()
        _state.update {
            it.copy(
                session = null,
                queue = emptyList(),
                current = null,
                history = emptyList(),
                playing = false,
            )
        }
        cache.savePlayback(null)
    }

    /**
     * Replaces any cached detail of the same mood and appends the new one at the end; cache errors
     * are swallowed so they never fail the caller.
     */
    private fun cacheDetail(detail: MoodDetail) {
        runCatching {
            val cached = cache.load()
            cache.save(cached.copy(moodDetails = cached.moodDetails.filterNot { it.mood.id == detail.mood.id } + detail))
        }
    }

    private fun cacheDetailRemoval(moodId: String) {
        runCatching {
            val cached = cache.load()
            cache.save(cached.copy(moodDetails = cached.moodDetails.filterNot { it.mood.id == moodId }))
        }
    }

    /**
     * Handles every fresh mood detail from the server. It updates the cache, the selected detail
     * only if that mood is open, the summary in the mood list and known songs. When this mood is
     * the search target, it also sets the download markers keyed by downloadKey. It ends with an
     * offline sync, so any detail refresh may start background downloads.
     */
    internal fun applyMoodDetail(detail: MoodDetail) {
        cacheDetail(detail)
        _state.update { s ->
            s.copy(
                selectedMood = if (s.selectedMood?.mood?.id == detail.mood.id) detail else s.selectedMood,
                moods = s.moods.map { if (it.id == detail.mood.id) detail.mood else it },
                knownSongs = s.knownSongs + detail.songMap(),
                searchDownloads = if (s.searchTargetMoodId == detail.mood.id) {
                    detail.downloads.associateBy { downloadKey(it.source, it.externalId) }
                } else {
                    s.searchDownloads
                },
            )
        }
        syncOfflineMoods()
    }

    /**
     * A song whose id is already known replaces the earlier entry.
     */
    private fun mergeSongs(songs: Collection<Song>) {
        if (songs.isEmpty()) {
            return
        }
        _state.update { s -> s.copy(knownSongs = s.knownSongs + songs.associateBy { song -> song.id }) }
    }

    /**
     * Refreshes the mood every DOWNLOAD_POLL_MS until the download matched by key is missing or no
     * longer active, a fetch fails, or DOWNLOAD_POLLS tries pass; the first wait comes before the
     * first fetch.
     */
    internal fun pollDownload(moodId: String, key: String) {
        scope.launch {
            repeat(DOWNLOAD_POLLS) {
                delay(DOWNLOAD_POLL_MS)
                val detail = runCatching { api.mood(moodId) }.getOrNull() ?: return@launch
                applyMoodDetail(detail)
                // Keep polling only while the first download with this key is still active.
                val status = detail.downloads.firstOrNull { downloadKey(it.source, it.externalId) == key }
                if (status == null || !status.active) {
                    return@launch
                }
            }
        }
    }

    /**
     * Logs the error with the server's request id appended when the error carries one, shows the
     * friendly message without that id, and starts an upload so the warning reaches the server
     * soon; that upload still obeys the throttle.
     */
    internal fun message(t: Throwable) {
        val requestId = (t as? ApiException)?.requestId?.let { " [request $it]" } ?: ""
        AppLog.warn("app", t.friendlyMessage() + requestId, t)
        _state.update { it.copy(message = t.friendlyMessage(), messageId = it.messageId + 1, pendingLogCount = AppLog.pendingCount(), messageIsError = true) }
        // 实时上报失败的操作。
        scope.launch { uploadLogs() }
    }

    /**
     * Stops at the first failed fetch instead of retrying it.
     */
    private fun pollUntilSongCount(moodId: String, expectedAtLeast: Int) {
        scope.launch {
            repeat(DOWNLOAD_POLLS) {
                delay(DOWNLOAD_POLL_MS)
                val detail = runCatching { api.mood(moodId) }.getOrNull()
                if (detail == null) {
                    return@launch
                }
                applyMoodDetail(detail)
                if (detail.songs.size >= expectedAtLeast) {
                    return@launch
                }
            }
        }
    }

    /**
     * Saves what state shows rather than the timeline; bootstrap rebuilds the timeline from these
     * lists. Cache errors are ignored.
     */
    private fun persistPlayback() {
        val s = _state.value
        runCatching { cache.savePlayback(PlaybackSnapshot(s.session, s.queue, s.current, s.history, s.positionSeconds)) }
    }
    /**
     * At most one loop runs. It calls refreshAllNow silently while offline; a successful refresh
     * clears offline and ends it, and so does dismissOffline, because the loop condition reads
     * offline.
     */
    private fun scheduleReconnect() {
        if (reconnectJob?.isActive == true) return
        reconnectJob = scope.launch {
            var delayMs = RECONNECT_INITIAL_MS
            while (isActive && _state.value.offline) {
                delay(delayMs)
                refreshAllNow(true)
                if (!_state.value.offline) return@launch
                delayMs = minOf(delayMs * 2, RECONNECT_MAX_MS)
            }
        }
    }

    /**
     * A null current returns the history unchanged; e.g. a full history plus a new current drops
     * the oldest entry.
     */
    private fun pushHistory(history: List<Song>, current: Song?): List<Song> {
        if (current == null) return history
        // 只保留最近的 50 首歌曲，超出后最旧的条目会被淘汰。
        return (history + current).takeLast(MAX_HISTORY)
    }
}
