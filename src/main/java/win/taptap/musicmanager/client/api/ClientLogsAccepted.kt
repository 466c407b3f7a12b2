package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/** 客户端日志上报响应。 */
@Serializable
data class ClientLogsAccepted(val accepted: Int)
