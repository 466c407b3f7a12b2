package win.taptap.musicmanager.client.store

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun AppStore.runSearch(debounce: Boolean, query: String) {
        // A cancellation during this delay ends the call before searching is set or the search
        // is sent.
        if (debounce) delay(SEARCH_DEBOUNCE_MS)
        _state.update { it.copy(searching = true) }
        try {
            val target = _state.value.moods.firstOrNull { it.id == _state.value.searchTargetMoodId }
            // Falls back to deezer when no mood matches the target id, including a null id.
            val source = target?.source ?: DEFAULT_SOURCE
            val results = api.search(query, SEARCH_LIMIT, source, _state.value.searchTargetMoodId)
            _state.update { it.copy(searchResults = results) }
        } catch (e: CancellationException) {
            // Rethrown so cancellation is neither reported as an error nor clears the results.
            throw e
        } catch (e: Throwable) {
            _state.update { it.copy(searchResults = emptyList()) }
            message(e)
        } finally {
            // Runs on success, failure and cancellation alike, so searching never stays true.
            _state.update { it.copy(searching = false) }
        }
    }
