/*
 * Tests ApiClient against two servers. The StandIn server covers a full round of calls the app
 * does not make itself. An in-process HttpServer returns canned replies that pin down error
 * mapping, URL normalization, when the token is sent, and the image cache. The local handler
 * records each request as path and Authorization header in seen, and the tests count and compare
 * those entries. All tests share one client, which tearDown closes before stopping the local
 * server.
 */
package win.taptap.musicmanager.client

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import win.taptap.musicmanager.client.api.ApiClient
import win.taptap.musicmanager.client.api.ApiException
import win.taptap.musicmanager.client.api.CreateMoodRequest
import win.taptap.musicmanager.client.api.User
import win.taptap.musicmanager.client.api.configuredHttpClient

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val api = ApiClient(configuredHttpClient(platformEngine()))

    /** Requests seen by the local server, as "path auth". */
    private val seen = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port. The server starts as soon as the test instance is
     * built, before the test body runs.
     */
    private val local = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            seen += "$path ${ex.requestHeaders.getFirst("Authorization")}"
            // /api/v1/moods returns HTML, to check that a non-JSON body is not read as the
            // server's error format. Paths not listed, such as the bad cover, get a 500 error
            // object that has a code but no message.
            val (code, body) = when (path) {
                "/api/v1/auth/login" -> 200 to """{"token":"t 1","expiresAt":"x","user":{"name":"u","admin":false}}"""
                "/api/v1/info" -> 200 to "{}"
                "/api/v1/songs/ok/cover", "/img" -> 200 to "PNG"
                "/api/v1/songs/empty/cover" -> 200 to ""
                "/api/v1/moods" -> 502 to "<html>Bad gateway</html>"
                else -> 500 to """{"error":{"code":"boom"}}"""
            }
            // The content type follows the body: a body starting with < is served as HTML,
            // everything else as JSON.
            ex.responseHeaders.add("Content-Type", if (body.startsWith("<")) "text/html" else "application/json")
            ex.responseHeaders.add("X-Request-Id", "r-$code")
            // A length of -1 tells HttpServer the reply has no body, so the empty-cover path
            // answers 200 with nothing in it.
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
    private val base = "127.0.0.1:${local.address.port}"

    @After fun tearDown() { api.close(); local.stop(0) }

    /**
     * Runs the block and casts its exception to ApiException. If the block does not throw, the
     * cast of null fails, so a missing error also fails the test.
     */
    private fun failure(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException

    @Test fun callsTheAppDoesNotMakeItself() = runBlocking {
        api.login(StandIn.url, StandIn.USER, StandIn.PASSWORD, "Api phone", "android")
        assertEquals(User(StandIn.USER, true), api.me())
        assertTrue(api.devices().any { it.name == "Api phone" && it.platform == "android" && it.createdAt != null })
        val mood = api.createMood(CreateMoodRequest("Api ${System.nanoTime()}", genres = listOf("lofi"), source = "youtube", recommendationCount = 1)).mood
        val other = api.createMood(CreateMoodRequest("Api other ${System.nanoTime()}", source = "youtube")).mood
        api.refreshRecommendations(mood.id)
        val rec = api.recommendations(mood.id).single()
        assertEquals("dQx7Lm2pA1c" to "Rain on Tin", rec.externalId to rec.title)
        val png = api.image(rec.thumbnail!!)!!
        assertEquals("PNG", String(png, 1, 3))
        api.addSong(mood.id, source = "youtube", externalId = "Hy2wJ6nVb3D")
        // The added song shows up in the mood only after the server has fetched it. The mood is
        // therefore polled every 100 ms, and withTimeout fails the test after 20 seconds.
        val song = withTimeout(20_000) {
            var s = api.mood(mood.id).songs.firstOrNull()?.song
            while (s == null) { delay(100); s = api.mood(mood.id).songs.firstOrNull()?.song }
            s
        }
        val wav = api.download(song.id)
        assertEquals("RIFF", String(wav, 0, 4))
        // The byte count of the download must equal the size the mood listing reports for the
        // song.
        assertEquals(song.size, wav.size.toLong())
        val session = api.startSession(mood.id, 5)
        assertTrue(session.queue.isNotEmpty())
        val added = api.addToMood(session.id, song.id, other.id)
        assertTrue(added.added)
        // The session's song is added to the second mood, which then holds exactly one song.
        assertEquals(other.id to 1, added.mood.id to added.mood.songCount)
        api.closeSession(session.id)
        // After closeSession, asking for more tracks must fail with status 409 and code
        // session_closed.
        val closed = failure { api.nextTracks(session.id) }
        assertEquals(409 to "session_closed", closed.status to closed.code)
    }

    @Test fun serverErrorsBecomeApiExceptionsWithFallbacks() {
        val wrong = failure { api.login(StandIn.url, StandIn.USER, "nope", "d", "android") }
        assertEquals(listOf(401, "invalid_credentials", "Wrong user name or password"), listOf(wrong.status, wrong.code, wrong.message))
        assertTrue(wrong.requestId!!.isNotEmpty())
        // Signs in against the local server, so the calls below carry a token and get the canned
        // replies.
        runBlocking { api.login(base, "u", "p", "d", "android") }
        val html = failure { api.moods() }
        // The HTML 502 body falls back to code http_502 and a generic message. The request id
        // still comes from the X-Request-Id header, which the handler sets to r-502.
        assertEquals(listOf(502, "http_502", "Request failed (502)", "r-502"), listOf(html.status, html.code, html.message, html.requestId))
        // An error body without a message is not the server's error format either.
        val partial = failure { api.mood("m1") }
        // The same fallback applies to the 500 reply, whose error object has a code but no
        // message.
        assertEquals(listOf(500, "http_500", "Request failed (500)"), listOf(partial.status, partial.code, partial.message))
    }

    @Test fun urlsAreNormalizedAndTheTokenSentOnlyWhenHeld() = runBlocking {
        api.login(" $base/ ", "u", "p", "d", "android")
        assertEquals("http://$base", api.baseUrl)
        // The stream URL carries the token as a query parameter, with the space in t 1
        // percent-encoded as %20.
        assertEquals("http://$base/api/v1/songs/s1/stream?token=t%201", api.streamUrl("s1"))
        api.info()
        api.clear()
        api.info()
        // The login request goes out without Authorization. info sends Bearer t 1 while a token is
        // held, and no header after clear().
        assertEquals(listOf("/api/v1/auth/login null", "/api/v1/info Bearer t 1", "/api/v1/info null"), seen)
        val other = ApiClient(configuredHttpClient(platformEngine()))
        other.restore("  ", "k")
        assertEquals("http://localhost:8080/api/v1/songs/s1/cover?size=320&token=k", other.coverUrl("s1"))
        other.restore("https://music.example/", "k")
        assertEquals("https://music.example", other.baseUrl)
        other.close()
    }

    @Test fun coversAndImagesCachedButFailuresFetchedAgain() = runBlocking {
        api.restore(base, "k")
        repeat(2) { assertArrayEquals("PNG".toByteArray(), api.cover("ok")) }
        repeat(2) { assertNull(api.cover("bad")); assertNull(api.cover("empty")) }
        repeat(2) { assertArrayEquals("PNG".toByteArray(), api.image("http://$base/img")) }
        // The good cover and the image are fetched once and then served from the cache. The 500
        // reply and the empty body both give null, are not cached, and are fetched on both tries:
        // counts 1, 2, 2 and 1.
        assertEquals(listOf(1, 2, 2, 1), listOf("ok/cover", "bad/cover", "empty/cover", "/img").map { p -> seen.count { it.contains(p) } })
        // clear() also empties the cache, so the next cover call reaches the server a second time.
        api.clear()
        api.cover("ok")
        assertEquals(2, seen.count { it.contains("ok/cover") })
    }
}
