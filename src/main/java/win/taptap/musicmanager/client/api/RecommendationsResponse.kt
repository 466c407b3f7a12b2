package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class RecommendationsResponse(
    val recommendations: List<Recommendation> = emptyList(),
)
