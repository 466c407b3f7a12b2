/*
 * Serializable reply holding a single integer count in its accepted field.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackEventsResponse(
    val accepted: Int,
)
