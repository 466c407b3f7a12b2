package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class ClientLogBatch(
    val deviceId: String,
    val platform: String,
    val appVersion: String,
    val entries: List<ClientLogEntry>,
)
