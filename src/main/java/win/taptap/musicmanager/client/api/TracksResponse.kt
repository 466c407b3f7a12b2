/*
 * Serializable response holding songs; a missing songs field decodes as an empty list.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class TracksResponse(
    val songs: List<Song> = emptyList(),
)
