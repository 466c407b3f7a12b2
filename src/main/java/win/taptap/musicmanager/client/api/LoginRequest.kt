/*
 * Serializable login payload carrying the user's credentials plus the client device's name and
 * platform.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val username: String,
    val password: String,
    val deviceName: String,
    val platform: String
)
