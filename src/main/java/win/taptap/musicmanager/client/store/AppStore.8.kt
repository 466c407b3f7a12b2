package win.taptap.musicmanager.client.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import win.taptap.musicmanager.client.api.ApiClient

class AppStore(
    baseUrl: String,
    private val scope: CoroutineScope
) {

    private val _state = MutableStateFlow(AppState(baseUrl = baseUrl))

    private val api: ApiClient = ApiClient(baseUrl)

    /** Adds a recommendation to the selected mood; if its song isn't ready yet, waits for it to arrive. */
    fun addRecommendation(externalId: String) {
        val moodId = _state.value.selectedMood?.mood?.id ?: return
        // While an add or reject is running, further adds or rejects are ignored.
        if (_state.value.discovering) return
        scope.launch {
            _state.update { it.copy(discovering = true) }
            try {
                val decision = api.addRecommendation(moodId, externalId)
                // Show the updated mood right away, before any wait for the download.
                applyMoodDetail(decision.detail)
                val song = decision.recommendation.song
                if (song == null) {
                    // The download is still pending, so wait until the mood holds one song more
                    // than in this reply (4 songs reported means wait for 5).
                    pollUntilSongCount(decision.detail.mood.id, decision.detail.mood.songCount + 1)
                }
                _state.update {
                    it.copy(
                        discovering = false,
                        statusMessage = if (song != null) {
                            "Added to ${decision.detail.mood.name}"
                        } else {
                            "Will be added when the download finishes"
                        },
                        messageIsError = false,
                        messageId = it.messageId + 1
                    )
                }
            } catch (t: Throwable) {
                // Clear the flag on failure too, or later adds and rejects would stay blocked.
                _state.update { it.copy(discovering = false) }
                message(t)
            }
        }
    }

    /** Rejects a recommendation for the selected mood. */
    fun rejectRecommendation(externalId: String) {
        val moodId = _state.value.selectedMood?.mood?.id ?: return
        if (_state.value.discovering) return
        scope.launch {
            _state.update { it.copy(discovering = true) }
            try {
                val decision = api.rejectRecommendation(moodId, externalId)
                applyMoodDetail(decision.detail)
                _state.update {
                    it.copy(
                        discovering = false,
                        statusMessage = "Not interested",
                        messageIsError = false,
                        messageId = it.messageId + 1
                    )
                }
            } catch (t: Throwable) {
                _state.update { it.copy(discovering = false) }
                message(t)
            }
        }
    }

    /** Retries the download of a recommendation. */
    fun retryRecommendation(externalId: String) {
        val moodId = _state.value.selectedMood?.mood?.id ?: return
        // Retry neither checks nor sets the discovering flag, so it can run alongside an add or
        // reject.
        scope.launch {
            try {
                val detail = api.retryRecommendation(moodId, externalId)
                applyMoodDetail(detail)
                _state.update {
                    it.copy(
                        statusMessage = "Retrying download",
                        messageIsError = false,
                        messageId = it.messageId + 1
                    )
                }
            } catch (t: Throwable) {
                message(t)
            }
        }
    }

}
