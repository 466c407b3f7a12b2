/*
 * Declares a queue-based playback engine: callers load a list of PlaybackTrack with setQueue, then
 * drive playback through pause, resume, seek, skip and queue edits, and poll position, duration
 * and state.
 */
package win.taptap.musicmanager.client.playback

interface AudioPlayer {
    fun setQueue(tracks: List<PlaybackTrack>, startIndex: Int, startAtSeconds: Double = 0.0)
    fun playIndex(index: Int, startAtSeconds: Double = 0.0)
    fun pause()
    fun resume()
    fun stop()
    fun release()
    fun seekTo(seconds: Double)
    fun skipToNext()
    fun skipToPrevious(restartAfterSeconds: Double = 2.0)
    fun appendToQueue(tracks: List<PlaybackTrack>)
    fun moveInQueue(fromIndex: Int, toIndex: Int)
    fun removeAt(index: Int)
    fun positionSeconds(): Double
    fun durationSeconds(): Double
    fun isPlaying(): Boolean
    fun isFinished(): Boolean
    fun currentIndex(): Int
    fun queueSize(): Int
    /**
     * Has no default, so each engine must declare whether seeking works, unlike the optional
     * crossfade and sleep-timer members below.
     */
    val canSeek: Boolean
    /// 是否支持交叉淡化。默认 false，只有支持的引擎返回 true。
    val supportsCrossfade: Boolean
        get() = false
    /// 设置交叉淡化秒数。默认 no-op。
    fun setCrossfadeSeconds(seconds: Int) {}
    /// 睡眠定时。返回是否接受，默认不接受。
    fun scheduleSleepTimer(seconds: Long?): Boolean = false
}
