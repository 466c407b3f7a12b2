package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class SearchResponse(
    val results: List<SearchResult> = emptyList(),
)
