/*
 * Serializable record of one playback event for a song, with an optional position that defaults to
 * null.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackEvent(
    val songId: String,
    val type: String,
    val positionSeconds: Int? = null,
)
