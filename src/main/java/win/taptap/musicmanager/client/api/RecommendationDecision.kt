/*
 * Pairs a MoodDetail with its Recommendation as one serializable value.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class RecommendationDecision(
    val detail: MoodDetail,
    val recommendation: Recommendation,
)
