package win.taptap.musicmanager.client.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import win.taptap.musicmanager.client.api.Session
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.data.AppStorage
import win.taptap.musicmanager.client.data.ClientSettings
import win.taptap.musicmanager.client.playback.AudioPlayer

class AppStore {
    private var suppressCompletion: Boolean = false
    internal var trackIndex: Int = 0
    /**
     * With SupervisorJob, one failed launch leaves the scope and other jobs running.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val storage = AppStorage()
    val player: AudioPlayer = AudioPlayer()
    internal val _state = MutableStateFlow(AppState())
    internal var timelineSongs: List<Song> = emptyList()
    private var settings: ClientSettings = ClientSettings()

    fun skip() {
        val state = _state.value
        state.current?.let {
            // toInt truncates, so 12.9 seconds reports as 12.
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

    fun previous() {
        if (_state.value.current == null) {
            return
        }
        suppressCompletion = true
        player.skipToPrevious(2.0)
        syncTimelineNow()
        startPolling()
    }

    fun seekTo(seconds: Double) {
        if (!player.canSeek) {
            return
        }
        // Negative targets clamp to zero. State and saved playback change only after the player
        // accepts the seek, so a throwing seek leaves the position unchanged and shows a message.
        val target = seconds.coerceAtLeast(0.0)
        try {
            player.seekTo(target)
            _state.update { it.copy(positionSeconds = target) }
            persistPlayback()
        } catch (t: Throwable) {
            message(t)
        }
    }

    fun addCurrentToMood(targetMoodId: String) {
        val state = _state.value
        val song = state.current ?: return
        val session: Session? = state.session
        scope.launch {
            // The session is captured before launching. With no session, nothing is added and no
            // message appears.
            runCatching { session?.addSongToMood(targetMoodId, song.id) }
                .onFailure { message(it) }
        }
    }

    fun toggleDownload(song: Song) {
        if (_state.value.downloads.contains(song.id)) {
            storage.deleteDownload(song.id)
            // The download set is re-read from storage instead of dropping one id. messageId grows
            // on every removal, even when the text repeats.
            _state.update { current ->
                current.copy(
                    downloads = storage.listDownloads().keys,
                    downloadStatus = if (settings.offlineMoods.isEmpty()) {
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

}
