package win.taptap.musicmanager.client.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import win.taptap.musicmanager.client.api.ApiClient
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.data.AppCache
import win.taptap.musicmanager.client.data.AppStorage
import win.taptap.musicmanager.client.data.ClientSettings
import win.taptap.musicmanager.client.isUnmeteredNetwork
import win.taptap.musicmanager.client.logging.AppLog
import win.taptap.musicmanager.client.playback.AudioPlayer
import win.taptap.musicmanager.client.playback.PlaybackTrack

class AppStore {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val api = ApiClient(AppConfig.serverUrl)
    internal val storage = AppStorage()
    internal val player: AudioPlayer = createAudioPlayer(storage)
    internal val _state = MutableStateFlow(
        if (platformCanSavePassword() && !storage.authInvalidated()) AppState(
            canSavePassword = true,
            serverUrl = AppConfig.serverUrl,
            manageServerUrl = AppConfig.serverUrl,
        ) else AppState(
            canSavePassword = platformCanSavePassword(),
            credentialsStored = storage.authInvalidated(),
            serverUrl = AppConfig.serverUrl,
            manageServerUrl = AppConfig.serverUrl,
        ),
    )
    internal var timelineSongs: List<Song> = emptyList()
    internal var trackIndex: Int = 0
    private var playbackGeneration = 0
    private var suppressCompletion = false
    private var fetching = false
    private var pollJob: Job? = null
    private var refreshJob: Job? = null
    private var sleepJob: Job? = null
    private var reconnectJob: Job? = null
    private var searchJob: Job? = null
    private var logUploadJob: Job? = null
    internal var playbackStarted = false
    private var pollTicks = 0
    private val cache = AppCache(storage)
    private var settings: ClientSettings = storage.loadSettings()
    private val offlineFailed = mutableSetOf<String>()
    private fun syncOfflineMoods() {
        if (settings.offlineMoods.isEmpty() || !isUnmeteredNetwork()) return
        // The selected mood comes first, so distinctBy keeps its details over the cached copy.
        val cached = (_state.value.selectedMood?.let(::listOf).orEmpty() + cache.load().moodDetails)
            .distinctBy { it.mood.id }
            .filter { it.mood.id in settings.offlineMoods }
            .flatMap { detail -> detail.songs.map { it.song } }
        // At most three downloads run at the same time.
        val slots = (3 - _state.value.downloading.size).coerceAtLeast(0)
        if (slots == 0) return
        val queue = cached.asSequence()
            .filter { it.id !in _state.value.downloads && it.id !in _state.value.downloading && it.id !in offlineFailed }
            .distinctBy { it.id }
            .take(slots)
        queue.forEach { downloadSong(it, announce = false) }
    }
    fun clearDownloads() {
        storage.listDownloads().keys.forEach { storage.deleteDownload(it) }
        _state.update { it.copy(downloads = emptySet(), message = "Downloads cleared", messageIsError = false, messageId = it.messageId + 1) }
    }
    suspend fun cover(songId: String): ByteArray = api.cover(songId, 320)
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
        // The client is closed last, after every job that might use it is cancelled.
        api.close()
    }
    private fun setPlaybackTimeline(songs: List<Song>, index: Int, startAtSeconds: Double = 0.0) {
        if (songs.isEmpty()) return
        // Bumping the generation makes any fetchMoreThenSkip result started for an earlier
        // timeline get dropped.
        playbackGeneration++
        fetching = false
        suppressCompletion = false
        timelineSongs = songs
        // Safe only because an empty list returned above; coerceIn throws on the empty range
        // 0..-1.
        trackIndex = index.coerceIn(songs.indices)
        applyTimelineState()
        val tracks = buildTracks(songs)
        runCatching { player.setQueue(tracks, trackIndex, startAtSeconds) }
            .onFailure { throwable ->
                AppLog.error("playback", "Timeline failed: ${throwable.message ?: "unknown error"}", throwable)
                _state.update { it.copy(playing = false, pendingLogCount = AppLog.pendingCount(), message = "Playback failed: ${throwable.message ?: "unknown error"}", messageIsError = true, messageId = it.messageId + 1) }
                // On failure, polling, persisting and the "started" report are all skipped, and
                // playbackStarted is left unchanged.
                return
            }
        playbackStarted = true
        pollTicks = 0
        _state.update { it.copy(playing = true, positionSeconds = startAtSeconds.coerceAtLeast(0.0)) }
        startPolling()
        persistPlayback()
        report("started", timelineSongs.getOrNull(trackIndex)?.id, startAtSeconds.toInt())
        // Prefetch once fewer than three songs remain after the current one.
        if (_state.value.queue.size < 3) prefetch()
    }
    private fun buildTracks(songs: List<Song>): List<PlaybackTrack> = songs.map { song ->
        val local = storage.downloadPath(song.id)
        PlaybackTrack(
            song = song,
            url = local ?: api.streamUrl(song.id),
            isDownloaded = local != null,
            remoteCoverUrl = api.coverUrl(song.id),
            artworkBytes = storage.artworkBytes(song.id),
            gainDb = song.gainDb.takeIf { _state.value.normalizationEnabled },
        )
    }
    private fun syncTimelineNow() {
        val index = player.currentIndex()
        // The player can report -1 or an index past the timeline; such ticks are ignored.
        if (index < 0 || index >= timelineSongs.size) return
        // When the player has moved on, the previous track is reported completed at the last
        // polled position, unless suppressCompletion is set. The flag only covers the next sync.
        if (index != trackIndex) {
            timelineSongs.getOrNull(trackIndex)?.let {
                if (!suppressCompletion) report("completed", it.id, _state.value.positionSeconds.toInt())
            }
            suppressCompletion = false
            trackIndex = index
            report("started", timelineSongs.getOrNull(index)?.id, 0)
        } else suppressCompletion = false
        applyTimelineState()
        _state.update { it.copy(playing = player.isPlaying(), positionSeconds = player.positionSeconds().coerceAtLeast(0.0)) }
    }
    internal fun applyTimelineState() {
        // With an empty timeline this clamps to 0 instead of throwing, so current becomes null.
        // With 5 songs and trackIndex 7, index is 4: history holds four songs and the queue is
        // empty.
        val index = trackIndex.coerceIn(0, (timelineSongs.size - 1).coerceAtLeast(0))
        val current = timelineSongs.getOrNull(index)
        _state.update {
            it.copy(
                queue = timelineSongs.drop(index + 1),
                history = timelineSongs.take(index),
                currentTrack = current,
                durationSeconds = player.durationSeconds().takeIf { duration -> duration > 0 } ?: current?.duration?.toDouble() ?: it.durationSeconds,
            )
        }
    }
    private fun fetchMoreThenSkip() {
        val currentSession = _state.value.session ?: return
        // Captured so the check after the network call can detect a timeline that was replaced
        // meanwhile.
        val generation = playbackGeneration
        scope.launch {
            val more = runCatching { api.nextTracks(currentSession.id, 12) }
                .getOrElse { throwable ->
                    message(throwable)
                    return@launch
                }
            runCatching {
                // Drop the result if the timeline or the session changed meanwhile.
                if (generation != playbackGeneration || _state.value.session?.id != currentSession.id) return@launch
                // With nothing more to add, the skip still happens.
                if (more.isEmpty()) {
                    player.skipToNext()
                    return@launch
                }
                mergeSongs(more)
                // The timeline grows before the player queue so the indices the player reports
                // stay valid in timelineSongs.
                timelineSongs += more
                player.appendToQueue(buildTracks(more))
                _state.update { it.copy(queue = it.queue + more) }
                player.skipToNext()
                startPolling()
            }.onFailure(::message)
        }
    }
}
