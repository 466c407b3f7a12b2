package win.taptap.musicmanager.client.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import win.taptap.musicmanager.client.api.ApiClient
import win.taptap.musicmanager.client.api.MoodDetail
import win.taptap.musicmanager.client.api.PlaybackEvent
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.data.AppCache
import win.taptap.musicmanager.client.playback.AudioPlayer

class AppStore(
    private val scope: CoroutineScope,
    internal val api: ApiClient,
    internal val player: AudioPlayer,
    private val cache: AppCache,
) {
    internal val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state
    internal var timelineSongs: List<Song> = emptyList()
    internal var trackIndex = 0
    internal var playbackStarted = false
    private var pollJob: Job? = null
    private var reconnectJob: Job? = null
    private var sleepJob: Job? = null

    /**
     * Sends nothing when there is no session or no song id. Each event goes out in its own
     * coroutine, so errors stay inside it.
     */
    private fun report(type: String, songId: String?, position: Int) {
        val s = _state.value.session ?: return
        songId?.let { scope.launch { api.reportEvents(s.id, listOf(PlaybackEvent(it, type, position))) } }
    }

    /**
     * Cancels the poll and sleep jobs before clearing state and the saved playback, which is set
     * to null so a later restore finds nothing to resume.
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
                playback = null,
                timeline = emptyList(),
                offlineTrack = null,
                offlineQueue = emptyList(),
                offlineActive = false,
                offlinePhase = null,
                playerPlaying = false,
            )
        }
        cache.savePlayback(null)
    }

    private fun cacheDetail(detail: MoodDetail) {
        // Cache failures are ignored so the in-memory update still runs. Any older entry for this
        // mood is dropped and the new detail is appended.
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

    internal fun applyMoodDetail(detail: MoodDetail) {
        cacheDetail(detail)
        _state.update { s ->
            s.copy(
                selectedMood = if (s.selectedMood?.mood?.id == detail.mood.id) detail else s.selectedMood,
                moods = s.moods.map { if (it.id == detail.mood.id) detail.mood else it },
                knownSongs = s.knownSongs + songMap(detail),
                searchDownloads = if (s.searchTargetMoodId == detail.mood.id) {
                    // Rebuilt only for the mood being searched; with duplicate keys the last
                    // download wins.
                    detail.downloads.associateBy { downloadKey(it.source, it.externalId) }
                } else {
                    s.searchDownloads
                },
            )
        }
        syncOfflineMoods()
    }

    private fun mergeSongs(songs: Collection<Song>) {
        // An empty batch skips the state update.
        if (songs.isEmpty()) {
            return
        }
        _state.update { s -> s.copy(knownSongs = s.knownSongs + songs.associateBy { song -> song.id }) }
    }

    internal fun pollDownload(moodId: String, key: String) {
        scope.launch {
            // Polls at most 60 times, 4 seconds apart (about 4 minutes in all); a failed fetch
            // ends polling instead of retrying.
            repeat(60) {
                delay(4_000)
                // A fetch error is swallowed and stops the loop, so the last applied detail stays
                // in state.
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
}
