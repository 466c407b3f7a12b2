/*
 * Tests the persisted AppLog: secret redaction, length and entry caps, id and owner rules, crash
 * capture, and the upload schedule as seen through StoreHarness state. AppLog is global and stored
 * as a file in AndroidStorage. Tests that need an empty log therefore call fresh() first, while
 * the upload tests build a harness that tearDown closes.
 */
package win.taptap.musicmanager.client

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import win.taptap.musicmanager.client.logging.AppLog

// Log upload and the log rules. The platform clock reads Robolectric's clock, so waitUntil moves wall time too.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["win.taptap.musicmanager.client.Platform_android"])
class AppLogTest {
    private val storage = AndroidStorage(RuntimeEnvironment.getApplication())
    /**
     * Set only by the tests that need a signed-in store. tearDown closes it when it is present.
     */
    private var harness: StoreHarness? = null

    @After fun tearDown() { harness?.close() }

    /**
     * The file is deleted before init, so init starts from nothing. The owner is then reset to
     * null.
     */
    private fun fresh() {
        storage.delete(AppLog.FILE)
        AppLog.init(storage)
        AppLog.setOwner(null)
    }

    /**
     * Reads up to MAX_ENTRIES pending entries and returns the newest.
     */
    private fun last() = AppLog.pending(AppLog.MAX_ENTRIES).last()

    @Test fun redactsTokensHeadersQueryAndJsonSecrets() {
        fresh()
        // Bearer tokens, the token query parameter and the password, arl and access_token values
        // are masked. An ordinary pair such as x=1 is kept.
        AppLog.info("net", "Bearer abcdefgh123 GET /a?token=q1secret&x=1 password=pw2secret arl=arl3secret access_token=at4secret")
        assertEquals("Bearer *** GET /a?token=***&x=1 password=*** arl=*** access_token=***", last().message)
        AppLog.info("net", """{"password":"hunter2","token": "t0k3n","name":"ann"}""")
        assertEquals("""{"password":"***","token": "***","name":"ann"}""", last().message)
        // Exception detail is redacted as well. After a Basic Authorization header, only the
        // header value is masked and the next line is kept.
        AppLog.error("net", "failed", IllegalStateException("Authorization: Basic dXNlcjpw\nnext"))
        assertTrue(last().detail!!.startsWith("java.lang.IllegalStateException: Authorization: ***\nnext"))
        // Redaction runs before the length cut. The message is 2009 characters, masking makes it
        // 2001 (x*1990 plus " Bearer ***"), and cutting to 2000 leaves " Bearer **". Tags are
        // redacted too.
        AppLog.info("key=tagsecret", "x".repeat(1990) + " Bearer abcdefghijk")
        assertEquals("key=***", last().tag)
        assertEquals("x".repeat(1990) + " Bearer **", last().message)
    }

    @Test fun capsEntryCountAndFieldLengths() {
        fresh()
        // The tag is cut to 48 characters, the message to 2000 and the exception detail to 8000.
        AppLog.warn("t".repeat(100), "m".repeat(3000), RuntimeException("e".repeat(9000)))
        with(last()) {
            assertEquals(listOf(48, 2000, 8000), listOf(tag.length, message.length, detail!!.length))
        }
        // A blank tag becomes app and a blank message becomes (empty).
        AppLog.info("  ", " ")
        assertEquals("app" to "(empty)", last().tag to last().message)
        // MAX_ENTRIES + 20 entries numbered from 0 end at n519, so MAX_ENTRIES is 500. The oldest
        // 20 of them, together with the two earlier entries, are dropped.
        repeat(AppLog.MAX_ENTRIES + 20) { AppLog.info("cap", "n$it") }
        val kept = AppLog.pending(AppLog.MAX_ENTRIES)
        assertEquals(AppLog.MAX_ENTRIES, AppLog.pendingCount())
        assertEquals("n20", kept.first().message)
        assertEquals("n519", kept.last().message)
    }

    @Test fun idsNeverReusedAndOwnerChangeWipes() {
        // The stored nextId is 5, but the stored entry has id 9. init adds one entry of its own,
        // and it gets 10, one past the highest stored id.
        storage.write(AppLog.FILE, """{"nextId":5,"owner":"ann","entries":[{"id":9,"timestamp":1,"level":"info","tag":"t","message":"old","sessionId":"s"}]}""")
        AppLog.init(storage)
        assertEquals(listOf(9L, 10L), AppLog.pending().map { it.id })
        AppLog.markUploaded(setOf(9L, 10L))
        // Entries 9 and 10 are removed once uploaded, yet the next entry gets 11, so an upload
        // never frees ids for reuse.
        AppLog.warn("t", "after upload")
        assertEquals(11L, last().id)
        // Reloading adds another init entry, numbered 12 after 11.
        AppLog.init(storage)
        assertEquals(listOf(11L, 12L), AppLog.pending().map { it.id })
        // Setting the same owner keeps both entries, while switching to another owner empties the
        // log.
        AppLog.setOwner("ann")
        assertEquals(2, AppLog.pendingCount())
        AppLog.setOwner("bob")
        assertEquals(0, AppLog.pendingCount())
        AppLog.init(storage)
        assertEquals("bob", AppLog.ownerName())
        // After the owner switch and a reload, the new owner is persisted. Only the init entry
        // remains, and ids start again at 1.
        assertEquals(listOf(1L), AppLog.pending().map { it.id })
    }

