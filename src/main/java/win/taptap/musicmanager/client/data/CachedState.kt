/*
 * Serializable snapshot of the server URL, user name and mood data, with defaults so fields
 * missing from decoded input get empty values.
 */
package win.taptap.musicmanager.client.data

import kotlinx.serialization.Serializable
import win.taptap.musicmanager.client.api.Mood
import win.taptap.musicmanager.client.api.MoodDetail

@Serializable
data class CachedState(
    val version: Int = CACHE_VERSION,
    val serverUrl: String = "",
    val userName: String = "",
    val moods: List<Mood> = emptyList(),
    val moodDetails: List<MoodDetail> = emptyList()
) {
    companion object {
        /**
         * Default for version, so each newly built instance carries this number.
         */
        const val CACHE_VERSION = 3
    }
}
