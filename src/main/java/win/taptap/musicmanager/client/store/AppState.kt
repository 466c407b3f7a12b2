/*
 * Holds the music client's whole state in one immutable value: session and user, current screen,
 * moods, playback queue and position, downloads, search, settings, log upload status and a pending
 * message, with defaults that describe the state before startup finishes.
 */
package win.taptap.musicmanager.client.store

import win.taptap.musicmanager.client.api.DownloadStatus
import win.taptap.musicmanager.client.api.Mood
import win.taptap.musicmanager.client.api.MoodDetail
import win.taptap.musicmanager.client.api.SearchResult
import win.taptap.musicmanager.client.api.ServerInfo
import win.taptap.musicmanager.client.api.Session
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.api.User

/**
 * Every field is a val with a default, so an updated state comes from copy() with only the changed
 * fields. Data-class equality compares all fields, so two separately built states with equal
 * values are equal. A no-argument AppState() starts booting, unauthenticated, online, on
 * Screen.Moods, not playing at 0.0 seconds, with no sleep timer, zero crossfade, empty collections
 * and no message. Normalization, diagnostics and log upload support start true.
 */
data class AppState(
    val booting: Boolean = true,
    val authenticated: Boolean = false,
    val offline: Boolean = false,
    val user: User? = null,
    val serverUrl: String = "",
    val screen: Screen = Screen.Moods,
    val moods: List<Mood> = emptyList(),
    val selectedMood: MoodDetail? = null,
    val session: Session? = null,
    val queue: List<Song> = emptyList(),
    val current: Song? = null,
    val history: List<Song> = emptyList(),
    val playing: Boolean = false,
    val positionSeconds: Double = 0.0,
    val durationSeconds: Double = 0.0,
    val sleepTimerRemainingSeconds: Long? = null,
    val sleepAtTrackEnd: Boolean = false,
    val downloads: Set<String> = emptySet(),
    val offlineMoods: Set<String> = emptySet(),
    val normalizationEnabled: Boolean = true,
    val crossfadeSeconds: Int = 0,
    val serverInfo: ServerInfo? = null,
    val diagnosticsEnabled: Boolean = true,
    val pendingLogCount: Int = 0,
    val logUploading: Boolean = false,
    val logUploadSupported: Boolean = true,
    val lastLogUploadAt: Long? = null,
    val nowPlayingReturn: Screen = Screen.Moods,
    val searchReturn: Screen = Screen.Moods,
    val downloading: Set<String> = emptySet(),
    val knownSongs: Map<String, Song> = emptyMap(),
    val searchQuery: String = "",
    val searchResults: List<SearchResult> = emptyList(),
    val searchTargetMoodId: String? = null,
    val searchDownloads: Map<String, DownloadStatus> = emptyMap(),
    val searching: Boolean = false,
    val loading: Boolean = false,
    val saving: Boolean = false,
    val discovering: Boolean = false,
    val rotatingPicks: Boolean = false,
    val message: String? = null,
    val messageIsError: Boolean = false,
    val messageId: Long = 0
)
