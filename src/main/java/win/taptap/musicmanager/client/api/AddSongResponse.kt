/*
 * Serializable response carrying a required MoodDetail plus two flags that decode as false when
 * absent.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class AddSongResponse(
    val detail: MoodDetail,
    val added: Boolean = false,
    val downloading: Boolean = false,
)
