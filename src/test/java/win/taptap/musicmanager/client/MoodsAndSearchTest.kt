/*
 * Tests moods, recommendations and search end to end through AppStore against a server process
 * this file starts itself. MoodRelay sits in front of it when a test must cut the connection or
 * slow one request. A separate ApiClient sets up and checks server data through io, mood and song,
 * while StoreHarness instances from store() act as the app. Each harness is kept in open and
 * closed newest first after the test. clock() measures retry delays in fake main-looper time
 * rather than wall time.
 */
package win.taptap.musicmanager.client

import android.os.Looper
import android.os.SystemClock
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import win.taptap.musicmanager.client.api.ApiClient
import win.taptap.musicmanager.client.api.ApiException
import win.taptap.musicmanager.client.api.CreateMoodRequest
import win.taptap.musicmanager.client.api.MoodDetail
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.api.configuredHttpClient
import win.taptap.musicmanager.client.store.Screen

/** A stand-in of this class's own, so which tracks are downloaded (or failed once) depends on these tests only. */
private object MoodServer {
    /**
     * Started on first use and shared by every test in the process, with a shutdown hook that
     * kills it. The port is read from the server's first output line. The 1.5 s download time is
     * why tests sleep 1600 ms before expecting a track to be ready.
     */
    val url: String by lazy {
        val p = ProcessBuilder("python3", "stubs/server.py", "--port", "0", "--user", "mo:pw", "--download-seconds", "1.5")
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val r = p.inputStream.bufferedReader()
        val port = Regex("port (\\d+)").find(r.readLine())!!.groupValues[1]
        // Keeps reading the server's remaining output on a daemon thread, so the child process
        // does not block on a full pipe.
        thread(isDaemon = true) { r.forEachLine { } }
        "http://127.0.0.1:$port"
    }
}

/** TCP relay to [MoodServer]: down() makes the server unreachable, up() brings it back; requests containing [slow] wait 600 ms. */
private class MoodRelay {
    /**
     * Holds every accepted and outgoing socket, so down() can also close connections that are
     * still open.
     */
    private val socks = CopyOnWriteArrayList<Socket>()
    @Volatile var slow: String? = null
    /**
     * Each pump checks this after every read. Once it is false, the pump stops forwarding and
     * closes both ends.
     */
    @Volatile private var on = true
    private var server = listen(0)
    val url = "http://127.0.0.1:${server.localPort}"

    /**
     * reuseAddress lets up() bind the same port again right after down() closed it. Each accepted
     * client gets its own connection to MoodServer, and two pumps copy bytes in each direction.
     */
    private fun listen(port: Int) = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", port)) }.also { s ->
        thread(isDaemon = true) {
            while (true) {
                // accept throws once down() closes the socket, which ends this loop. up() starts a
                // new listener.
                val a = runCatching { s.accept() }.getOrNull() ?: break
                val b = Socket("127.0.0.1", URI(MoodServer.url).port)
                socks += listOf(a, b); pump(a, b, true); pump(b, a, false)
            }
        }
    }

    private fun pump(i: Socket, o: Socket, out: Boolean) = thread(isDaemon = true) {
        runCatching {
            val buf = ByteArray(65536)
            while (true) {
                val n = i.getInputStream().read(buf)
                if (n < 0 || !on) break
                // Only client-to-server chunks are checked. A chunk containing slow is held for
                // 600 ms before it is forwarded.
                if (out && slow?.let { String(buf, 0, n).contains(it) } == true) Thread.sleep(600)
                o.getOutputStream().write(buf, 0, n)
            }
        }
        runCatching { i.close(); o.close() }
    }

    fun down() { on = false; server.close(); socks.forEach { runCatching { it.close() } } }
    /**
     * Rebinds the same port, so URLs handed out before down() work again.
     */
    fun up() { server = listen(URI(url).port); on = true }
}

