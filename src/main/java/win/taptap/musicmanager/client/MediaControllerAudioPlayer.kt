/*
 * Drives playback through a media3 MediaController connected to PlaybackService, turning the
 * seconds-based AudioPlayer calls into millisecond controller commands. The controller is built
 * asynchronously. withController runs a command at once when connected and otherwise appends it to
 * pending. The main-executor listener in init replays the queue in order after connecting. A
 * player listener sets finished when playback reaches the ended state, and setQueue, playIndex and
 * stop clear it. Queries read the controller directly and return zero or false before it exists.
 * Crossfade and sleep timer travel as custom commands carrying a "seconds" extra.
 */
package win.taptap.musicmanager.client

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import win.taptap.musicmanager.client.playback.AudioPlayer
import win.taptap.musicmanager.client.playback.PlaybackTrack

/**
 * [AudioPlayer] backed by a media3 [MediaController] connected to [PlaybackService]. The controller
 * is built asynchronously, so commands issued before it connects are queued and replayed once ready.
 */
class MediaControllerAudioPlayer(context: Context) : AudioPlayer {

    override val canSeek: Boolean = true
    override val supportsCrossfade: Boolean = true

    private val appContext = context.applicationContext
    private val future: ListenableFuture<MediaController> = MediaController
        .Builder(appContext, SessionToken(appContext, ComponentName(appContext, PlaybackService::class.java)))
        .buildAsync()

    /**
     * Commands awaiting connection, appended by withController and scheduleSleepTimer and drained
     * by the init listener; every access synchronizes on the deque itself.
     */
    private val pending = ArrayDeque<(MediaController) -> Unit>()
    private var controller: MediaController? = null
    /**
     * Becomes true only after the controller and its listener are attached, so commands keep
     * queuing until then; release sets it back to false.
     */
    private var connected = false

    /**
     * Volatile so isFinished sees the listener's latest write; true only while the player state is
     * ended.
     */
    @Volatile
    private var finished = false

    private val listener = object : Player.Listener {
        // Any state other than ended clears the flag, for example buffering after seeking back
        // from the end.
        override fun onPlaybackStateChanged(playbackState: Int) {
            finished = playbackState == Player.STATE_ENDED
        }
    }

    init {
        future.addListener(
            {
                // If building failed, get throws, runCatching turns that into null, and the
                // listener returns without setting connected.
                val mc = runCatching { future.get() }.getOrNull() ?: return@addListener
                controller = mc
                mc.addListener(listener)
                connected = true
                val ready: List<(MediaController) -> Unit>
                // Snapshot and clear under the lock, then run outside it; connected is already
                // true, so calls made by a replayed command run directly instead of landing in
                // pending.
                synchronized(pending) { ready = pending.toList(); pending.clear() }
                // Queued commands run in their original order, and runCatching stops one throwing
                // command from skipping the rest.
                for (op in ready) runCatching { op(mc) }
            },
            ContextCompat.getMainExecutor(appContext),
        )
    }

    override fun setQueue(tracks: List<PlaybackTrack>, startIndex: Int, startAtSeconds: Double) {
        // An empty list returns early, leaving the current queue and the finished flag unchanged.
        if (tracks.isEmpty()) return
        finished = false
        val items = tracks.map(::mediaItem)
        // Clamps the start index, so startIndex 7 with 3 tracks becomes 2 and -1 becomes 0.
        val index = startIndex.coerceIn(tracks.indices)
        // Seconds become truncated milliseconds, so 12.3456 gives 12345 and negatives give 0.
        val startMs = (startAtSeconds * 1000).toLong().coerceAtLeast(0)
        withController {
            it.setMediaItems(items, index, startMs)
            it.prepare()
            it.play()
        }
    }

    override fun appendToQueue(tracks: List<PlaybackTrack>) {
        if (tracks.isEmpty()) return
        val items = tracks.map(::mediaItem)
        withController { it.addMediaItems(items) }
    }

    /** Move an item in place, without rebuilding the queue. */
    override fun moveInQueue(fromIndex: Int, toIndex: Int) {
        withController { it.moveMediaItem(fromIndex, toIndex) }
    }

    override fun removeAt(index: Int) {
        withController { it.removeMediaItem(index) }
    }

    override fun playIndex(index: Int, startAtSeconds: Double) {
        finished = false
        val startMs = (startAtSeconds * 1000).toLong().coerceAtLeast(0)
        withController {
            // The bounds check runs against the controller's queue when the block executes, so a
            // replayed call sees the queue as it is then; an out-of-range index does nothing,
            // though finished was already cleared.
            if (index in 0 until it.mediaItemCount) {
                it.seekTo(index, startMs)
                it.play()
            }
        }
    }

