/*
 * Polls the player until its queue fills. If there are timeline songs, it marks playback started,
 * syncs the index and state from the player, and starts polling. With an empty timeline or a queue
 * that stays empty, it just returns.
 */
package win.taptap.musicmanager.client.store

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

// Waits up to 20 * 250 ms for the player queue to fill before syncing playback state.
internal suspend fun AppStore.startPlaybackWhenReady() {
    repeat(20) {
        delay(250)
        if (player.queueSize() > 0) {
            if (timelineSongs.isNotEmpty()) {
                playbackStarted = true
                // Clamps an out-of-range player index, e.g. 7 with 5 songs becomes 4. The
                // emptiness check above keeps the range non-empty.
                trackIndex = player.currentIndex().coerceIn(timelineSongs.indices)
                applyTimelineState()
                _state.update {
                    it.copy(
                        playing = player.isPlaying(),
                        positionSeconds = player.positionSeconds().coerceAtLeast(0.0),
                        durationSeconds = player.durationSeconds().takeIf { duration -> duration > 0 } ?: it.durationSeconds,
                    )
                }
                startPolling()
            }
            return
        }
    }
}
