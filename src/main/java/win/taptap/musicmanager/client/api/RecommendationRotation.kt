/*
 * Bundles a MoodDetail with rotated and active counts and an optional error; input that leaves
 * these out decodes them as zero or null.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class RecommendationRotation(
    val detail: MoodDetail,
    val rotated: Int = 0,
    val active: Int = 0,
    val error: String? = null,
)
