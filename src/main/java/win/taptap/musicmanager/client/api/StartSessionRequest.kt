/*
 * Serializable request body that carries one integer limit, sent when starting a session.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class StartSessionRequest(val limit: Int)
