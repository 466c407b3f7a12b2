/*
 * Serializable mood record with its songs, recommendations and download statuses; only mood is
 * required, and absent list fields decode as empty lists.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class MoodDetail(
    val mood: Mood,
    val songs: List<MoodSong> = emptyList(),
    val recommendations: List<Recommendation> = emptyList(),
    val downloads: List<DownloadStatus> = emptyList()
)
