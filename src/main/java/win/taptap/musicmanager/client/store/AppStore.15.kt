package win.taptap.musicmanager.client.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import win.taptap.musicmanager.client.api.ApiClient
import win.taptap.musicmanager.client.api.ApiException
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.data.AppCache
import win.taptap.musicmanager.client.data.PlaybackSnapshot
import win.taptap.musicmanager.client.logging.AppLog

class AppStore(
    baseUrl: String = "http://203.0.113.10:8080",
    private val cache: AppCache = PlatformFactory.cache,
    private val feedback: PlatformFeedback = PlatformFactory.feedback,
    audio: PlatformAudioEngine? = PlatformFactory.audioEngine,
    scope: CoroutineScope? = null,
) {
    lateinit var api: ApiClient
    private lateinit var scope: CoroutineScope
    lateinit var _state: MutableStateFlow<AppState>

    internal fun message(t: Throwable) {
        val requestId = (t as? ApiException)?.requestId?.let { " [request $it]" } ?: ""
        AppLog.warn("app", friendlyMessage(t) + requestId, t)
        // Bumping messageId lets the same text show again as a new message. The request id goes
        // only to the log, not to the user.
        _state.update { it.copy(message = friendlyMessage(t), messageId = it.messageId + 1, pendingLogCount = AppLog.pendingCount(), messageVisible = true) }
        // 实时上报失败的操作。
        scope.launch { uploadLogs() }
    }

    private fun pollUntilSongCount(moodId: String, expectedAtLeast: Int) {
        scope.launch {
            // This polls at most 60 times, 4 seconds apart, so it gives up after about 4 minutes.
            // A failed fetch stops polling at once.
            repeat(60) {
                delay(4000)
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

    private fun persistPlayback() {
        val s = _state.value
        // A failed save is ignored so playback is never interrupted.
        runCatching { cache.savePlayback(PlaybackSnapshot(s.session, s.queue, s.current, s.history, s.positionSeconds)) }
    }
    private var reconnectJob: Job? = null
    private fun scheduleReconnect() {
        // Only one reconnect loop runs at a time, so repeated calls while offline don't stack
        // retries.
        if (reconnectJob?.isActive == true) return
        reconnectJob = scope.launch {
            // The wait doubles after each failed refresh and is capped at five minutes: 15s, 30s,
            // 60s, 120s, 240s, then 300s each time. The loop ends once a refresh clears the
            // offline flag.
            var delayMs = 15_000L
            while (isActive && _state.value.offline) {
                delay(delayMs)
                refreshAllNow(true)
                if (!_state.value.offline) return@launch
                delayMs = minOf(delayMs * 2, 300_000L)
            }
        }
    }

    private fun pushHistory(history: List<Song>, current: Song?): List<Song> {
        if (current == null) return history
        // 只保留最近的 50 首歌曲，超出后最旧的条目会被淘汰。
        return (history + current).takeLast(50)
    }
}
