/*
 * Drives downloads, offline moods, playback settings and diagnostics through one StoreHarness
 * signed in to the StandIn server. The tests check both AppStore state and what ends up in storage
 * or in the player. moodWithSongs prepares server data with raw StandIn calls and then opens the
 * mood through the store. bootAgain builds a second AppStore on the same scope to see what was
 * persisted across a restart.
 */
package win.taptap.musicmanager.client

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import java.io.File
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.logging.AppLog
import win.taptap.musicmanager.client.store.AppStore

// Downloads and settings through AppStore against the stand-in.
@RunWith(RobolectricTestRunner::class)
class DownloadsAndSettingsTest {
    private val h = StoreHarness()

    @After fun tearDown() = h.close()

    /**
     * Creates a mood on the server and adds the given external ids. It waits until the server's
     * mood JSON holds one origin key per song; with two songs, the split must give 3 parts. It
     * then opens the mood in the store, waits for all songs to show, and returns the id and songs.
     */
    private fun moodWithSongs(vararg ext: String): Pair<String, List<Song>> {
        val tok = h.store.api.token
        val body = StandIn.call("POST", "/moods", tok, """{"name":"data ${System.nanoTime()}","source":"deezer"}""").second
        val id = Json.parseToJsonElement(body).jsonObject["mood"]!!.jsonObject["id"]!!.jsonPrimitive.content
        ext.forEach { StandIn.call("POST", "/moods/$id/songs", tok, """{"source":"deezer","externalId":"$it"}""") }
        waitUntil { StandIn.call("GET", "/moods/$id", tok).second.split("\"origin\"").size > ext.size }
        h.store.openMood(id)
        waitUntil { h.state.selectedMood?.songs?.size == ext.size }
        return id to h.state.selectedMood!!.songs.map { it.song }
    }

    /**
     * The check runs only once the new store has finished booting. The store is released even if
     * the check fails.
     */
    private fun bootAgain(check: (AppStore) -> Unit) {
        val again = AppStore(h.scope)
        try {
            waitUntil { !again.state.value.booting }
            check(again)
        } finally {
            again.release()
        }
    }

    @Test fun downloadDeleteAndClearAll() {
        h.signIn()
        val (_, songs) = moodWithSongs("3135556", "3135557")
        val song = songs[0]
        // Toggling a song that is not downloaded starts its download. The stored file must equal
        // the bytes the stream URL serves.
        h.store.toggleDownload(song)
        waitUntil { song.id in h.state.downloads }
        assertEquals("Downloaded ${song.title}", h.state.message)
        val file = File(h.store.storage.downloadPath(song.id)!!)
        val served = URL(h.store.api.streamUrl(song.id)).readBytes()
        assertArrayEquals(served, file.readBytes())
        assertTrue(h.store.storageBytes() >= served.size)
        // Toggling again removes the download right away: no wait is needed before the state and
        // file are checked.
        h.store.toggleDownload(song)
        assertFalse(song.id in h.state.downloads)
        assertFalse(file.exists())
        songs.forEach(h.store::toggleDownload)
        waitUntil { h.state.downloads.containsAll(songs.map { it.id }) }
        // clearDownloads also takes effect at once, leaving the state, byte count and listing all
        // empty.
        h.store.clearDownloads()
        assertEquals(emptySet<String>(), h.state.downloads)
        assertEquals(0L, h.store.storageBytes())
        assertEquals(emptyMap<String, Long>(), h.store.storage.listDownloads())
    }

    @Test fun offlineMoodDownloadsItsSongsAndRestoresThemOnSync() {
        // Marks the active network as internet-capable and not metered before the offline mood
        // starts its downloads.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        h.signIn()
        val (id, songs) = moodWithSongs("3135558", "3135559", "3135560")
        h.store.setMoodOffline(id, true)
        waitUntil { h.state.downloads.containsAll(songs.map { it.id }) }
        // Removing one song of an offline mood deletes it now, and the next sync fetches it again.
        h.store.toggleDownload(songs[1])
        assertEquals("Download removed; offline moods restore it on the next sync", h.state.message)
        assertFalse(songs[1].id in h.state.downloads)
        h.store.refreshAll(silent = true)
        waitUntil { songs[1].id in h.state.downloads }
        // The offline mood set survives a restart.
        bootAgain { assertEquals(setOf(id), it.state.value.offlineMoods) }
    }

    @Test fun settingsReachPlayerAndSurviveRestart() {
        h.signIn()
        val song = moodWithSongs("3135556").second.single()
        val player = h.service.sessions.single().player
        // Asking for 12 seconds stores 8, so the setter caps the crossfade.
        h.store.setCrossfadeSeconds(12)
        assertEquals(8, h.state.crossfadeSeconds)
        h.store.playSong(song)
        waitUntil { player.mediaItemCount == 1 }
        // With normalization on, the song's gainDb reaches the player in the media item's extras.
        assertEquals(song.gainDb!!, player.currentMediaItem!!.mediaMetadata.extras!!.getDouble("gainDb"), 1e-9)
        waitUntil { player.duration > 0 && player.volume < 1f }
        h.store.setNormalizationEnabled(false)
        h.store.setDiagnosticsEnabled(false)
        h.store.playSong(song)
        // With normalization off the extras carry 0.0. The default of 9.0 means a missing key
        // keeps the wait failing instead of passing.
        waitUntil { player.currentMediaItem!!.mediaMetadata.extras!!.getDouble("gainDb", 9.0) == 0.0 }
        bootAgain {
            val s = it.state.value
            // Normalization, crossfade and diagnostics are all read back from the restarted store.
            assertEquals(listOf(false, 8, false), listOf(s.normalizationEnabled, s.crossfadeSeconds, s.diagnosticsEnabled))
        }
    }

    @Test fun diagnosticsSwitchSendNowAndClearLocalLogs() {
        h.signIn()
        waitUntil { !h.state.logUploading && h.state.lastLogUploadAt != null }
        val sentAt = h.state.lastLogUploadAt
        // With diagnostics off, sendLogsNow sends nothing and the new entry stays pending.
        h.store.setDiagnosticsEnabled(false)
        AppLog.info("test", "kept while off")
        h.store.sendLogsNow()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(sentAt, h.state.lastLogUploadAt)
        assertTrue(AppLog.pendingCount() > 0)
        // Turning diagnostics on uploads at once, empties the pending count and reports how many
        // entries were sent.
        h.store.setDiagnosticsEnabled(true)
        waitUntil { h.state.lastLogUploadAt != sentAt && !h.state.logUploading }
        assertEquals(0, h.state.pendingLogCount)
        assertTrue(h.state.message!!.matches(Regex("Diagnostics sent \\(\\d+ entries\\)")))
        AppLog.info("test", "send now")
        // messageId grows with each message, so waiting for it to rise catches a new message even
        // when its text repeats.
        val id = h.state.messageId
        h.store.sendLogsNow()
        waitUntil { h.state.messageId > id && !h.state.logUploading }
        assertEquals(0, h.state.pendingLogCount)
        assertTrue(h.state.message!!.startsWith("Diagnostics sent"))
        AppLog.warn("test", "to clear")
        assertTrue(h.store.storage.read(AppLog.FILE)!!.contains("to clear"))
        // clearLocalLogs empties the pending list and deletes the log file, so reading the file
        // returns null.
        h.store.clearLocalLogs()
        assertEquals(0, h.state.pendingLogCount)
        assertEquals(0, AppLog.pendingCount())
        assertEquals(null, h.store.storage.read(AppLog.FILE))
    }
}
