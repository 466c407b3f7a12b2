/*
 * Builds the HttpClient that ApiClient expects: JSON content negotiation, default timeouts, and no
 * exceptions for non-2xx statuses.
 */
package win.taptap.musicmanager.client.api

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

fun configuredHttpClient(engine: HttpClientEngine): HttpClient = HttpClient(engine) {
    expectSuccess = false  // non-2xx responses are returned, not thrown

    install(ContentNegotiation) {
        json(Json {
            // Extra fields sent by the server are ignored instead of failing decoding.
            ignoreUnknownKeys = true
            // Default values, such as a session limit of 12, are still written to request bodies.
            encodeDefaults = true
            // Null properties are omitted, so an AddToMoodRequest with no mood sends only songId.
            explicitNulls = false
        })
    }
    // Defaults that ApiClient raises per request for search, recommendation refresh and downloads.
    install(HttpTimeout) {
        requestTimeoutMillis = 30_000
        socketTimeoutMillis = 60_000
    }
}
