/*
 * Serializable error code and message pair, used as the nested error in the server's error bodies.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(val code: String, val message: String)
