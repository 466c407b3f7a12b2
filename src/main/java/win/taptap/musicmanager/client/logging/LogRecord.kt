package win.taptap.musicmanager.client.logging

import kotlinx.serialization.Serializable

/**
 * 单条持久化日志。
 */
@Serializable
data class LogRecord(
    val id: Long,
    val timestamp: Long,
    val level: String,
    val tag: String,
    val message: String,
    val detail: String? = null,
    val sessionId: String,
)
