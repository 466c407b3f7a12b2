/*
 * Holds one song as a serializable value, with defaults for source, bit rate, size and suffix, and
 * a derived display subtitle.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent when decoding; album, thumbnail, loudness and gain may be
 * null.
 */
@Serializable
data class Song(
    val id: String,
    val source: String = "youtube",
    val externalId: String,
    val title: String,
    val artist: String,
    val album: String? = null,
    val duration: Int,
    val bitRate: Int = 0,
    val size: Long = 0,
    val suffix: String = "mp3",
    val thumbnail: String? = null,
    val loudnessLufs: Double? = null,
    val gainDb: Double? = null
) {
    // Album when present and not blank, otherwise the artist
    val subtitle: String
        get() = album?.ifBlank { null } ?: artist
}
