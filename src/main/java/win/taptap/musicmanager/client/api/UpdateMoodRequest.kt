/*
 * Holds a set of optional mood settings as a serializable data class, where every field defaults
 * to null or false so callers fill in only the fields they need.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/**
 * Description and query each pair a nullable value with a separate boolean clear flag.
 */
@Serializable
data class UpdateMoodRequest(
    val name: String? = null,
    val description: String? = null,
    val clearDescription: Boolean = false,
    val query: String? = null,
    val clearQuery: Boolean = false,
    val genres: List<String>? = null,
    val source: String? = null,
    val collectionPercent: Int? = null,
    val recommendationCount: Int? = null,
    val recommendationRotationPlays: Int? = null,
    val refreshHours: Int? = null,
)
