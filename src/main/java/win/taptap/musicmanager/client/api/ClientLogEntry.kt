package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/** 客户端上报的单条运行日志。 */
@Serializable
data class ClientLogEntry(
    val timestamp: Long = 0,
    val level: String,
    val tag: String,
    val message: String,
    val detail: String? = null,
    val sessionId: String? = null,
)