@RunWith(RobolectricTestRunner::class)
class MoodsAndSearchTest {
    private val open = mutableListOf<StoreHarness>()
    private val api = ApiClient(configuredHttpClient(platformEngine()))

    @After fun tearDown() { open.reversed().forEach { it.close() }; api.close() }

    /**
     * Signs the checking client in on first use, so every helper call after that shares one token.
     */
    private fun <T> io(block: suspend ApiClient.() -> T): T = runBlocking {
        if (api.token == null) api.login(MoodServer.url, "mo", "pw", "checker", "test")
        api.block()
    }

    private fun mood(name: String, genres: List<String> = emptyList(), source: String = "youtube", recs: Int = 0): MoodDetail =
        io { createMood(CreateMoodRequest(name, genres = genres, source = source, recommendationCount = recs)) }

    /** Puts a catalogue track into the mood on the server and waits for its download. */
    private fun song(moodId: String, ext: String): Song = io {
        addSong(moodId, source = "youtube", externalId = ext)
        withTimeout(20_000) {
            var s: Song? = null
            // Polls every 100 ms until a song with this external id appears in the mood. The test
            // fails after 20 s.
            while (s == null) s = mood(moodId).songs.firstOrNull { it.song.externalId == ext }?.song ?: run { delay(100); null }
            s
        }
    }

    /**
     * Waits for boot to finish before logging in, and for login to end before returning the
     * harness.
     */
    private fun store(url: String = MoodServer.url) = StoreHarness().also { h ->
        open += h
        waitUntil { !h.state.booting }
        h.store.login(url, "mo", "pw")
        waitUntil { h.state.authenticated && !h.state.loading }
    }

    private fun close(h: StoreHarness) { h.close(); open -= h }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Fake milliseconds until [condition] holds; the clock jumps to the next main-looper task once no reply is pending. */
    private fun clock(condition: () -> Boolean): Long {
        val looper = shadowOf(Looper.getMainLooper())
        val t = SystemClock.uptimeMillis()
        val end = System.currentTimeMillis() + 60_000
        var quiet = 0
        // Polls every 20 ms and runs queued main-looper tasks as they appear. After three quiet
        // polls in a row, the fake clock jumps to the next scheduled task. A 60 s wall-clock limit
        // fails the check.
        while (!condition()) {
            check(System.currentTimeMillis() < end)
            Thread.sleep(20)
            if (!looper.isIdle) { looper.idle(); quiet = 0 } else if (++quiet == 3) { looper.runToNextTask(); quiet = 0 }
        }
        // Returns elapsed uptime, which is the fake clock, not wall time.
        return SystemClock.uptimeMillis() - t
    }

    /**
     * If the block succeeds, the cast of null fails the test.
     */
    private fun serverError(block: suspend ApiClient.() -> Unit) =
        runCatching { io(block) }.exceptionOrNull() as ApiException

    @Test fun browseMoodsOfflineFromCacheThenReconnectWithBackOff() {
        val r = MoodRelay()
        val cached = mood("Cached")
        // A first harness loads the mood list through the relay and is closed before the relay
        // goes down, so the next boot has only the cached copy.
        val first = store(r.url)
        assertTrue(first.state.moods.any { it.id == cached.mood.id })
        close(first)
        r.down()
        // A new harness boots with the server unreachable. It must stay signed in and show the
        // cached moods in offline mode.
        val h = StoreHarness().also { open += it }
        waitUntil { h.state.offline }
        assertTrue(h.state.authenticated && h.state.moods.any { it.id == cached.mood.id })
        assertTrue(h.state.message!!.startsWith("Offline mode: "))
        // Each failed retry shows the offline message again; waits double from 15 s up to 300 s.
        for (seconds in listOf(15, 30, 60, 120, 240, 300)) {
            val id = h.state.messageId
            val took = clock { h.state.messageId > id }
            // Each wait may be up to 0.5 s early or 1 s late. For example, the 60 s retry must
            // come between 59.5 s and 61 s.
            assertTrue("retry after ${took}ms, want ${seconds}s", took - seconds * 1000L in -500..1000)
            assertTrue(h.state.offline)
        }
        r.up()
        val fresh = mood("Fresh")
        // Once the relay is back, reconnection waits for the next 300 s attempt, the cap, and then
        // loads a mood created in the meantime.
        val back = clock { !h.state.offline }
        assertTrue("back after $back", back - 300_000L in -500..1000)
        assertTrue(h.state.moods.any { it.id == fresh.mood.id })
    }

