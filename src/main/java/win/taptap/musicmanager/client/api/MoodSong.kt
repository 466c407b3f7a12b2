package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/**
 * One song in a mood.
 *
 * @property song     The song itself.
 * @property origin   How the song came into the mood.
 * @property addedAt  When the song was added to the mood.
 */
@Serializable
data class MoodSong(
    val song: Song,
    val origin: String,
    val addedAt: String,
)