    @Test fun uncaughtCrashIsWrittenToTheLogFile() {
        fresh()
        // An exception thrown on a plain thread reaches AppLog's uncaught handler. The entry is
        // redacted, and the file is checked as well as the pending list to show the crash was
        // written out.
        Thread({ throw IllegalStateException("boom Bearer abcdefghijkl") }, "worker-7").apply { start(); join() }
        val crash = AppLog.pending(AppLog.MAX_ENTRIES).last { it.tag == "crash" }
        assertEquals("error" to "Uncaught exception on worker-7", crash.level to crash.message)
        assertTrue(crash.detail!!.startsWith("java.lang.IllegalStateException: boom Bearer ***"))
        assertTrue(storage.read(AppLog.FILE)!!.contains("Uncaught exception on worker-7"))
    }

    @Test fun uploadsEveryMinuteButNotWithinTheGapAfterASend() {
        val h = StoreHarness().also { harness = it }
        val start = currentTimeMillis()
        h.signIn()
        // The first upload happens right after sign-in.
        waitUntil { h.state.lastLogUploadAt != null && !h.state.logUploading }
        // Moves the main looper to 30 s after the start, so the manual send falls between two
        // minute ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30_000 - (currentTimeMillis() - start)))
        val first = h.state.lastLogUploadAt
        AppLog.info("test", "sent on demand")
        h.store.sendLogsNow()
        waitUntil { h.state.lastLogUploadAt != first && !h.state.logUploading }
        val sent = h.state.lastLogUploadAt!!
        AppLog.info("test", "waits for a tick")
        // At 61 s a minute tick has passed, but it fell within the gap after the send at about 30
        // s. Nothing was uploaded, and the new entry is still pending.
        waitUntil(60_000) { currentTimeMillis() - start > 61_000 }
        assertEquals(sent, h.state.lastLogUploadAt)
        assertTrue(AppLog.pending().any { it.message == "waits for a tick" })
        waitUntil(60_000) { h.state.lastLogUploadAt != sent }
        // The next upload comes at least 45 s after the manual send and takes the waiting entry.
        assertTrue(h.state.lastLogUploadAt!! - sent >= 45_000)
        assertFalse(AppLog.pending().any { it.message == "waits for a tick" })
    }

    /**
     * After logout and a second sign-in the minute uploads still run: an entry logged after the
     * first upload goes out with the next one.
     */
    @Test fun signingOutAndInAgainKeepsTheMinuteUploads() {
        val h = StoreHarness().also { harness = it }
        h.signIn()
        h.store.logout()
        waitUntil { !h.state.authenticated }
        h.signIn()
        waitUntil { h.state.lastLogUploadAt != null && !h.state.logUploading }
        val sent = h.state.lastLogUploadAt
        AppLog.info("test", "next minute")
        waitUntil(60_000) { h.state.lastLogUploadAt != sent }
        assertFalse(AppLog.pending().any { it.message == "next minute" })
    }

    @Test fun serverAnswering404TurnsLogUploadOff() {
        val logCalls = AtomicInteger()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Login and moods succeed. Every other path, the logs endpoint included, answers 404 with
        // a JSON error, and logCalls counts the log uploads.
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            if (path.endsWith("/logs")) logCalls.incrementAndGet()
            val (code, body) = when {
                path.endsWith("/auth/login") -> 200 to """{"token":"tok-404","expiresAt":"2030-01-01T00:00:00Z","user":{"name":"lee","admin":false}}"""
                path.endsWith("/moods") -> 200 to """{"moods":[]}"""
                else -> 404 to """{"error":{"code":"not_found","message":"No route"}}"""
            }
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            val h = StoreHarness().also { harness = it }
            waitUntil { !h.state.booting }
            h.store.login("http://127.0.0.1:${server.address.port}", "lee", "pw")
            // A 404 from the logs endpoint turns log upload off and shows a message, and the
            // entries stay pending.
            waitUntil { !h.state.logUploadSupported && !h.state.loading }
            assertEquals("This server does not accept diagnostics yet", h.state.message)
            assertTrue(h.state.pendingLogCount > 0)
            // While upload is off, sendLogsNow makes no request, so the count stays at the one
            // failed attempt.
            h.store.sendLogsNow()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(1, logCalls.get())
            // Turning diagnostics on tries the upload again, which makes the second call.
            h.store.setDiagnosticsEnabled(true)
            waitUntil { logCalls.get() == 2 && !h.state.logUploading }
        } finally {
            server.stop(0)
        }
    }
}
