/*
 * Wraps a Ktor HttpClient in typed suspend calls to the server's /api/v1 routes, keeping the base
 * URL and bearer token as mutable state that login or restore must set first. Most requests are
 * built with url() and auth(), then checked by parse() or requestNoContent(), which turn any
 * non-2xx status into an ApiException through error(), because the configured client returns such
 * responses instead of throwing. Event reporting and session closing swallow failures, and the
 * cover and image fetches return null on failure. Fetched image bytes live in two maps that are
 * emptied wholesale once they grow past a limit, and clear() drops the token and both caches.
 */
package win.taptap.musicmanager.client.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import win.taptap.musicmanager.client.logging.AppLog

/**
 * Typed client for the server's REST API (/api/v1). Authenticated calls send the token
 * established by [login] (or restored via [restore]).
 */
class ApiClient(private val http: HttpClient) {

    /**
     * Set only by login and restore, already normalized, and never ending in a slash, so paths can
     * be appended directly.
     */
    var baseUrl: String = ""
        private set
    /**
     * Null until login succeeds or restore runs; while null, auth() adds no header and the URL
     * builders put an empty token parameter.
     */
    var token: String? = null
        private set

    // Small in-memory caches for album art and images.
    private val coverCache = mutableMapOf<String, ByteArray>() // key: songId:size
    private val imageCache = mutableMapOf<String, ByteArray>() // key: url
    /**
     * Shared limit for both caches; the size check runs before the insert, so a map can reach 201
     * entries before it is emptied.
     */
    private companion object { const val MAX_CACHED_IMAGES = 200 }

    // --- session ---

    /** Logs in against [serverUrl] and stores the resulting device token. Throws ApiException on failure. */
    suspend fun login(
        serverUrl: String,
        username: String,
        password: String,
        deviceName: String,
        platform: String
    ): LoginResponse {
        // The base URL is replaced before the request is sent, so it changes even if login then
        // fails, while the token changes only after a successful parse.
        baseUrl = normalize(serverUrl)
        val response = http.post("$baseUrl/api/v1/auth/login") {
            contentType(ContentType.Application.Json)
            // Only the username is trimmed; the password is sent exactly as given.
            setBody(LoginRequest(username.trim(), password, deviceName, platform))
        }
        val login = parse<LoginResponse>(response)
        token = login.token
        return login
    }

    /** Restores a previously persisted session without contacting the server. */
    fun restore(serverUrl: String, existingToken: String) {
        baseUrl = normalize(serverUrl)
        token = existingToken
    }

    /**
     * Leaves baseUrl in place, so a later restore or login can reuse or replace it.
     */
    fun clear() {
        token = null
        coverCache.clear()
        imageCache.clear()
    }

    /**
     * Closes the underlying HttpClient, after which this instance cannot send further requests.
     */
    fun close() = http.close()

    // --- info / auth ---

    suspend fun me(): User = get<User>("/me")

    suspend fun logout() {
        // The local session is cleared only when the server accepts the logout; if the call
        // throws, the token is kept.
        requestNoContent { http.post(url("/auth/logout")) { auth() } }
        clear()
    }

    // --- moods ---

    suspend fun moods(): List<Mood> = get<MoodsResponse>("/moods").moods

    suspend fun mood(id: String): MoodDetail = get("/moods/$id")

    suspend fun createMood(request: CreateMoodRequest): MoodDetail =
        parse(http.post(url("/moods")) {
            auth()
            contentType(ContentType.Application.Json)
            setBody(request)
        })

    suspend fun updateMood(id: String, request: UpdateMoodRequest): MoodDetail =
        parse(http.patch(url("/moods/$id")) {
            auth()
            contentType(ContentType.Application.Json)
            setBody(request)
        })

    suspend fun deleteMood(id: String) {
        requestNoContent { http.delete(url("/moods/$id")) { auth() } }
    }

    suspend fun addSong(
        moodId: String,
        songId: String? = null,
        source: String? = null,
        externalId: String? = null,
        url: String? = null
    ): AddSongResponse = parse(
        http.post(url("/moods/$moodId/songs")) {
            auth()
            contentType(ContentType.Application.Json)
            // Any of the four identifiers may be null; with explicitNulls disabled in the client's
            // JSON setup, null fields are left out of the body.
            setBody(AddSongRequest(songId, source, externalId, url))
        }
    )

    suspend fun removeSong(moodId: String, songId: String) {
        requestNoContent { http.delete(url("/moods/$moodId/songs/$songId")) { auth() } }
    }

    // --- recommendations ---

    suspend fun recommendations(moodId: String): List<Recommendation> =
        get<RecommendationsResponse>("/moods/$moodId/recommendations").recommendations

