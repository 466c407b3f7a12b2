package win.taptap.musicmanager.client.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import win.taptap.musicmanager.client.api.ApiClient
import win.taptap.musicmanager.client.data.AppCache
import win.taptap.musicmanager.client.data.ClientSettings

class AppStore(
    private val scope: CoroutineScope,
    internal val api: ApiClient,
    private val cache: AppCache,
    internal val _state: MutableStateFlow<AppState>,
    private var settings: ClientSettings,
) {

    fun deleteMood(id: String) {
        scope.launch {
            runCatching {
                api.deleteMood(id)
                // Settings are touched only after the server delete succeeds; a failed call leaves
                // the local offline list unchanged.
                if (id in settings.offlineMoods) {
                    settings = settings.copy(offlineMoods = settings.offlineMoods - id)
                    cache.saveSettings(settings)
                }
                // The state's offlineMoods is taken from settings so the two stay equal after the
                // removal.
                _state.update { it.copy(screen = Screen.Moods, moods = it.moods.filterNot { m -> m.id == id }, selectedMood = null, offlineMoods = settings.offlineMoods, message = "Mood deleted", messageIsError = false, messageId = it.messageId + 1) }
                cacheDetailRemoval(id)
            }.onFailure(::message)
        }
    }

    fun removeSong(moodId: String, songId: String) {
        scope.launch {
            // The mood is fetched again after removal instead of filtering the song out locally,
            // so the shown detail matches the server.
            runCatching { api.removeSong(moodId, songId); val detail = api.mood(moodId); applyMoodDetail(detail); _state.update { s -> s.copy(message = "Removed from mood", messageIsError = false, messageId = s.messageId + 1) } }.onFailure(::message)
        }
    }

    fun refreshRecommendations() {
        val moodId = _state.value.selectedMood?.mood?.id ?: return
        // Skips the call while a refresh is already running; the flag is set again in every
        // outcome.
        if (_state.value.discovering) return
        scope.launch {
            _state.update { it.copy(discovering = true) }
            runCatching {
                val detail = api.refreshRecommendations(moodId)
                applyMoodDetail(detail)
                val active = detail.recommendations.size
                _state.update {
                    it.copy(
                        discovering = false,
                        message = if (active > 0) "$active recommendations" else "No recommendations yet",
                        messageIsError = false,
                        messageId = it.messageId + 1,
                    )
                }
            }.onFailure {
                // Without this reset, the guard above would block every later refresh.
                _state.update { s -> s.copy(discovering = false) }
                message(it)
            }
        }
    }

    /** Rotates the selected mood's picks and reports how many new recommendations came back. */
    fun rotateRecommendations() {
        val moodId = _state.value.selectedMood?.mood?.id ?: return
        // A rotation is refused while either a rotation or a refresh is running.
        if (_state.value.rotatingPicks || _state.value.discovering) return
        scope.launch {
            _state.update { it.copy(rotatingPicks = true) }
            runCatching {
                val result = api.rotateRecommendations(moodId)
                // Only adopt the detail if the user is still on that mood.
                if (_state.value.selectedMood?.mood?.id == moodId) applyMoodDetail(result.detail)
                _state.update {
                    it.copy(
                        rotatingPicks = false,
                        message = when {
                            // A partial failure still counts as an error message, even though some
                            // picks were swapped.
                            result.error != null -> "Swapped ${result.rotated} picks, but new ones failed: ${result.error}"
                            result.active > 0 -> "${result.active} new recommendations"
                            else -> "No different picks were available"
                        },
                        messageIsError = result.error != null,
                        messageId = it.messageId + 1,
                    )
                }
            }.onFailure {
                // Without this reset, the guard above would block every later rotation.
                _state.update { s -> s.copy(rotatingPicks = false) }
                message(it)
            }
        }
    }

}
