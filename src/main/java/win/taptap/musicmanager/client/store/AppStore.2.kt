package win.taptap.musicmanager.client.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import win.taptap.musicmanager.client.api.ApiClient
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.api.configuredHttpClient
import win.taptap.musicmanager.client.createAudioPlayer
import win.taptap.musicmanager.client.data.AppCache
import win.taptap.musicmanager.client.data.AppStorage
import win.taptap.musicmanager.client.data.ClientSettings
import win.taptap.musicmanager.client.data.SessionState
import win.taptap.musicmanager.client.logging.AppLog
import win.taptap.musicmanager.client.platformEngine
import win.taptap.musicmanager.client.platformName
import win.taptap.musicmanager.client.platformStorage
import win.taptap.musicmanager.client.playback.AudioPlayer

class AppStore(
    private val scope: CoroutineScope,
    private val api: ApiClient = ApiClient(configuredHttpClient(platformEngine())),
    private val storage: AppStorage = platformStorage(),
    private val player: AudioPlayer = createAudioPlayer(),
    private val cache: AppCache = AppCache(storage)
) {
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()

    private var settings = ClientSettings()
    private val offlineFailed = mutableSetOf<String>()
    private var loggingOut = false
    private var fetching = false
    private var playbackStarted = false
    private var reconnectJob: Job? = null
    private var searchJob: Job? = null
    private var refreshJob: Job? = null
    private var logUploadJob: Job? = null
    private var pollJob: Job? = null
    private var sleepJob: Job? = null
    private var dataGeneration = 0
    private var moodRequestGeneration = 0
    private var searchTargetGeneration = 0
    private var trackIndex = 0
    private var timelineSongs: List<Song> = emptyList()
    private var playbackGeneration = 0
    private var pollTicks = 0
    private var lastLogUploadAt = 0L
    private var logUploadFailures = 0
    private var logUploadUnsupported = false
    private var logUploadInFlight = false
    private var suppressCompletion = false

    init {
        AppLog.attach(storage, scope)
        startLogUploader()
        bootstrap()
    }

    fun bootstrap() {
        scope.launch {
            val session = cache.loadSession()
            val cached = cache.load()
            val playback = cache.loadPlayback()
            val loadedSettings = cache.loadSettings()
            // A blank device id is replaced once and persisted, so later launches reuse the same
            // id.
            settings = if (loadedSettings.deviceId.isBlank()) {
                loadedSettings.copy(deviceId = newDeviceId()).also { cache.saveSettings(it) }
            } else {
                loadedSettings
            }
            player.setCrossfadeSeconds(settings.crossfadeSeconds)
            val restoredSong = playback?.current
            // Timeline order: history, then the current song, then the queue.
            val restoredTimeline = if (playback != null) {
                playback.history + listOfNotNull(playback.current) + playback.queue
            } else {
                emptyList()
            }
            timelineSongs = restoredTimeline
            // The current song's index in the timeline equals the history length. For example, 3
            // history songs, a current song and 2 queued songs give a timeline of 6 with index 3
            // on the current song. With no current song, the same index lands on the first queued
            // song.
            trackIndex = playback?.history?.size ?: 0
            _state.update {
                it.copy(
                    isRestoring = false,
                    moods = cached.moods,
                    selectedMood = cached.moodDetails.firstOrNull(),
                    songById = songMap(cached.moodDetails, playback),
                    playingSession = playback?.session,
                    queue = playback?.queue.orEmpty(),
                    history = playback?.history.orEmpty(),
                    currentSong = restoredSong,
                    currentPosition = playback?.positionSeconds ?: 0.0,
                    currentDuration = restoredSong?.duration ?: 0.0,
                    downloads = storage.listDownloads().keys,
                    offlineMoods = loadedSettings.offlineMoods,
                    normalizationEnabled = settings.normalizationEnabled,
                    crossfadeSeconds = settings.crossfadeSeconds,
                    diagnosticsEnabled = settings.diagnosticsEnabled,
                    logPendingCount = AppLog.pendingCount()
                )
            }
            // Player restoration runs in its own coroutine, so session restore and refresh do not
            // wait on it. It is also launched when no session exists.
            scope.launch {
                startPlayer()
                player.playOrResume()
                if (restorePlayback(AudioPlayer.PlayAction.PauseIfPlaying, true)) playbackStarted = false
            }
            if (session == null) return@launch

            api.restore(session.serverUrl, session.token)
            AppLog.setOwner(session.user.name)
            _state.update {
                it.copy(
                    isLoggedIn = true,
                    user = session.user,
                    serverUrl = session.serverUrl,
                    logPendingCount = AppLog.pendingCount()
                )
            }
            scope.launch { uploadLogs(true) }
            refreshAll(silent = true)
        }
    }

    fun login(serverUrl: String, username: String, password: String) {
        scope.launch {
            _state.update { it.copy(isLoggingIn = true) }
            try {
                // After this call, the saved and displayed URL is api.baseUrl, not the raw
                // serverUrl argument.
                val auth = api.login(serverUrl, username, password, "$platformName device", platformName)
                dataGeneration += 1
                // A failure to persist the session does not fail the login; the user stays signed
                // in for this run only.
                runCatching { cache.saveSession(SessionState(api.baseUrl, auth.token, auth.user)) }
                loggingOut = false
                logUploadUnsupported = false
                AppLog.setOwner(auth.user.name)
                AppLog.info("auth", "Signed in on $platformName")
                _state.update {
                    it.copy(
                        isLoggedIn = true,
                        user = auth.user,
                        serverUrl = api.baseUrl,
                        diagnosticsEnabled = settings.diagnosticsEnabled,
                        logPendingCount = AppLog.pendingCount(),
                        isLoading = true,
                        isLoggingIn = false,
                        message = null
                    )
                }
                scope.launch { uploadLogs(true) }
                refreshAll(silent = false)
            } catch (error: Throwable) {
                AppLog.warn("auth", "Login failed: ${friendlyMessage(error)}", error)
                _state.update {
                    it.copy(
                        logPendingCount = AppLog.pendingCount(),
                        isLoggingIn = false,
                        message = friendlyMessage(error),
                        messageIsError = true,
                        messageId = it.messageId + 1
                    )
                }
            }
        }
    }

    fun logout() {
        // Bumped synchronously, before the coroutine launches, so the new generation is in place
        // as soon as logout returns rather than after the first suspension.
        dataGeneration += 1
        // Set outside the coroutine as well. A later successful login resets it to false.
        loggingOut = true
        scope.launch {
            searchJob?.cancel()
            refreshJob?.cancel()
            stopPlayback()
            // Pending logs are uploaded while the session is still valid, then cleared before the
            // server logout and api.clear(). Each remote step is wrapped so a failure cannot block
            // logout.
            runCatching { uploadLogs(true) }
            AppLog.clear()
            runCatching { api.logout() }
            api.clear()
            cache.saveSession(null)
            cache.clear()
            // Everything is reset except the server URL and the list of downloads still on disk.
            _state.value = AppState(
                isRestoring = false,
                serverUrl = _state.value.serverUrl,
                downloads = storage.listDownloads().keys
            )
            // The uploader is cancelled only after the final upload above has run.
            logUploadJob?.cancel()
        }
    }

}