    suspend fun refreshRecommendations(moodId: String): MoodDetail =
        parse(http.post(url("/moods/$moodId/recommendations/refresh")) {
            auth()
            // Raises the 30-second request default to two minutes for this call, which may take
            // longer server-side.
            timeout { requestTimeoutMillis = 120_000; socketTimeoutMillis = 120_000 }
        })

    suspend fun rotateRecommendations(moodId: String): RecommendationRotation =
        parse(http.post(url("/moods/$moodId/recommendations/rotate")) {
            auth()
            timeout { requestTimeoutMillis = 120_000; socketTimeoutMillis = 120_000 }
        })

    suspend fun addRecommendation(moodId: String, externalId: String): RecommendationDecision =
        parse(http.post(url("/moods/$moodId/recommendations/$externalId/add")) { auth() })

    suspend fun rejectRecommendation(moodId: String, externalId: String): RecommendationDecision =
        parse(http.post(url("/moods/$moodId/recommendations/$externalId/reject")) { auth() })

    suspend fun retryRecommendation(moodId: String, externalId: String): MoodDetail =
        parse(http.post(url("/moods/$moodId/recommendations/$externalId/retry")) { auth() })

    // --- info ---

    /** Server info; the client sends its token when present. */
    suspend fun info(): ServerInfo = get("/info")

    // --- client logs ---

    /** Uploads a batch of client logs to the server. Returns the accepted count. */
    suspend fun uploadLogs(batch: ClientLogBatch): Int = parse<ClientLogsAccepted>(
        http.post(url("/logs")) {
            auth()
            contentType(ContentType.Application.Json)
            setBody(batch)
        }
    ).accepted

    // --- search / discover ---

    suspend fun search(
        query: String,
        limit: Int = 10,
        source: String? = null,
        moodId: String? = null
    ): List<SearchResult> {
        // Optional filters are added only when non-null; for query "lo fi" with defaults the path
        // becomes /search?q=lo%20fi&limit=10.
        val src = source?.let { "&source=${it.encodeURLParameter()}" } ?: ""
        val mood = moodId?.let { "&moodId=${it.encodeURLParameter()}" } ?: ""
        val response = http.get(url("/search?q=${query.encodeURLParameter()}&limit=$limit$src$mood")) {
            auth()
            timeout { requestTimeoutMillis = 60_000; socketTimeoutMillis = 60_000 }
        }
        return parse<SearchResponse>(response).results
    }

    // --- playback sessions ---

    suspend fun startSession(moodId: String, limit: Int = 12): Session =
        parse(http.post(url("/moods/$moodId/sessions")) {
            auth()
            contentType(ContentType.Application.Json)
            setBody(StartSessionRequest(limit))
        })

    suspend fun nextTracks(sessionId: String, limit: Int = 12): List<Song> =
        parse<TracksResponse>(http.post(url("/sessions/$sessionId/next")) {
            auth()
            contentType(ContentType.Application.Json)
            setBody(NextTracksRequest(limit))
        }).songs

    suspend fun reportEvents(sessionId: String, events: List<PlaybackEvent>) {
        // An empty batch sends no request at all.
        if (events.isEmpty()) return
        // Any exception is discarded and the response status is never inspected, so reporting
        // cannot fail the caller.
        runCatching {
            http.post(url("/sessions/$sessionId/events")) {
                auth()
                contentType(ContentType.Application.Json)
                setBody(PlaybackEventsRequest(events))
            }
        }
    }

    suspend fun addToMood(sessionId: String, songId: String, moodId: String): AddToMoodResponse =
        parse(http.post(url("/sessions/$sessionId/add-to-mood")) {
            auth()
            contentType(ContentType.Application.Json)
            setBody(AddToMoodRequest(songId, moodId))
        })

    suspend fun closeSession(id: String) {
        // Failures are ignored, so closing an already-closed or unknown session does not throw.
        runCatching { requestNoContent { http.delete(url("/sessions/$id")) { auth() } } }
    }

    // --- devices ---

    suspend fun devices(): List<Device> = get("/auth/devices")

    // --- assets ---

    suspend fun cover(songId: String, size: Int = 320): ByteArray? {
        val key = "$songId:$size"
        // A cache hit skips the network entirely; only non-empty successful bodies are ever
        // stored, so failures are retried on the next call.
        coverCache[key]?.let { return it }
        val bytes = runCatching {
            // Authenticates through the token in the query string built by coverUrl rather than an
            // Authorization header.
            val response = http.get(coverUrl(songId, size))
            if (response.status.isSuccess()) response.bodyAsBytes().takeIf { it.isNotEmpty() } else null
        }.getOrNull()
        // Once the map holds more than the limit, every entry is dropped rather than evicting one
        // at a time.
        if (coverCache.size > MAX_CACHED_IMAGES) coverCache.clear()
        bytes?.let { coverCache[key] = it }
        return bytes
    }

