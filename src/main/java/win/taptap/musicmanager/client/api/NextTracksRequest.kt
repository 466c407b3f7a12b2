package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/**
 * Request a batch of next tracks.
 *
 * Carries the size of the wanted batch (`limit`) and the ids of songs
 * that should be excluded from it.
 */
@Serializable
data class NextTracksRequest(
    val limit: Int,
    val excludeSongIds: List<String> = emptyList(),
)
