package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/**
 * songId is null while the track is not yet in the library.
 */
@Serializable
data class SearchResult(
    val songId: String? = null,
    val source: String,
    val externalId: String,
    val title: String,
    val artist: String,
    val album: String? = null,
    val duration: Int? = null,
    val thumbnail: String? = null,
)
