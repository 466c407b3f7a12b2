package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class Device(
    val name: String,
    val platform: String,
    val createdAt: String? = null,
)
