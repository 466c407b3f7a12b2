/*
 * Pairs a server URL and token with a user; the fields have no defaults, so decoding fails if any
 * of them is absent.
 */
package win.taptap.musicmanager.client.data

import kotlinx.serialization.Serializable
import win.taptap.musicmanager.client.api.User

@Serializable
data class SessionState(
    val serverUrl: String,
    val token: String,
    val user: User
)
