/*
 * Checks the rules AppCache and AndroidStorage keep on disk under filesDir/audiomanager: the cache
 * format version, deleting the playback file when there is nothing to keep, atomic writes, and
 * all-or-nothing download streams. It also checks that song ids are turned into file names inside
 * the downloads folder. The tests inspect files directly through root, downloads and parts().
 */
package win.taptap.musicmanager.client

import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.cancel
import io.ktor.utils.io.writeFully
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import win.taptap.musicmanager.client.api.Mood
import win.taptap.musicmanager.client.api.Session
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.data.AppCache
import win.taptap.musicmanager.client.data.CachedState
import win.taptap.musicmanager.client.data.PlaybackSnapshot

// AppCache and AndroidStorage rules.
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val app = RuntimeEnvironment.getApplication()
    private val storage = AndroidStorage(app)
    private val cache = AppCache(storage)
    private val root = File(app.filesDir, "audiomanager")
    private val downloads = File(root, "downloads")
    private val song = Song(id = "s1", source = "deezer", externalId = "1", title = "T", artist = "A", duration = 3)

    /**
     * Matches directories as well as files, so any .part entry left anywhere under root fails the
     * checks that use it.
     */
    private fun parts() = root.walk().filter { it.name.endsWith(".part") }.toList()

    @Test fun cacheOfAnotherVersionIsDiscarded() {
        val state = CachedState(serverUrl = "http://h", userName = "ann", moods = listOf(Mood(id = "m1", name = "Calm", createdAt = "c", changedAt = "c")))
        cache.save(state)
        assertEquals(state, cache.load())
        val text = storage.read("mood-cache.json")!!
        for (version in listOf(2, 4)) {
            // Relies on the cache writing the compact text "version":3; loading a version of 2 or
            // 4 must give an empty CachedState.
            storage.write("mood-cache.json", text.replace("\"version\":3", "\"version\":$version"))
            assertEquals(CachedState(), cache.load())
        }
    }

    @Test fun emptyPlaybackDeletesTheFile() {
        val playing = PlaybackSnapshot(current = song, positionSeconds = 12.0)
        cache.savePlayback(playing)
        assertEquals(playing, cache.loadPlayback())
        // A snapshot with a session but no current song counts as empty, so the file is deleted
        // rather than written.
        cache.savePlayback(PlaybackSnapshot(session = Session("x1", "m1", "Calm", "t")))
        assertNull(storage.read("playback.json"))
        assertNull(cache.loadPlayback())
    }

    @Test fun writesAreAtomic() {
        storage.write("settings.json", "old")
        storage.write("settings.json", "new")
        assertEquals("new", storage.read("settings.json"))
        // A directory where the temporary file would go makes the write fail; the old content must
        // survive, and the .part entry must be gone afterwards.
        File(root, "settings.json.part").mkdirs()
        assertTrue(runCatching { storage.write("settings.json", "broken") }.isFailure)
        assertEquals("new", storage.read("settings.json"))
        assertEquals(emptyList<File>(), parts())
    }

    @Test fun downloadStreamsAreSavedWholeOrNotAtAll() = runBlocking {
        val bytes = ByteArray(200_000) { it.toByte() }
        val path = storage.saveDownloadStream("s1", ByteReadChannel(bytes))
        assertArrayEquals(bytes, File(path).readBytes())
        // An empty stream is a failure and leaves no download behind.
        assertTrue(runCatching { storage.saveDownloadStream("s2", ByteReadChannel(ByteArray(0))) }.isFailure)
        assertNull(storage.downloadPath("s2"))
        val cut = ByteChannel()
        cut.writeFully(ByteArray(1000) { 7 })
        cut.flush()
        // The channel fails after 1000 bytes, so the save of s1 must fail and keep the earlier
        // 200000-byte file intact.
        cut.cancel(IOException("connection lost"))
        assertTrue(runCatching { storage.saveDownloadStream("s1", cut) }.isFailure)
        assertArrayEquals(bytes, File(storage.downloadPath("s1")!!).readBytes())
        assertEquals(emptyList<File>(), parts())
        assertEquals(mapOf("s1" to bytes.size.toLong()), storage.listDownloads())
    }

    @Test fun songIdsBecomeSafeNamesInsideDownloads() {
        val path = File(storage.saveDownload("../../evil/x.y", byteArrayOf(1, 2, 3)))
        assertEquals(downloads.canonicalFile, path.canonicalFile.parentFile)
        // Each dot and slash becomes an underscore, so ../../evil/x.y becomes six underscores,
        // then evil_x_y, then .mp3.
        assertEquals("______evil_x_y.mp3", path.name)
        assertEquals(path.absolutePath, storage.downloadPath("../../evil/x.y"))
        // Empty artwork is not saved and returns null.
        assertNull(storage.saveArtwork("../../evil/x.y", ByteArray(0)))
        storage.saveArtwork("../../evil/x.y", byteArrayOf(9, 9))
        // 3 bytes of download plus 2 of artwork; deleting the download brings the total to 0, so
        // the artwork is removed with it.
        assertEquals(5L, storage.storageUsedBytes())
        storage.deleteDownload("../../evil/x.y")
        assertEquals(0L, storage.storageUsedBytes())
    }
}