    @Test fun createMoodAppearsInListAndOnServer() {
        val h = store()
        h.store.createMood("Focus", "deep work", listOf("ambient"), null, "deezer", 70, 3, 2, 24)
        waitUntil { h.state.moods.any { it.name == "Focus" } }
        // The store moves straight to the new mood, so selectedMood holds the new id.
        val id = h.state.selectedMood!!.mood.id
        assertEquals(Screen.MoodDetail, h.state.screen)
        assertEquals("Mood created", h.state.message)
        val held = io { mood(id) }.mood
        assertEquals(listOf("Focus", "deep work", "deezer", "70"), listOf(held.name, held.description, held.source, "${held.collectionPercent}"))
    }

    @Test fun openMoodShowsSongsAndPicksRefreshesThenCachedCopyWhenServerDown() {
        val r = MoodRelay()
        val h = store(r.url)
        val m = mood("Rock", listOf("rock"), recs = 1)
        val s = song(m.mood.id, "Qm8rT4uLs0K")
        io { refreshRecommendations(m.mood.id) }
        h.store.openMood(m.mood.id)
        waitUntil { h.state.selectedMood != null && !h.state.loading }
        val shown = h.state.selectedMood!!
        assertEquals(Screen.MoodDetail, h.state.screen)
        assertEquals(listOf(s.id), shown.songs.map { it.song.id })
        assertEquals("Stone Garden", shown.recommendations.single().title)
        assertEquals("downloading", shown.recommendations.single().state)
        // Waits out the server's 1.5 s download time, so the refreshed pick reads ready.
        Thread.sleep(1600)
        h.store.refreshSelectedMood()
        waitUntil { h.state.selectedMood!!.recommendations.single().state == "ready" }
        r.down()
        h.store.openMood(m.mood.id)
        // With the relay down, opening the mood falls back to the cached copy, which still
        // includes the ready pick's song.
        waitUntil { h.state.message == "Showing cached mood" }
        assertEquals("Stone Garden", h.state.selectedMood!!.recommendations.single().song!!.title)
        assertEquals(listOf(s.id), h.state.selectedMood!!.songs.map { it.song.id })
    }

    @Test fun configureMoodSaveSourceOfflineAndDelete() {
        val h = store()
        h.store.createMood("Cfg", "desc", listOf("jazz"), "trio", "deezer", 60, 0, 3, 24)
        waitUntil { h.state.selectedMood?.mood?.name == "Cfg" }
        val detail = h.state.selectedMood!!
        val id = detail.mood.id
        // Saving with an empty description and a null query clears both on the server, and the old
        // query trio is gone.
        h.store.saveMood(detail, "Cfg 2", "", listOf("pop"), null, "deezer", 40, 0, 2, 12)
        waitUntil { h.state.message == "Saved" }
        var held = io { mood(id) }.mood
        assertEquals(listOf("Cfg 2", null, null, listOf("pop"), 40, 2, 12),
            listOf(held.name, held.description, held.query, held.genres, held.collectionPercent, held.recommendationRotationPlays, held.refreshHours))
        assertEquals("Cfg 2", h.state.selectedMood!!.mood.name)
        assertEquals("Cfg 2", h.state.moods.single { it.id == id }.name)
        // Changing the source updates the list and the server, and the message uses the source's
        // display name.
        h.store.setMoodSource(id, "youtube")
        waitUntil { h.state.message == "Download source changed to YouTube Music" }
        assertEquals("youtube", h.state.moods.single { it.id == id }.source)
        assertEquals("youtube", io { mood(id) }.mood.source)
        h.store.setMoodOffline(id, true)
        assertEquals(setOf(id), h.state.offlineMoods)
        // Deleting also drops the mood from offlineMoods, clears the selection and returns to the
        // mood list. The server then answers 404.
        h.store.deleteMood(id)
        waitUntil { h.state.message == "Mood deleted" }
        assertTrue(h.state.moods.none { it.id == id } && h.state.offlineMoods.isEmpty())
        assertNull(h.state.selectedMood)
        assertEquals(Screen.Moods, h.state.screen)
        assertEquals(404, serverError { mood(id) }.status)
    }

