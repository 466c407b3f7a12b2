/*
 * Drives mood sessions, single songs, transport, queue edits, shuffle, repeat, the sleep timer,
 * crossfade and track gain through the store. It then checks both the store's state and a
 * MediaController connected to PlaybackService. Each test signs in, creates moods on the server
 * with StandIn.call and starts playback through the store. inStep then compares the store's
 * history, current song and queue with the controller's media items. Robolectric's main looper is
 * advanced by hand in quarter-second steps, so timed behaviour runs on simulated time. An
 * AudioTrack listener records each buffer's peak sample so the gain test can look for one exact
 * amplitude.
 */
package win.taptap.musicmanager.client

import android.content.ComponentName
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.abs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.store.Screen

// Playback through AppStore, MediaControllerAudioPlayer and the bound PlaybackService.
// A second MediaController (as a notification would) reads what the service's player holds.
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val h = StoreHarness()
    /**
     * Built lazily by player() and kept for the rest of the test; tearDown releases it.
     */
    private var mc: MediaController? = null
    /**
     * The listener adds to this queue while the test clears and searches it, which is why a
     * concurrent queue is used.
     */
    private val peaks = ConcurrentLinkedQueue<Int>()
    private val audio = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ ->
        val b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        var m = 0
        // The peak is the largest absolute sample; for example, the bytes 0x00, 0xCE read as
        // -12800 and count as 12800.
        while (b.remaining() >= 2) m = maxOf(m, abs(b.short.toInt()))
        // One entry per write, so a single buffer that reaches the expected peak is enough for the
        // gain test.
        peaks.add(m)
    }

    /**
     * The audio listener is registered statically on ShadowAudioTrack, so it has to be removed
     * explicitly or it would outlive the test.
     */
    @After fun tearDown() {
        ShadowAudioTrack.removeAudioDataListener(audio)
        mc?.release()
        h.close()
    }

    // Past the start's 5 s wait to reattach to a playing player, which would resync and restart polling.
    private fun signIn() {
        h.signIn()
        idle(5)
    }

    /**
     * A getter, so every use reads the harness's latest state rather than a snapshot taken once.
     */
    private val s get() = h.state
    /**
     * Throws if no one is signed in, so it is only usable after signIn.
     */
    private val token get() = h.store.api.token!!
    /**
     * Drops everything from the first "recommendations" key on, so contains checks see only the
     * mood's own songs; a body without that key is kept whole.
     */
    private fun get(path: String) = StandIn.call("GET", path, token).second.substringBefore("\"recommendations\"")

    /**
     * The name gets a nanoTime suffix so each call creates a new mood; extra is raw JSON spliced
     * into the object and so must begin with a comma.
     */
    private fun mood(vararg ext: String, extra: String = ""): String {
        val body = StandIn.call("POST", "/moods", token, """{"name":"tplay ${System.nanoTime()}","source":"deezer"$extra}""").second
        // The id is the first quoted string of the form m followed by digits; if there is none,
        // the !! throws.
        val id = Regex("\"(m\\d+)\"").find(body)!!.groupValues[1]
        for (e in ext) StandIn.call("POST", "/moods/$id/songs", token, """{"source":"deezer","externalId":"$e"}""")
        // The trailing comma keeps a count of 1 from matching 12, so the wait ends only when
        // exactly ext.size songs are in the mood.
        waitUntil { get("/moods/$id").contains("\"songCount\": ${ext.size},") }
        return id
    }

    // A mood without songs whose two picks (jazz) are downloaded, so its session plays picks.
    private fun pickMood(): String {
        val id = mood(extra = ""","genres":["jazz"],"collectionPercent":0,"recommendationCount":2""")
        StandIn.call("POST", "/moods/$id/recommendations/refresh", token)
        // Splitting on the ready marker gives one more piece than there are matches, so 3 means
        // both picks are ready.
        waitUntil { StandIn.call("GET", "/moods/$id/recommendations", token).second.split("\"state\": \"ready\"").size == 3 }
        return id
    }

    private fun start(id: String) {
        h.store.playMood(id)
        waitUntil { s.current != null && s.playing }
    }

    private fun startPaused(id: String) = paused { h.store.playMood(id) }

    /**
     * waitUntil polls until the async build finishes, so f.get() then returns without blocking.
     */
    private fun player(): MediaController = mc ?: run {
        val app = RuntimeEnvironment.getApplication()
        val f = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        waitUntil { f.isDone }
        f.get().also { mc = it }
    }

    /**
     * In this list the current song's index equals history.size, which is the index inStep expects
     * the controller to report.
     */
    private fun timeline() = s.history + listOfNotNull(s.current) + s.queue

    // The service's player holds the store's timeline in the same order, at the same index.
    private fun inStep() = waitUntil {
        // Titles are compared because the controller only exposes media metadata, not the store's
        // Song objects.
        val p = player()
        (0 until p.mediaItemCount).map { p.getMediaItemAt(it).mediaMetadata.title.toString() } == timeline().map { it.title } &&
            p.currentMediaItemIndex == s.history.size
    }

    // Simulated audio output runs far faster than real time, so the store pauses the moment it starts playing.
    private fun paused(play: () -> Unit) {
        var done = false
        // The collector is launched before play() so it sees the first playing state; done is set
        // only after the pause toggle was issued.
        h.scope.launch { h.store.state.first { it.playing }; h.store.togglePlayPause(); done = true }
        play()
        // The controller's playWhenReady is checked too, so the service's player has actually
        // taken the pause before the caller continues.
        waitUntil { done && !s.playing && !player().playWhenReady }
    }

    /**
     * Each simulated second is four 250 ms steps; for example, idle(5) runs 20 steps, and the
     * short real sleep lets other threads progress between them.
     */
    private fun idle(seconds: Int) = repeat(seconds * 4) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        Thread.sleep(2)
    }

    private fun playOne(song: Song) {
        h.store.playSong(song)
        // playSong ends any session, so the wait also requires session to be null.
        waitUntil { s.session == null && s.current == song && s.playing }
    }

    @Test fun playMoodStartsSessionQueueThenPlaySongClosesIt() {
        signIn()
        val id = mood("916426", "702211", "3135559")
        start(id)
        // Played from its card on the list: the mood screen shows the mood that is playing.
        waitUntil { s.selectedMood?.mood?.id == id }
        assertEquals(Screen.MoodDetail, s.screen)
        val session = s.session!!
        assertEquals(id, session.moodId)
        // The session starts with no history, so its queue is the current song followed by the
        // next two.
        assertEquals(session.queue, timeline().take(3))
        // Compared as a set, so the order the session chose is not checked.
        assertEquals(setOf("Run the Lights", "Static Hearts", "Gravel Road"), session.queue.map { it.title }.toSet())
        waitUntil { player().currentPosition > 0 }
        // Pausing through the controller, as a notification would, must still leave the store's
        // timeline matching the player's.
        player().pause()
        inStep()
        val song = session.queue[1]
        playOne(song)
        // A single song replaces the session's queue entirely.
        assertEquals(emptyList<Song>(), s.queue)
        inStep()
        // Once the session is closed, the server rejects its events with 409.
        assertEquals(409, StandIn.call("POST", "/sessions/${session.id}/events", token, """{"events":[]}""").first)
    }

    @Test fun serverUnreachablePlaysOnlyDownloads() {
        signIn()
        val id = mood("916426", "702211")
        h.store.openMood(id)
        waitUntil { s.selectedMood?.songs?.size == 2 }
        val song = s.selectedMood!!.songs[1].song
        h.store.toggleDownload(song)
        waitUntil { song.id in s.downloads }
        start(id)
        // ServerSocket(0) picks a free port and use closes it at once, so every later request to
        // that address is refused.
        h.store.api.restore("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}", token)
        playOne(song)
        h.store.playMood(id)
        waitUntil { s.message == "Server unreachable, playing downloads" }
        assertTrue(s.offline)
        assertNull(s.session)
        // Only the downloaded song is left in the timeline while offline.
        assertEquals(listOf(song), timeline())
        inStep()
        waitUntil { player().currentPosition > 0 }
    }

    @Test fun transportPauseSeekSkipPreviousAndSkipAtEndFetchesMore() {
        signIn()
        startPaused(mood("916426", "702211", "3135559", "3135560"))
        idle(1)
        val at = player().currentPosition
        idle(2)
        // Two more simulated seconds while paused must not move the position.
        assertEquals(at, player().currentPosition)
        h.store.seekTo(5.0)
        // The store's position updates at once; the controller follows within 100 ms of 5000.
        assertEquals(5.0, s.positionSeconds, 0.0)
        waitUntil { abs(player().currentPosition - 5000) < 100 }
        inStep()
        val before = timeline()
        // The current song's index in before, used to check skip and previous against the original
        // order.
        val i = s.history.size
        h.store.skip()
        assertEquals(before[i + 1], s.current)
        inStep()
        h.store.previous()
        assertEquals(before[i], s.current)
        // previous moves the current song back off the history, so the history length returns to
        // i.
        assertEquals(i, s.history.size)
        inStep()
        // Well into a song, previous restarts it.
        h.store.seekTo(5.0)
        h.store.previous()
        assertEquals(before[i], s.current)
        assertEquals(0.0, s.positionSeconds, 0.5)
        inStep()
        // Emptying the queue makes the next skip reach the end, which must fetch more songs rather
        // than stop.
        while (s.queue.isNotEmpty()) h.store.removeFromQueue(0)
        inStep()
        h.store.skip()
        waitUntil { s.history.size == i + 1 && s.current != null }
        inStep()
        // The player was paused by startPaused, so this toggle resumes it.
        h.store.togglePlayPause()
        assertTrue(s.playing)
        waitUntil { player().isPlaying }
    }

    // The session starts over only with songs already played, so the queue never holds one song twice.
    @Test fun twoSongMoodPlayedPastItsEndKeepsDistinctSongsQueued() {
        signIn()
        // With no recommendations the session has only these two songs, so six skips run past the
        // end several times.
        startPaused(mood("916426", "702211", extra = ""","recommendationCount":0"""))
        repeat(6) {
            val played = s.history.size
            waitUntil { s.queue.isNotEmpty() }
            h.store.skip()
            waitUntil { s.history.size == played + 1 }
            // Gives any refill time to arrive before checking that the queue holds no id twice.
            idle(2)
            assertEquals(s.queue.map { it.id }.distinct(), s.queue.map { it.id })
        }
    }

    @Test fun prefetchAutoAdvanceAndPlaysReportedToSession() {
        signIn()
        val id = pickMood()
        // Sums every playCount in the mood's recommendations, so it counts reported plays across
        // both picks.
        val plays = { Regex("\"playCount\": (\\d+)").findAll(StandIn.call("GET", "/moods/$id/recommendations", token).second).sumOf { it.groupValues[1].toInt() } }
        startPaused(id)
        // The mood has no songs, so the session's queue is exactly its two picks.
        assertEquals(2, s.session!!.queue.size)
        // The session serves a song again once its play is reported; the prefetch runs while playing.
        waitUntil { plays() >= 1 }
        h.store.togglePlayPause()
        waitUntil { timeline().size > 2 }
        // Seeking one second before the end lets playback advance on its own to the next song.
        h.store.seekTo(s.durationSeconds - 1)
        waitUntil { s.history.isNotEmpty() }
        player().pause()
        inStep()
        waitUntil { plays() >= 2 }
    }

    @Test fun queueMoveRemoveAndPlayKeepPlayerAndTimelineInStep() {
        signIn()
        startPaused(mood("916426", "702211", "3135559", "3135560"))
        waitUntil { s.queue.size >= 3 }
        inStep()
        val q = s.queue
        h.store.moveInQueue(0, 2)
        // Moving index 0 to 2 turns [a, b, c, d] into [b, c, a, d].
        assertEquals(listOf(q[1], q[2], q[0]) + q.drop(3), s.queue)
        inStep()
        // Index q.size is past the end of the queue, so both this move and the removal below must
        // leave the queue unchanged.
        h.store.moveInQueue(0, q.size)
        h.store.removeFromQueue(q.size)
        assertEquals(listOf(q[1], q[2], q[0]) + q.drop(3), s.queue)
        h.store.removeFromQueue(1)
        assertEquals(listOf(q[1], q[0]) + q.drop(3), s.queue)
        inStep()
        // playFromQueue(1) on [b, a, d] sends the current song and the skipped b into history and
        // makes a current.
        val history = s.history + s.current!! + q[1]
        h.store.playFromQueue(1)
        assertEquals(q[0], s.current)
        assertEquals(history, s.history)
        player().pause()
        inStep()
    }

    @Test fun shuffleReordersQueueInStepAndRepeatReplaysTheSong() {
        signIn()
        startPaused(mood("916426", "702211", "3135559", "3135560"))
        inStep()
        val q = s.queue
        // Shuffle may return the original order, so it is toggled up to eight times; any stops at
        // the first reorder, and every toggle must keep the same ids.
        assertTrue((1..8).any {
            h.store.toggleShuffle()
            assertEquals(q.map { it.id }.sorted(), s.queue.map { it.id }.sorted())
            inStep()
            s.queue != q
        })
        val song = s.current!!
        // Playing the song on its own ends the session, so repeat is tested on a single song.
        paused { h.store.playSong(song) }
        var ended = false
        player().addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_ENDED) ended = true }
        })
        h.store.toggleRepeat()
        h.store.seekTo(s.durationSeconds - 1)
        h.store.togglePlayPause()
        // With repeat on, reaching the end must start the same song again rather than stop.
        waitUntil { ended && player().isPlaying }
        assertEquals(song, s.current)
        h.store.toggleRepeat()
        h.store.seekTo(s.durationSeconds - 1)
        // With repeat off, the end of the only song stops playback in both the store and the
        // player.
        waitUntil { !s.playing && player().playbackState == Player.STATE_ENDED }
    }

    @Test fun addCurrentToSessionMoodOrPickedMood() {
        signIn()
        val id = pickMood()
        startPaused(id)
        val song = s.current!!
        assertFalse(get("/moods/$id").contains("\"id\": \"${song.id}\""))
        // A null target adds to the mood of the running session.
        h.store.addCurrentToMood(null)
        waitUntil { s.message?.startsWith("Added to") == true }
        assertTrue(get("/moods/$id").contains("\"id\": \"${song.id}\""))
        val other = mood()
        h.store.addCurrentToMood(other)
        waitUntil { get("/moods/$other").contains("\"id\": \"${song.id}\"") }
        playOne(song)
        h.store.addCurrentToMood(null)
        // Once playOne has closed the session, a null target has no mood to add to and gives an
        // error message.
        waitUntil { s.message == "Start a mood before adding tracks" }
        assertTrue(s.messageIsError)
    }

    @Test fun sleepTimerCountsDownPausesCancelsAndStopsAfterTrack() {
        signIn()
        // Simulated playback can run past songs before their plays are reported; six songs keep the session serving.
        start(mood("916426", "702211", "3135559", "3135560", "3135556", "3135557"))
        // The argument is in minutes: 1 gives 60 seconds.
        h.store.setSleepTimer(1)
        assertEquals(60L, s.sleepTimerRemainingSeconds)
        waitUntil { s.sleepTimerRemainingSeconds == 59L }
        h.store.setSleepTimer(null)
        assertNull(s.sleepTimerRemainingSeconds)
        // After cancelling, a full minute passes without any pause.
        idle(61)
        assertTrue(player().playWhenReady)
        h.store.setSleepTimer(1)
        idle(30)
        // A range rather than 30 allows for the quarter-second steps of idle.
        assertTrue(s.sleepTimerRemainingSeconds!! in 29L..31L)
        idle(31)
        assertNull(s.sleepTimerRemainingSeconds)
        assertFalse(s.playing)
        assertEquals("Sleep timer: playback paused", s.message)
        assertFalse(player().playWhenReady)
        val song = s.current!!
        paused { h.store.playSong(song) }
        h.store.seekTo(s.durationSeconds - 3)
        h.store.setSleepAfterTrack()
        // The countdown then follows the end of the track instead of a fixed time.
        assertTrue(s.sleepAtTrackEnd)
        assertEquals(2L, s.sleepTimerRemainingSeconds)
        h.store.togglePlayPause()
        waitUntil { !s.playing && s.sleepTimerRemainingSeconds == null }
        assertFalse(s.sleepAtTrackEnd)
        waitUntil { !player().playWhenReady }
    }

    @Test fun serviceAppliesTrackGainCrossfadeAndSleepCommand() {
        signIn()
        startPaused(mood("916426", "702211"))
        h.store.setCrossfadeSeconds(5)
        h.store.seekTo(1.0)
        // These readings fit a linear ramp over the crossfade length: 1 s into a 5 s fade gives
        // 0.2, and 2 s before the end gives 0.4.
        waitUntil { abs(player().volume - 0.2f) < 0.03f }
        h.store.seekTo(10.0)
        waitUntil { player().volume == 1f }
        h.store.seekTo(s.durationSeconds - 2)
        waitUntil { abs(player().volume - 0.4f) < 0.03f }
        h.store.setCrossfadeSeconds(0)
        waitUntil { player().volume == 1f }
        h.store.togglePlayPause()
        waitUntil { player().playWhenReady }
        val t = SystemClock.uptimeMillis()
        player().sendCustomCommand(SLEEP_TIMER_COMMAND, Bundle().apply { putLong("seconds", 2) })
        waitUntil { !player().playWhenReady }
        // uptimeMillis follows Robolectric's clock, so this checks that the pause came no sooner
        // than the two seconds asked for.
        assertTrue(SystemClock.uptimeMillis() - t >= 2000)
        player().play()
        player().sendCustomCommand(SLEEP_TIMER_COMMAND, Bundle().apply { putLong("seconds", 2) })
        // A value of 0 cancels the pending two-second timer, so playback is still running three
        // seconds later.
        player().sendCustomCommand(SLEEP_TIMER_COMMAND, Bundle().apply { putLong("seconds", 0) })
        idle(3)
        assertTrue(player().playWhenReady)
        // Added only now, so peaks come only from the songs played below.
        ShadowAudioTrack.addAudioDataListener(audio)
        // The stand-in's WAVs peak at 8-bit 78, i.e. 16-bit -12800 before the gain.
        for (song in timeline().distinctBy { it.id }.take(2)) {
            // Cleared so peaks from the previous song cannot satisfy the wait.
            peaks.clear()
            playOne(song)
            // The processor's gain factor is applied to the peak and truncated, and the wait needs
            // that exact value among the recorded peaks.
            val expected = (12800 * GainAudioProcessor.fromDb(song.gainDb!!)).toInt()
            waitUntil { expected in peaks }
        }
    }
}
