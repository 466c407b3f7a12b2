/*
 * Serializable body naming a song and, optionally, a mood to add it to.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class AddToMoodRequest(
    val songId: String,
    val moodId: String? = null,
)