    override fun skipToNext() {
        withController { it.seekTo(it.currentMediaItemIndex + 1, 0) }
    }

    override fun skipToPrevious(restartAfterSeconds: Double) {
        // Restarts the current item once more than the threshold has played, otherwise goes to the
        // previous item; with 3.0 seconds, 4500 ms seeks to 0 and 2000 ms steps back.
        withController { if (it.currentPosition > restartAfterSeconds * 1000) it.seekTo(0) else it.seekToPreviousMediaItem() }
    }

    /**
     * Before connection or after release this reports index 0, and queueSize reports 0.
     */
    override fun currentIndex(): Int = controller?.currentMediaItemIndex ?: 0

    override fun queueSize(): Int = controller?.mediaItemCount ?: 0

    override fun pause() {
        withController { it.pause() }
    }

    override fun resume() {
        withController { it.play() }
    }

    override fun stop() {
        finished = false
        withController {
            it.stop()
            it.clearMediaItems()
        }
    }

    override fun isPlaying(): Boolean = controller?.isPlaying ?: false

    override fun isFinished(): Boolean = finished

    /**
     * Negative positions clamp to 0; 2500 ms gives 2.5.
     */
    override fun positionSeconds(): Double = (controller?.currentPosition ?: 0L).coerceAtLeast(0) / 1000.0

    override fun durationSeconds(): Double {
        val mc = controller ?: return 0.0
        val d = mc.duration
        // Unknown or non-positive durations are reported as 0.0.
        return if (d > 0) d / 1000.0 else 0.0
    }

    override fun seekTo(seconds: Double) {
        withController { it.seekTo((seconds * 1000).toLong().coerceAtLeast(0)) }
    }

    override fun setCrossfadeSeconds(seconds: Int) {
        val args = Bundle().apply { putInt("seconds", seconds.coerceAtLeast(0)) }
        withController { mc -> runCatching { mc.sendCustomCommand(CROSSFADE_COMMAND, args) } }
    }

    override fun scheduleSleepTimer(seconds: Long?): Boolean {
        // A null duration is sent as 0 under the same "seconds" key.
        val args = Bundle().apply { putLong("seconds", seconds ?: 0L) }
        val op: (MediaController) -> Unit = { mc ->
            runCatching { mc.sendCustomCommand(SLEEP_TIMER_COMMAND, args) }
        }
        val mc = controller
        // Uses the same run-or-queue rule as withController, and returns true whether the command
        // was sent or queued.
        if (mc != null && connected) op(mc) else synchronized(pending) { pending.addLast(op) }
        return true
    }

    override fun release() {
        controller?.release()
        // releaseFuture also cancels a connection still in progress, or releases a controller it
        // produced.
        MediaController.releaseFuture(future)
        controller = null
        connected = false
        // Drops queued commands so none are replayed after release.
        synchronized(pending) { pending.clear() }
    }

    private fun mediaItem(track: PlaybackTrack): MediaItem {
        // Local tracks are file paths turned into file URIs; other sources are parsed as URI
        // strings.
        val uri = if (track.local) Uri.fromFile(File(track.source)) else Uri.parse(track.source)
        val metadata = MediaMetadata.Builder()
            .setTitle(track.song.title)
            .setArtist(track.song.artist)
            .setAlbumTitle(track.song.album)
            .also { builder ->
                // Per-track gain (dB) rides in extras.
                builder.setExtras(Bundle().apply { putDouble("gainDb", track.gainDb ?: 0.0) })
                val artwork = track.artworkBytes
                // Embedded artwork bytes win over artworkUri; an empty byte array and a blank URI
                // both fall through, leaving no artwork.
                when {
                    artwork != null && artwork.isNotEmpty() ->
                        builder.setArtworkData(artwork, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                    !track.artworkUri.isNullOrBlank() -> builder.setArtworkUri(Uri.parse(track.artworkUri))
                }
            }
            .build()
        return MediaItem.Builder()
            .setUri(uri)
            // Fixed MIME type hint for the extractor.
            .setMimeType("audio/mpeg")
            .setMediaMetadata(metadata)
            .build()
    }

    /**
     * Runs the block now when connected, otherwise queues it for the init listener, which replays
     * queued blocks on the main executor in FIFO order.
     */
    private fun withController(block: (MediaController) -> Unit) {
        val mc = controller
        if (mc != null && connected) block(mc) else synchronized(pending) { pending.addLast(block) }
    }
}
