package win.taptap.musicmanager.client.store

import kotlin.random.Random

import win.taptap.musicmanager.client.api.ApiException
import win.taptap.musicmanager.client.api.MoodDetail
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.data.PlaybackSnapshot

private const val PROGRESS_POLL_TICKS = 12
private val REJECTED_LOG_STATUSES = setOf(400, 413, 422)

private fun Throwable.friendlyMessage(): String? =
    if (this is ApiException) message else "Something went wrong".let { message ?: it }

private fun MoodDetail.songMap(): Map<String, Song> =
    songs.associate { it.song.id to it.song }

/**
 * Later puts win, so the current song, then the queue, then the history override mood songs with
 * the same id.
 */
private fun List<MoodDetail>.songMap(playback: PlaybackSnapshot?): Map<String, Song> =
    buildMap {
        forEach { putAll(it.songMap()) }
        playback?.current?.let { put(it.id, it) }
        playback?.queue.orEmpty().forEach { put(it.id, it) }
        playback?.history.orEmpty().forEach { put(it.id, it) }
    }

private const val DEFAULT_SOURCE = "deezer"
private const val SEARCH_DEBOUNCE_MS = 300L
private const val SEARCH_LIMIT = 10

/** Device log upload tuning. */
private const val LOG_UPLOAD_INTERVAL_MS = 60_000L
private const val LOG_MIN_UPLOAD_GAP_MS = 45_000L
private const val LOG_BATCH_SIZE = 100

/** Reconnect / download-poll tuning. */
private const val RECONNECT_INITIAL_MS = 15_000L
private const val RECONNECT_MAX_MS = 300_000L
private const val DOWNLOAD_POLLS = 60
private const val DOWNLOAD_POLL_MS = 4_000L
private const val DOWNLOAD_ATTEMPTS = 3
private const val MAX_HISTORY = 50

/** How many songs to download in parallel for offline use. */
private const val OFFLINE_PARALLEL = 3

private fun newDeviceId(): String =
    buildString {
        // Four random 32-bit values, each as 8 zero-padded hex digits, give 32 characters.
        repeat(4) { append(Random.nextInt().toUInt().toString(16).padStart(8, '0')) }
    }

/**
 * Any source other than deezer is labelled YouTube Music.
 */
fun sourceLabel(source: String) = if (source == "deezer") "Deezer" else "YouTube Music"

/**
 * e.g. source deezer with id 42 gives "deezer|42".
 */
fun downloadKey(source: String, externalId: String) = "$source|$externalId"