    /** Fetches an arbitrary image URL, memory-cached by URL. */
    suspend fun image(url: String): ByteArray? {
        imageCache[url]?.let { return it }
        val bytes = runCatching {
            // The URL is used as given, with no base URL and no Authorization header.
            val response = http.get(url)
            if (response.status.isSuccess()) response.bodyAsBytes().takeIf { it.isNotEmpty() } else null
        }.getOrNull()
        if (imageCache.size > MAX_CACHED_IMAGES) imageCache.clear()
        bytes?.let { imageCache[url] = it }
        return bytes
    }

    suspend fun download(songId: String): ByteArray {
        val response = downloadResponse(songId)
        // downloadResponse has already thrown for non-2xx statuses, so this body comes from a
        // successful response.
        val bytes = response.bodyAsBytes()
        if (bytes.isEmpty()) {
            // The exception carries the success status, such as 200, with the code
            // "empty_download".
            throw ApiException(response.status.value, "empty_download", "The server returned an empty audio file")
        }
        return bytes
    }

    /**
     * Streams the audio bytes straight into [sink] without buffering the whole file in memory;
     * [sink] receives the response's channel and its result is returned.
     */
    suspend fun downloadTo(songId: String, sink: suspend (ByteReadChannel) -> String?): String? {
        // Error statuses are thrown here before the sink runs, so the sink only ever sees a
        // successful body.
        val response = downloadResponse(songId)
        return sink(response.bodyAsChannel())
    }

    private suspend fun downloadResponse(songId: String): HttpResponse {
        val response = http.get("$baseUrl/api/v1/songs/$songId/stream") {
            auth()
            // Adds download=true alongside the token header.
            url.parameters.append("download", "true")
            timeout {
                // Long overall limit; the socket timeout bounds idle gaps between bytes.
                requestTimeoutMillis = 6 * 60 * 60 * 1000L
                socketTimeoutMillis = 60_000
            }
        }
        if (!response.status.isSuccess()) throw error(response)
        return response
    }

    /**
     * The token goes in the query string; a null token yields an empty parameter.
     */
    fun streamUrl(songId: String): String =
        "$baseUrl/api/v1/songs/$songId/stream?token=${(token ?: "").encodeURLParameter()}"

    fun coverUrl(songId: String, size: Int = 320): String =
        "$baseUrl/api/v1/songs/$songId/cover?size=$size&token=${(token ?: "").encodeURLParameter()}"

    // --- internals ---

    private suspend inline fun <reified T> get(path: String): T =
        parse(http.get(url(path)) { auth() })

    private fun HttpRequestBuilder.auth() {
        token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
    }

    private fun url(path: String) = "$baseUrl/api/v1$path"

    /**
     * The status check is needed here because the client has expectSuccess disabled; body() then
     * decodes JSON through the installed ContentNegotiation.
     */
    private suspend inline fun <reified T> parse(response: HttpResponse): T {
        if (!response.status.isSuccess()) throw error(response)
        return response.body()
    }

    private suspend fun requestNoContent(request: suspend () -> HttpResponse) {
        val response = request()
        // Any 2xx status, including 204, counts as success, and the body is never read.
        if (response.status == HttpStatusCode.NoContent || response.status.isSuccess()) return
        throw error(response)
    }

    private suspend fun error(response: HttpResponse): ApiException {
        val code = response.status.value
        // The request id is passed into the exception as well as the log line.
        val requestId = response.headers["X-Request-Id"]
        // Log server-side failures, with the request id when the server sent one.
        if (code >= 500) {
            val idPart = requestId?.let { " (request $it)" } ?: ""
            AppLog.warn("api", "${response.call.request.method.value} ${response.call.request.url.encodedPath} failed with $code$idPart")
        }
        // A body that is not a valid error JSON yields null, so a bare 503 becomes code "http_503"
        // with the message "Request failed (503)".
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        return ApiException(
            code,
            body?.error?.code ?: "http_$code",
            body?.error?.message ?: "Request failed ($code)",
            requestId
        )
    }

    private fun normalize(serverUrl: String): String {
        val trimmed = serverUrl.trim().trimEnd('/')
        val withScheme = when {
            trimmed.isEmpty() -> "http://localhost:8080"
            trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
            else -> "http://$trimmed"
        }
        return withScheme
    }
}
