/*
 * Serializable wrapper that carries a list of moods.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/**
 * An absent moods field decodes to an empty list.
 */
@Serializable
data class MoodsResponse(
    val moods: List<Mood> = emptyList(),
)
