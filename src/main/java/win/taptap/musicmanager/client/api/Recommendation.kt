/*
 * Serializable record of one track from an external source, combining its metadata, a state
 * string, an optional linked song, download status and play counts.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input, but externalId, title, artist and state
 * must be present or decoding fails.
 */
@Serializable
data class Recommendation(
    val source: String = "youtube",
    val externalId: String,
    val title: String,
    val artist: String,
    val album: String? = null,
    val duration: Int? = null,
    val thumbnail: String? = null,
    val state: String,
    val song: Song? = null,
    val download: DownloadStatus? = null,
    val error: String? = null,
    val firstSeen: String = "",
    val lastSeen: String = "",
    val playCount: Int = 0
)
