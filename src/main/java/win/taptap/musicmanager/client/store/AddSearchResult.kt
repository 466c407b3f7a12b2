/*
 * Adds a search hit to a mood: by library song id when it has one, else by source and external id.
 * The returned mood detail is applied, download polling may start, and then a status message is
 * posted.
 */
package win.taptap.musicmanager.client.store

import kotlinx.coroutines.flow.update
import win.taptap.musicmanager.client.api.SearchResult

internal suspend fun AppStore.addSearchResult(result: SearchResult, target: String) {
    runCatching {
        val response = if (result.songId != null) {
            api.addSong(target, songId = result.songId)
        } else {
            api.addSong(target, source = result.source, externalId = result.externalId)
        }
        // Incremented on each successful add, before the detail is applied.
        searchTargetGeneration++
        applyMoodDetail(response.detail)
        val targetName = response.detail.mood.name
        if (response.downloading) {
            pollDownload(response.detail.mood.id, downloadKey(result.source, result.externalId))
        }
        _state.update {
            it.copy(
                message = when {
                    response.added -> "Added to $targetName"
                    response.downloading -> "Downloading for $targetName"
                    else -> "Already in $targetName"
                },
                messageIsError = false,
                messageId = it.messageId + 1,
            )
        }
    }.onFailure(::message)
}
