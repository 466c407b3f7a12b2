/*
 * Serializable request payload of four optional strings; any field left unset defaults to null.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class AddSongRequest(
    val songId: String? = null,
    val source: String? = null,
    val externalId: String? = null,
    val url: String? = null,
)
