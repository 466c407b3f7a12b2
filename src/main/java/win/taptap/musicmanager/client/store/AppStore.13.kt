package win.taptap.musicmanager.client.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import win.taptap.musicmanager.client.api.ApiClient
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.playback.AudioPlayer

class AppStore {
    companion object {
        private const val QUEUE_PREFETCH_AT = 3
        private const val QUEUE_BATCH = 12
        private const val STATE_POLL_MS = 400L
        private const val POSITION_SAVE_EVERY_TICKS = 12
    }

    internal val _state = MutableStateFlow(AppState())

    private lateinit var scope: CoroutineScope
    private lateinit var api: ApiClient
    private lateinit var player: AudioPlayer
    private var pollJob: Job? = null
    private var sleepJob: Job? = null
    private var pollTicks = 0
    private var fetching = false
    private var playbackGeneration = 0
    /**
     * 最近一次「播出了 timeline 中的哪一首」的索引。与 player.currentIndex 比对来识别
     * 「切歌」事件 —— 切歌即上报 completed(旧) + started(新)，重置该索引。
     */
    internal var trackIndex: Int = -1

    /**
     * 已喂给播放器的「歌单时间线」：queue = timeline.drop(trackIndex+1)，
     * previous = timeline.take(trackIndex)；播放器的当前索引（trackIndex）与它对齐。
     */
    internal var timelineSongs: List<Song> = emptyList()

    /** 为 true 时，轮询检测到切歌不再上报前一首的 completed（已由 advanceAtEnd 上报） */
    private var suppressCompletion = false

    /**
     * 距末尾 [QUEUE_PREFETCH_AT] 首以内时调一次 nextTracks；
     * fetching 标志避免连发
     */
    private fun prefetch() {
        val s = _state.value.session ?: return
        if (fetching) return
        fetching = true
        val sessionId = s.id
        // The generation is captured before the request, so a session switch or stop during the
        // call makes its result stale and it is dropped.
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
                // Reset in finally so a failed or discarded request never leaves fetching stuck
                // true, which would block every later prefetch and make advanceAtEnd wait forever.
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
            // With nothing current, the loop is not started at all.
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
                if (nowIdx != trackIndex && nowIdx in timelineSongs.indices) {
                    timelineSongs.getOrNull(trackIndex)?.let { prev ->
                        // suppressCompletion：该曲的 completed 已在 advanceAtEnd 中上报过，
                        // 这里只跳过上报，不跳过状态更新。
                        if (!suppressCompletion) report("completed", prev.id, _state.value.positionSeconds.toInt())
                    }
                    // The suppression covers exactly one switch and is cleared even when there was
                    // no previous song.
                    suppressCompletion = false
                    trackIndex = nowIdx
                    val started = timelineSongs.getOrNull(nowIdx)
                    report("started", started?.id, 0)
                }

                val pos = player.positionSeconds()
                // A player duration of zero or less falls back to the song's duration, then to the
                // last known value.
                val dur = player.durationSeconds().takeIf { it > 0 }
                    ?: timelineSongs.getOrNull(trackIndex)?.duration
                    ?: _state.value.durationSeconds
                _state.update {
                    val cur = timelineSongs.getOrNull(trackIndex) ?: it.current
                    // With 5 songs and trackIndex 1, previous holds index 0 and queue holds
                    // indices 2 to 4. When trackIndex is -1, previous is empty and queue is the
                    // whole timeline.
                    val queue = timelineSongs.drop(trackIndex + 1)
                    val previous = timelineSongs.take(trackIndex)
                    it.copy(
                        current = cur,
                        queue = queue,
                        previous = previous,
                        isPlaying = player.isPlaying(),
                        positionSeconds = pos.coerceAtLeast(0.0),
                        durationSeconds = dur
                    )
                }

                // With a 400 ms poll, 12 ticks save the position about every 4.8 s.
                pollTicks++
                if (pollTicks >= POSITION_SAVE_EVERY_TICKS) {
                    pollTicks = 0
                    persistPlayback()
                }

                if (player.isFinished()) {
                    val reason = advanceAtEnd()
                    if (!reason) break
                } else if (_state.value.queue.size < QUEUE_PREFETCH_AT) {
                    prefetch()
                }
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
        // A batch is already in flight. Returning true keeps polling alive, so the end is judged
        // again once it lands.
        if (fetching) {
            // 同时已有一次续队在飞 → 等它返回再判
            delay(500)
            return true
        }
        if (_state.value.sleepAtTrackEnd) {
            val cur = timelineSongs.getOrNull(trackIndex)
            report("completed", cur?.id, _state.value.positionSeconds.toInt())
            // 本段播完即停：取消倒计时、清标记
            sleepJob?.cancel(); sleepJob = null
            player.scheduleSleepTimer(null)
            player.pause()
            _state.update { it.copy(isPlaying = false, sleepTimer = null, sleepAtTrackEnd = false) }
            return false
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

        val s = _state.value.session
        if (s == null) {
            val cur = timelineSongs.getOrNull(trackIndex)
            report("completed", cur?.id, _state.value.positionSeconds.toInt())
            _state.update { it.copy(isPlaying = false) }
            return false
        }

        // 本地时间线已耗尽，向后端请求下一批
        val generation = playbackGeneration
        // A failed request counts as an empty batch, so playback ends rather than retrying.
        val more = runCatching { api.nextTracks(s.id, QUEUE_BATCH) }.getOrDefault(emptyList())
        // Returning false ends polling when the session changed or stopped during the request.
        if (generation != playbackGeneration) return false
        val live = _state.value.session
        if (live?.id != s.id) return false
        if (more.isEmpty()) {
            val cur = timelineSongs.getOrNull(trackIndex)
            report("completed", cur?.id, _state.value.positionSeconds.toInt())
            _state.update { it.copy(isPlaying = false) }
            return false
        }

        mergeSongs(more)
        // The old size is the index of the first appended song. With 7 songs and 3 appended,
        // playback jumps to index 7.
        val newIdx = timelineSongs.size
        timelineSongs = timelineSongs + more
        player.appendToQueue(buildTracks(more))

        val cur = timelineSongs.getOrNull(trackIndex)
        report("completed", cur?.id, _state.value.positionSeconds.toInt())

        // completed was reported just above, so the poll's switch detection must not report it
        // again.
        suppressCompletion = true
        applyTimelineState()
        _state.update { it.copy(isPlaying = true) }
        player.playIndex(newIdx)
        return true
    }
}
