package win.taptap.musicmanager.client.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.random.Random
import win.taptap.musicmanager.client.api.ApiClient
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.data.AppCache
import win.taptap.musicmanager.client.playback.AudioPlayer

class AppStore(
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val player: AudioPlayer,
    private val cache: AppCache,
) {
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()
    private var pollJob: Job? = null

    private var timelineSongs: List<Song> = emptyList()
    private var trackIndex: Int = 0
    private var sleepJob: Job? = null
    private var playbackStarted: Boolean = false

    fun playMood(moodId: String) {
        scope.launch {
            val state = _state.value
            val cachedMood = state.selectedMood?.takeIf { it.mood.id == moodId }
                ?: cache.load().moodDetails.firstOrNull { it.mood.id == moodId }
            // A known mood with no songs is refused before any server call. A mood missing from
            // the cache still goes to the server.
            if (cachedMood != null && cachedMood.songs.isEmpty()) {
                _state.update {
                    it.copy(
                        errorMessage = "Add at least one song before playing this mood",
                        messageVisible = true,
                        messageId = it.messageId + 1,
                    )
                }
                return@launch
            }
            runCatching {
                val session = api.startSession(moodId, 12)
                mergeSongs(session.queue)
                _state.update {
                    it.copy(loading = false, offline = false, screen = Screen.MoodDetail, session = session)
                }
                setPlaybackTimeline(session.queue, 0)
            }
                .onFailure { error ->
                    val downloaded = cachedMood?.songs
                        ?.map { it.song }
                        ?.filter { it.id in state.downloads }
                        .orEmpty()
                    // Without a server, only downloaded songs of this mood can play. A reconnect
                    // is scheduled either way.
                    if (downloaded.isNotEmpty()) {
                        _state.update {
                            it.copy(
                                loading = false,
                                offline = true,
                                session = null,
                                errorMessage = "Server unreachable, playing downloads",
                                messageVisible = true,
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

    fun playSong(song: Song) {
        scope.launch {
            _state.value.session?.let { session -> api.closeSession(session.id) }
            mergeSongs(listOf(song))
            _state.update { it.copy(session = null) }
            setPlaybackTimeline(listOf(song), 0)
        }
    }

    fun moveInQueue(fromIndex: Int, toIndex: Int) {
        val queue = _state.value.queue
        if (fromIndex !in queue.indices ||
            toIndex !in queue.indices ||
            fromIndex == toIndex
        ) return
        // The visible queue starts right after the current track in the timeline.
        val base = trackIndex + 1
        // The player is changed first, and the local timeline only if that succeeds, so the two
        // lists keep the same order. With trackIndex 4, queue index 0 is timeline index 5.
        val mpvOk = runCatching {
            player.moveInQueue(base + fromIndex, base + toIndex)
        }.onFailure(::message).isSuccess
        if (!mpvOk) return
        timelineSongs = timelineSongs.toMutableList().apply {
            val moved = removeAt(base + fromIndex)
            add(base + toIndex, moved)
        }
        applyTimelineState()
        persistPlayback()
    }

    fun removeFromQueue(index: Int) {
        if (index !in _state.value.queue.indices) return
        val timelineIndex = trackIndex + 1 + index
        runCatching { player.removeAt(timelineIndex) }
            .onFailure(::message)
            .onSuccess {
                // Only that position is dropped, so an equal song elsewhere in the timeline stays.
                timelineSongs = timelineSongs.filterIndexed { i, _ -> i != timelineIndex }
                applyTimelineState()
                persistPlayback()
            }
    }

    fun playFromQueue(index: Int) {
        if (index !in _state.value.queue.indices) return
        player.playIndex(trackIndex + 1 + index)
        syncTimelineNow()
        startPolling()
    }

    fun setSleepTimer(minutes: Int?) {
        // Null, zero or negative minutes clear the timer; 30 minutes becomes 1800 seconds.
        val seconds = minutes?.takeIf { it > 0 }?.times(60L)
        setSleepCountdown(seconds, atTrackEnd = false)
    }

    fun setSleepAfterTrack() {
        val s = _state.value
        if (s.current == null) return
        val remaining = (s.durationSeconds - s.positionSeconds).coerceAtLeast(0.0)
        // At or past the track end there is nothing to count down, so it pauses at once.
        if (remaining <= 0.0) {
            player.pause()
            _state.update { it.copy(playing = false) }
            return
        }
        // Half a second is taken off and the rest truncated, with a floor of 1 second: 3.7 s left
        // gives 3, and 0.3 s left gives 1.
        setSleepCountdown((remaining - 0.5).toLong().coerceAtLeast(1), atTrackEnd = true)
    }

    private fun setSleepCountdown(seconds: Long?, atTrackEnd: Boolean) {
        // Any earlier countdown is stopped first, so at most one ticks at a time.
        sleepJob?.cancel()
        sleepJob = null
        if (seconds != null && seconds > 0) {
            player.scheduleSleepTimer(seconds)
            var remaining: Long = seconds
            _state.update { it.copy(sleepRemaining = remaining, sleepAtTrackEnd = atTrackEnd) }
            sleepJob = scope.launch {
                while (remaining > 0 && isActive) {
                    delay(1_000)
                    remaining--
                    _state.update { it.copy(sleepRemaining = remaining) }
                }
                // A cancelled countdown leaves remaining above zero, so replacing or clearing the
                // timer never pauses playback.
                if (remaining <= 0) endSleepTimer()
            }
        } else {
            player.scheduleSleepTimer(null)
            _state.update { it.copy(sleepRemaining = null, sleepAtTrackEnd = false) }
        }
    }

    internal fun endSleepTimer() {
        // The pause message is shown only if something was actually playing.
        val wasPlaying = _state.value.playing
        player.pause()
        pollJob?.cancel()
        persistPlayback()
        _state.update {
            it.copy(
                sleepRemaining = null,
                sleepAtTrackEnd = false,
                playing = false,
                errorMessage = if (wasPlaying) "Sleep timer: playback paused" else null,
                messageId = if (wasPlaying) it.messageId + 1 else it.messageId,
            )
        }
    }

    fun togglePlayPause() {
        val state = _state.value
        if (state.current == null && timelineSongs.isEmpty()) return
        if (state.playing) {
            player.pause()
            pollJob?.cancel()
            _state.update { it.copy(playing = false) }
            persistPlayback()
        } else {
            // Resume from the saved position only if the player has not finished and more than 1
            // second is left. With a 200 s track at 199.5 s, playback restarts at 0.
            val resumeAt = state.positionSeconds.takeIf { pos ->
                !player.isFinished && pos < state.durationSeconds - 1.0
            }
            val seekSeconds = resumeAt?.coerceAtLeast(0.0) ?: 0.0
            // If the player never started or its queue is empty, the timeline is rebuilt from the
            // stored songs.
            if (playbackStarted && player.queueSize() != 0) {
                if (player.isFinished) {
                    // A finished player stays on the current index, so it is replayed from the
                    // seek point.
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

}
