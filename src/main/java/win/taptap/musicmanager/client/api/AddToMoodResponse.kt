/*
 * Serializable reply giving the affected mood and whether the song was added.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class AddToMoodResponse(
    val mood: Mood,
    val added: Boolean,
)
