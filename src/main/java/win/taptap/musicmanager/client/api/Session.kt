/*
 * Serializable session record; only closedAt and queue have defaults, so every other field must be
 * present when decoding.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class Session(
    val id: String,
    val moodId: String,
    val moodName: String,
    val startedAt: String,
    val closedAt: String? = null,
    val queue: List<Song> = emptyList(),
)
