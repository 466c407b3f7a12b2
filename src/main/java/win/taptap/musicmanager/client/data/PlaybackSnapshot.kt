/*
 * Bundles the playback state into one value that kotlinx.serialization can encode and decode.
 */
package win.taptap.musicmanager.client.data

import kotlinx.serialization.Serializable
import win.taptap.musicmanager.client.api.Session
import win.taptap.musicmanager.client.api.Song

/**
 * Every field has a default, so an empty snapshot means no session, an empty queue and history,
 * and position 0.0.
 */
@Serializable
data class PlaybackSnapshot(
    val session: Session? = null,
    val queue: List<Song> = emptyList(),
    val current: Song? = null,
    val history: List<Song> = emptyList(),
    val positionSeconds: Double = 0.0
)