    @Test fun recommendationsRefreshAddRejectRetryRotate() {
        val h = store()
        h.store.createMood("Fog", null, listOf("chill"), null, "deezer", 50, 3, 3, 24)
        waitUntil { h.state.selectedMood?.mood?.name == "Fog" }
        val id = h.state.selectedMood!!.mood.id
        fun rec(ext: String) = h.state.selectedMood!!.recommendations.firstOrNull { it.externalId == ext }
        h.store.refreshRecommendations()
        waitUntil { h.state.message == "3 recommendations" }
        assertEquals(listOf("3135556", "916424", "916427"), h.state.selectedMood!!.recommendations.map { it.externalId })
        // After the 1.5 s download time, one pick (916424) has failed on the server and another
        // (3135556) is ready.
        Thread.sleep(1600)
        h.store.refreshSelectedMood()
        waitUntil { rec("916424")?.state == "failed" }
        assertEquals("ready", rec("3135556")!!.state)
        h.store.addRecommendation("3135556")
        waitUntil { h.state.message == "Added to Fog" }
        h.store.rejectRecommendation("916427")
        waitUntil { h.state.message == "Not interested" }
        assertNull(rec("916427"))
        h.store.retryRecommendation("916424")
        waitUntil { h.state.message == "Retrying download" }
        assertEquals("downloading", rec("916424")!!.state)
        // A pick whose download is still running is accepted now and added once it finishes, which
        // brings the mood to 2 songs.
        h.store.addRecommendation("916424")
        waitUntil { h.state.message == "Will be added when the download finishes" }
        waitUntil { h.state.selectedMood!!.songs.size == 2 }
        // After rotating, 702212 is the only pick in the app and on the server, and both added
        // picks are songs of the mood.
        h.store.rotateRecommendations()
        waitUntil { h.state.message == "1 new recommendations" }
        assertEquals(listOf("702212"), h.state.selectedMood!!.recommendations.map { it.externalId })
        val held = io { mood(id) }
        assertEquals(setOf("3135556", "916424"), held.songs.map { it.song.externalId }.toSet())
        assertEquals(listOf("702212"), held.recommendations.map { it.externalId })
    }

    @Test fun searchPickMoodAddResultAndAddByUrl() {
        val a = mood("Deez", source = "deezer")
        val b = mood("Tube")
        val h = store()
        // Search opens scoped to mood a, whose source decides which results come back.
        h.store.openSearch(a.mood.id)
        h.store.setSearchQuery("paper")
        // 250 ms after typing, no search has started yet: the query waits longer than that before
        // running.
        idle(250)
        assertTrue(h.state.searchResults.isEmpty() && !h.state.searching)
        waitUntil { h.state.searchResults.isNotEmpty() }
        assertEquals(listOf("Paper Kites"), h.state.searchResults.map { it.title })
        // Switching the target mood runs the search again against that mood's source.
        h.store.selectSearchMood(b.mood.id)
        waitUntil { h.state.searchResults.map { it.title } == listOf("Paper Planes") }
        h.store.addSearchResult(h.state.searchResults.single())
        waitUntil { h.state.message == "Downloading for Tube" }
        // Search downloads are keyed by source and external id joined with a bar.
        val key = "youtube|Rv6tY2cXa4G"
        assertTrue(h.state.searchDownloads[key]!!.active)
        waitUntil { h.state.searchDownloads[key]?.state == "done" }
        h.store.setMoodSource(b.mood.id, "deezer")
        waitUntil { h.state.searchResults.map { it.title } == listOf("Paper Kites") }
        // The pasted URL is trimmed and added to the selected mood, and the search query is
        // cleared.
        h.store.addByUrl(" https://www.youtube.com/watch?v=Ju1kO5pZd8F ")
        waitUntil { h.state.searchQuery.isEmpty() }
        assertEquals("Downloading for Tube", h.state.message)
        waitUntil { h.state.moods.single { it.id == b.mood.id }.songCount == 2 }
        assertEquals(setOf("Rv6tY2cXa4G", "Ju1kO5pZd8F"), io { mood(b.mood.id) }.songs.map { it.song.externalId }.toSet())
    }

