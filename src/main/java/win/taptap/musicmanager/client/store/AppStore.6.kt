package win.taptap.musicmanager.client.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import win.taptap.musicmanager.client.api.ApiClient
import win.taptap.musicmanager.client.api.CreateMoodRequest
import win.taptap.musicmanager.client.api.MoodDetail
import win.taptap.musicmanager.client.api.UpdateMoodRequest

/**
 * Holds the UI state; every server call runs in the given scope and reports its outcome through
 * the state's message fields.
 */
class AppStore(
    private val scope: CoroutineScope,
    private val api: ApiClient,
) {
    private val _state = MutableStateFlow(AppState())

    fun addByUrl(url: String) {
        val s = _state.value
        // Without a target mood there is nowhere to add the song, so the call does nothing.
        val moodId = s.searchTargetMoodId ?: return
        if (url.isBlank()) return
        scope.launch {
            try {
                val result = api.addSong(moodId, spotifyUrl = url.trim())
                applyMoodDetail(result.detail)
                if (result.downloading) {
                    // Waits for the count to pass the one returned with the add, so the success
                    // message only appears once the download has landed.
                    pollUntilSongCount(result.detail.mood.id, result.detail.mood.songCount + 1)
                }
                // Search text and results are cleared only after success (and after any polling),
                // so a failed add keeps the user's input.
                _state.update {
                    it.copy(
                        searchQuery = "",
                        searchResults = emptyList(),
                        message = if (result.downloading) "Downloading for ${result.detail.mood.name}" else "Added to ${result.detail.mood.name}",
                        messageIsError = false,
                        messageId = it.messageId + 1,
                    )
                }
            } catch (e: Throwable) {
                message(e)
            }
        }
    }

    fun createMood(
        name: String,
        description: String?,
        genres: List<String>,
        query: String?,
        source: String,
        collectionPercent: Int,
        recommendationCount: Int,
        recommendationRotationPlays: Int,
        refreshHours: Int,
    ) {
        scope.launch {
            // Reset on both the success and failure paths so the save indicator cannot stick.
            _state.update { it.copy(isSaving = true) }
            try {
                val detail = api.createMood(
                    CreateMoodRequest(
                        name = name,
                        description = description?.ifBlank { null },
                        discoveryQuery = query?.ifBlank { null },
                        discoveryGenres = genres,
                        source = source,
                        collectionPercent = collectionPercent,
                        recommendationCount = recommendationCount,
                        recommendationRotationPlays = recommendationRotationPlays,
                        refreshIntervalHours = refreshHours,
                    ),
                )
                cacheDetail(detail)
                _state.update {
                    it.copy(
                        isSaving = false,
                        moods = it.moods + detail.mood,
                        moodDetail = detail,
                        selectedScreen = Screen.MoodDetail,
                        knownSongs = it.knownSongs + detail.songMap(),
                        message = "Mood created",
                        messageIsError = false,
                        messageId = it.messageId + 1,
                    )
                }
            } catch (e: Throwable) {
                _state.update {
                    it.copy(
                        isSaving = false,
                        message = friendlyMessage(e),
                        messageIsError = true,
                        messageId = it.messageId + 1,
                    )
                }
            }
        }
    }

    fun setMoodSource(moodId: String, source: String) {
        val s = _state.value
        val mood = s.moods.firstOrNull { it.id == moodId } ?: return
        // An unknown mood or an unchanged source sends no request.
        if (mood.source == source) return
        scope.launch {
            try {
                val detail = api.updateMood(
                    moodId,
                    UpdateMoodRequest(source = source),
                )
                applyMoodDetail(detail)
                _state.update {
                    it.copy(
                        message = "Download source changed to ${source.sourceLabel()}",
                        messageIsError = false,
                        messageId = it.messageId + 1,
                    )
                }
                // Re-run the open search when it targets this mood.
                if (_state.value.searchTargetMoodId == moodId && _state.value.searchQuery.isNotBlank()) {
                    // Runs at once: results depend on the mood's source, so they are stale.
                    runSearch(_state.value.searchQuery, debounce = false)
                }
            } catch (e: Throwable) {
                message(e)
            }
        }
    }

    fun saveMood(
        detail: MoodDetail,
        name: String,
        description: String?,
        genres: List<String>,
        query: String?,
        source: String,
        collectionPercent: Int,
        recommendationCount: Int,
        recommendationRotationPlays: Int,
        refreshHours: Int,
    ) {
        scope.launch {
            _state.update { it.copy(isSaving = true) }
            try {
                // Blank description and query are flagged to be cleared on the server.
                val updated = api.updateMood(
                    detail.mood.id,
                    UpdateMoodRequest(
                        name = name,
                        description = description.orEmpty(),
                        descriptionNull = description.isNullOrBlank(),
                        discoveryQuery = query.orEmpty(),
                        discoveryQueryNull = query.isNullOrBlank(),
                        discoveryGenres = genres,
                        source = source,
                        collectionPercent = collectionPercent,
                        recommendationCount = recommendationCount,
                        recommendationRotationPlays = recommendationRotationPlays,
                        refreshIntervalHours = refreshHours,
                    ),
                )
                applyMoodDetail(updated)
                _state.update { it.copy(isSaving = false, message = "Saved", messageIsError = false, messageId = it.messageId + 1) }
            } catch (e: Throwable) {
                _state.update {
                    it.copy(
                        isSaving = false,
                        message = friendlyMessage(e),
                        messageIsError = true,
                        messageId = it.messageId + 1,
                    )
                }
            }
        }
    }
}
