package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/** mood 配置。 */
@Serializable
data class Mood(
    val id: String,
    val name: String,
    val description: String? = null,
    val query: String? = null,
    val genres: List<String> = emptyList(),
    val source: String = "youtube",
    val collectionPercent: Int = 50,
    val recommendationPercent: Int = 50,
    val recommendationCount: Int = 10,
    val recommendationRotationPlays: Int = 3,
    val refreshHours: Int = 24,
    val lastDiscoveryAt: String? = null,
    val createdAt: String,
    val changedAt: String,
    val lastError: String? = null,
    val songCount: Int = 0,
    val recommendationReady: Int = 0,
    val recommendationDownloading: Int = 0,
    val recommendationFailed: Int = 0
)