    @Test fun removeSongFromMoodThenServerErrorShown() {
        val m = mood("Rm")
        val s = song(m.mood.id, "Qm8rT4uLs0K")
        val h = store()
        h.store.openMood(m.mood.id)
        waitUntil { h.state.selectedMood?.songs?.size == 1 }
        h.store.removeSong(m.mood.id, s.id)
        waitUntil { h.state.message == "Removed from mood" }
        assertTrue(h.state.selectedMood!!.songs.isEmpty())
        assertTrue(io { mood(m.mood.id) }.songs.isEmpty())
        // Removing the same song again gets the server's error back, shown as an error message.
        h.store.removeSong(m.mood.id, s.id)
        waitUntil { h.state.message == "Song ${s.id} is not in this mood" }
        assertTrue(h.state.messageIsError)
    }

    @Test fun staleMoodReplyIsDropped() {
        val r = MoodRelay()
        val a = mood("Slow A")
        val b = mood("Fast B")
        val h = store(r.url)
        // Slows only the request for mood a. The trailing space matches the end of the path in the
        // request line, so a longer path that starts with this one is not slowed.
        r.slow = "/moods/${a.mood.id} "
        h.store.openMood(a.mood.id)
        h.store.openMood(b.mood.id)
        waitUntil { h.state.selectedMood != null }
        // Waits 1.5 s, well past the 600 ms delay, so the late reply for a has arrived. b must
        // still be shown, with loading cleared.
        val end = System.currentTimeMillis() + 1500
        waitUntil { System.currentTimeMillis() > end }
        assertEquals(b.mood.id, h.state.selectedMood!!.mood.id)
        assertTrue(!h.state.loading)
    }

    @Test fun serverErrorsShowItsMessageAndReleaseBusyFlags() {
        val h = store()
        h.store.createMood("  ", null, emptyList(), null, "deezer", 50, 0, 3, 24)
        waitUntil { h.state.message == "The mood needs a name" }
        assertTrue(h.state.messageIsError && !h.state.saving)
        h.store.createMood("Gone", null, emptyList(), null, "deezer", 50, 1, 3, 24)
        waitUntil { h.state.selectedMood?.mood?.name == "Gone" }
        val id = h.state.selectedMood!!.mood.id
        // The mood is deleted directly on the server, so every mood action below fails with No
        // mood <id>.
        io { deleteMood(id) }
        // A failed call must not leave its busy flag set: the same action works (and fails) again.
        val calls = listOf(h.store::refreshRecommendations, h.store::rotateRecommendations,
            { h.store.addRecommendation("x") }, { h.store.rejectRecommendation("x") })
        // Each call runs twice. If the first failure had left a busy flag set, the second call
        // would be ignored and messageId would not grow.
        for (call in calls) repeat(2) {
            val seen = h.state.messageId
            call()
            waitUntil { h.state.messageId > seen }
            assertEquals("No mood $id", h.state.message)
        }
    }
}
