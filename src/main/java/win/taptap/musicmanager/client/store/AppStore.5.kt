package win.taptap.musicmanager.client.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import win.taptap.musicmanager.client.currentTimeMillis
import win.taptap.musicmanager.client.platformName
import win.taptap.musicmanager.client.api.ApiClient
import win.taptap.musicmanager.client.api.ApiException
import win.taptap.musicmanager.client.api.ClientLogBatch
import win.taptap.musicmanager.client.api.ClientLogEntry
import win.taptap.musicmanager.client.api.SearchResult
import win.taptap.musicmanager.client.data.ClientSettings
import win.taptap.musicmanager.client.logging.AppLog

// Owns UI state, user actions and API calls.
class AppStore(
    private val api: ApiClient,
    private var settings: ClientSettings
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and its sibling jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state

    private var searchJob: Job? = null
    private var logUploadJob: Job? = null

    /**
     * Zero lets the first non-forced upload pass the throttle.
     */
    private var lastLogUploadAt = 0L
    private var logUploadInFlight = false
    private var logUploadFailures = 0
    private var logUploadUnsupported = false
    private var searchTargetGeneration = 0

    fun clearLocalLogs() {
        AppLog.clear()
        _state.update {
            it.copy(
                pendingLogCount = 0,
                message = "Local diagnostics cleared",
                messageIsError = false,
                messageId = it.messageId + 1
            )
        }
    }

    // Uploads pending diagnostics once a minute while the scope is active.
    private fun startLogUploader() {
        logUploadJob?.cancel()
        logUploadJob = scope.launch {
            while (isActive) {
                // The first upload runs after a full minute. A forced upload 30 s before a tick
                // makes that tick skip, so the next send comes 90 s after it.
                delay(60_000L)
                uploadLogs()
            }
        }
    }

    private fun refreshLogState() {
        _state.update {
            it.copy(
                diagnosticsEnabled = settings.diagnosticsEnabled,
                pendingLogCount = AppLog.pendingCount()
            )
        }
    }

    private suspend fun uploadLogs(force: Boolean = false) {
        val state = _state.value
        if (!state.authenticated || state.user == null) return
        if (logUploadUnsupported) return
        if (!settings.diagnosticsEnabled) return
        if (api.token == null) return
        if (logUploadInFlight) return
        val now = currentTimeMillis()
        // Without force, uploads are throttled to one every 45 seconds.
        if (!force && now - lastLogUploadAt < 45_000L) return
        // At most 100 entries per batch; the rest wait for later cycles.
        val pending = AppLog.pending(100)
        if (pending.isEmpty()) {
            refreshLogState()
            return
        }
        val user = state.user
        // The first user to upload becomes the owner of the local log.
        if (AppLog.ownerName() == null) {
            AppLog.setOwner(user.name)
        }
        // Logs recorded for another user are dropped instead of uploaded.
        if (AppLog.ownerName() != user.name) {
            AppLog.clear()
            refreshLogState()
            return
        }
        // The flag is set before the suspending call, so a periodic and a forced upload that
        // overlap cannot send the same batch twice.
        logUploadInFlight = true
        _state.update { it.copy(uploadingLogs = true) }
        try {
            val batch = ClientLogBatch(
                settings.deviceId,
                platformName,
                "0.5.0",
                pending.map { record ->
                    ClientLogEntry(record.timestamp, record.level, record.tag, record.message, record.detail, record.sessionId)
                }
            )
            val accepted = api.uploadLogs(batch)
            // Only the ids that were sent are marked, so entries recorded during the upload stay
            // pending.
            AppLog.markUploaded(pending.map { it.id }.toSet())
            logUploadFailures = 0
            lastLogUploadAt = currentTimeMillis()
            _state.update {
                it.copy(
                    pendingLogCount = AppLog.pendingCount(),
                    uploadingLogs = false,
                    lastLogUploadAt = lastLogUploadAt,
                    message = if (force) "Diagnostics sent ($accepted entries)" else it.message,
                    messageIsError = if (force) false else it.messageIsError,
                    messageId = if (force) it.messageId + 1 else it.messageId
                )
            }
        } catch (t: Throwable) {
            if (t is ApiException && t.status == 404) {
                // A 404 turns uploads off for the life of this store; later calls return early and
                // pending logs are kept.
                logUploadUnsupported = true
                _state.update {
                    it.copy(
                        pendingLogCount = AppLog.pendingCount(),
                        uploadingLogs = false,
                        diagnosticsSupported = false,
                        message = if (force) "This server does not accept diagnostics yet" else it.message,
                        messageIsError = if (force) true else it.messageIsError,
                        messageId = if (force) it.messageId + 1 else it.messageId
                    )
                }
                return
            }
            // Batches the server rejects outright are not retried.
            val rejected = t is ApiException && REJECTED_LOG_STATUSES.contains(t.status)
            if (rejected) {
                // Rejected entries are marked as uploaded so they are never resent. Any other
                // failure leaves them pending for the next cycle.
                AppLog.markUploaded(pending.map { it.id }.toSet())
            }
            logUploadFailures++
            if (logUploadFailures == 1 || force) {
                AppLog.warn("logs", "Diagnostics upload failed: ${friendlyMessage(t)}", t)
            }
            // Set on failure too, so a non-forced retry waits the full 45 seconds.
            lastLogUploadAt = currentTimeMillis()
            _state.update {
                it.copy(
                    pendingLogCount = AppLog.pendingCount(),
                    uploadingLogs = false,
                    message = if (force) "Diagnostics upload failed: ${friendlyMessage(t)}" else it.message,
                    messageIsError = if (force) true else it.messageIsError,
                    messageId = if (force) it.messageId + 1 else it.messageId
                )
            }
        } finally {
            // Cleared on every exit, including the early return after a 404.
            logUploadInFlight = false
        }
    }

    fun selectSearchMood(moodId: String) {
        _state.update { it.copy(searchTargetMoodId = moodId) }
        loadSearchTarget(moodId)
        // A non-blank query is searched again after the mood changes.
        if (_state.value.searchQuery.isNotBlank()) search(_state.value.searchQuery)
    }

    private fun loadSearchTarget(moodId: String) {
        // Every call takes a new generation, so an older request whose response arrives late is
        // ignored.
        val generation = ++searchTargetGeneration
        scope.launch {
            if (moodId.isBlank()) {
                _state.value = _state.value.copy(searchTargetTracks = emptyList(), searchTargetLoading = false)
                return@launch
            }
            _state.value = _state.value.copy(searchTargetTracks = emptyList(), searchTargetLoading = true)
            try {
                val result = api.moodTracks(moodId)
                // The result is applied only if no newer load has started and the same mood is
                // still selected.
                if (generation == searchTargetGeneration && _state.value.searchTargetMoodId == moodId) {
                    _state.value = _state.value.copy(
                        searchTargetTracks = result.items,
                        searchTargetLoading = false,
                        message = if (result.items.isEmpty()) "Mood is empty - approved search results can still be added" else _state.value.message,
                        messageIsError = false
                    )
                }
            } catch (t: Throwable) {
                if (generation == searchTargetGeneration && _state.value.searchTargetMoodId == moodId) {
                    _state.value = _state.value.copy(
                        searchTargetTracks = emptyList(),
                        searchTargetLoading = false,
                        message = friendlyMessage(t),
                        messageIsError = true,
                        messageId = _state.value.messageId + 1
                    )
                }
            }
        }
    }

    fun setSearchQuery(query: String) {
        _state.update { it.copy(searchQuery = query) }
        search(query)
    }

    fun search(query: String) {
        runSearch(query, true)
    }

    private fun runSearch(query: String, debounce: Boolean) {
        // A new query cancels the search still running, so older results cannot overwrite newer
        // ones.
        searchJob?.cancel()
        if (query.isBlank()) {
            _state.update { it.copy(searchResults = emptyList(), searchLoading = false) }
            return
        }
        searchJob = scope.launch {
            _state.update { it.copy(searchLoading = true) }
            try {
                val results = api.search(query)
                _state.update { it.copy(searchResults = results, searchLoading = false) }
            } catch (t: Throwable) {
                _state.update {
                    it.copy(
                        searchLoading = false,
                        message = friendlyMessage(t),
                        messageIsError = true,
                        messageId = it.messageId + 1
                    )
                }
            }
        }
    }

    fun addSearchResult(result: SearchResult) {
        val target = _state.value.searchTargetMoodId
        // Only a null target is rejected here; a blank one is passed on to the API.
        if (target == null) {
            _state.update {
                it.copy(
                    message = "Choose a mood first",
                    messageIsError = true,
                    messageId = it.messageId + 1
                )
            }
            return
        }
        scope.launch {
            try {
                api.addSearchResultToMood(target, result)
                // Reloading starts a new generation and fetches the mood with the added track.
                loadSearchTarget(target)
            } catch (t: Throwable) {
                _state.update {
                    it.copy(
                        message = friendlyMessage(t),
                        messageIsError = true,
                        messageId = it.messageId + 1
                    )
                }
            }
        }
    }

}
