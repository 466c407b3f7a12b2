/*
 * Holds the data sent to create a mood, serializable with kotlinx.serialization; only name is
 * required.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/**
 * When decoding, any field left out takes its default, such as collectionPercent 50 or
 * refreshHours 24.
 */
@Serializable
data class CreateMoodRequest(
    val name: String,
    val description: String? = null,
    val query: String? = null,
    val genres: List<String> = emptyList(),
    val source: String? = null,
    val collectionPercent: Int = 50,
    val recommendationCount: Int = 10,
    val recommendationRotationPlays: Int = 3,
    val refreshHours: Int = 24
)
