package win.taptap.musicmanager.client.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import win.taptap.musicmanager.client.api.ApiClient
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.data.AppStorage
import win.taptap.musicmanager.client.logging.AppLog

class AppStore {
    private var dataGeneration = 0
    private val scope: CoroutineScope
    internal val api: ApiClient
    internal val storage: AppStorage
    internal val _state: MutableStateFlow<AppState>
    private val offlineFailed = mutableSetOf<String>()

    private fun downloadSong(song: Song, announce: Boolean) {
        val s = _state.value
        // Duplicate requests are ignored while the song is already stored or in flight.
        if (song.id in s.downloads || song.id in s.downloading) return
        // Captured so that a download finishing after dataGeneration has changed deletes its file
        // instead of publishing it.
        val generation = dataGeneration
        scope.launch {
            _state.update { it.copy(downloading = it.downloading + song.id) }
            var lastError: Throwable? = null
            // Up to three attempts, waiting a little longer after each failure.
            repeat(3) { attempt ->
                try {
                    val path = api.downloadTo(song.id) { storage.downloadFile(song) }
                    if (path != null) {
                        // Artwork is optional: cover fetch or save failures are swallowed, and
                        // empty bytes are not saved.
                        runCatching { api.cover(song.id, 320) }.getOrNull()
                            ?.takeIf { it.isNotEmpty() }
                            ?.let {
                                runCatching { storage.saveArtwork(song.id, it) }
                            }
                    }
                    if (generation != dataGeneration) {
                        storage.deleteDownload(song.id)
                        return@launch
                    }
                    // A null path means this platform cannot download, so it returns without
                    // retrying.
                    if (path == null) {
                        offlineFailed += song.id
                        _state.update { it.copy(downloading = it.downloading - song.id) }
                        if (announce) {
                            _state.update {
                                it.copy(
                                    message = "Downloads are not available on this platform",
                                    messageIsError = true,
                                    messageId = it.messageId + 1,
                                )
                            }
                        }
                        return@launch
                    }
                    // The downloads set is re-read from storage rather than just adding this id.
                    _state.update { st ->
                        st.copy(
                            downloads = storage.listDownloads().keys,
                            downloading = st.downloading - song.id,
                            message = if (announce) "Downloaded ${song.title}" else st.message,
                            messageIsError = if (announce) false else st.messageIsError,
                            messageId = if (announce) st.messageId + 1 else st.messageId,
                        )
                    }
                    offlineFailed -= song.id
                    syncOfflineMoods()
                    return@launch
                } catch (t: Throwable) {
                    lastError = t
                    // Waits 1 s after the first failure and 2 s after the second, with no wait
                    // after the last.
                    if (attempt < 2) delay(1_000L * (attempt + 1))
                }
            }
            // Reached only after all three attempts threw.
            _state.update { it.copy(downloading = it.downloading - song.id, downloads = storage.listDownloads().keys) }
            lastError?.let {
                offlineFailed += song.id
                AppLog.warn("download", "Download failed: ${friendlyMessage(it)}", it)
            }
            // Unannounced (sync) failures still surface, as an offline-sync error.
            if (announce) message(lastError ?: IllegalStateException("Download failed"))
            else lastError?.let { t -> _state.update { it.copy(message = "Offline sync failed: ${friendlyMessage(t)}", messageIsError = true, messageId = it.messageId + 1) } }
            syncOfflineMoods()
        }
    }

}
