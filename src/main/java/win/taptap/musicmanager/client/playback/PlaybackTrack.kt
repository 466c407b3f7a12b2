/*
 * Pairs a Song with the source string to play, a local flag, optional artwork as a URI or bytes,
 * and an optional gainDb.
 */
package win.taptap.musicmanager.client.playback

import win.taptap.musicmanager.client.api.Song

data class PlaybackTrack(
    val song: Song,
    val source: String,
    val local: Boolean,
    val artworkUri: String? = null,
    val artworkBytes: ByteArray? = null,
    val gainDb: Double? = null,
)
