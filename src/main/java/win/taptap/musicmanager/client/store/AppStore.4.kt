package win.taptap.musicmanager.client.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import win.taptap.musicmanager.client.api.ApiClient
import win.taptap.musicmanager.client.data.AppCache
import win.taptap.musicmanager.client.logging.AppLog
import win.taptap.musicmanager.client.playback.AudioPlayer

class AppStore {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val api = ApiClient()
    private val player = AudioPlayer()
    private val offlineFailed = mutableSetOf<String>()
    private val cache = AppCache()
    private var settings = cache.readSettings()
    private val _state = MutableStateFlow(AppState(
        downloads = cache.readDownloads(),
        pendingLogCount = AppLog.pendingCount(),
        normalizationEnabled = settings.normalizationEnabled,
        crossfadeSeconds = settings.crossfadeSeconds.coerceIn(0, 8),
        diagnosticLoggingEnabled = settings.diagnosticLoggingEnabled,
    ))
    private var logUploadUnsupported = false

    fun refreshSelectedMood() {
        val moodId = _state.value.selectedMood?.mood?.id ?: return
        scope.launch {
            runCatching { api.mood(moodId) }.onSuccess { detail ->
                if (_state.value.selectedMood?.mood?.id == moodId) applyMoodDetail(detail)
            }
        }
    }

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
        // Reads the target after the update; it is null when no moods are known, and then nothing
        // loads.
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
                // Search opened from Moods, or without a target, goes back to Moods. A target
                // equal to the selected mood reuses the loaded detail. Any other target is opened
                // fresh.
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

    fun setMoodOffline(moodId: String, offline: Boolean) {
        settings = settings.copy(
            offlineMoods = if (offline) settings.offlineMoods + moodId else settings.offlineMoods - moodId,
        )
        cache.saveSettings(settings)
        _state.update {
            it.copy(
                offlineMoodIds = settings.offlineMoods,
                status = if (offline) "Keeping this mood offline" else "Offline copy disabled",
                messageIsError = false,
                messageId = it.messageId + 1,
            )
        }
        if (offline) {
            // Forgets earlier failures so the sync retries every offline mood, not just the new
            // one.
            offlineFailed.clear()
            syncOfflineMoods()
        }
    }

    fun setNormalizationEnabled(enabled: Boolean) {
        settings = settings.copy(normalizationEnabled = enabled)
        cache.saveSettings(settings)
        _state.update { it.copy(normalizationEnabled = enabled) }
    }

    fun setCrossfadeSeconds(seconds: Int) {
        // Clamped to 0–8 seconds, e.g. 12 becomes 8 and -3 becomes 0; startup applies the same
        // range.
        val value = seconds.coerceIn(0, 8)
        settings = settings.copy(crossfadeSeconds = value)
        cache.saveSettings(settings)
        player.setCrossfadeSeconds(value)
        _state.update { it.copy(crossfadeSeconds = value) }
    }

    fun setDiagnosticsEnabled(enabled: Boolean) {
        settings = settings.copy(diagnosticLoggingEnabled = enabled)
        cache.saveSettings(settings)
        _state.update { it.copy(diagnosticLoggingEnabled = enabled, pendingLogCount = AppLog.pendingCount()) }
        if (enabled) {
            // Enabling diagnostics clears the unsupported flag so the forced upload is attempted
            // again.
            logUploadUnsupported = false
            _state.update { it.copy(sharingLogs = true) }
            scope.launch { uploadLogs(force = true) }
        }
    }

    fun sendLogsNow() {
        scope.launch { uploadLogs(force = true) }
    }

}
