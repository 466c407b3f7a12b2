/*
 * Server settings decoded with kotlinx.serialization; every field has a default, so any field
 * missing from the input keeps the value given here.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class ServerInfo(
    val defaultSource: String = "deezer",
    val deezerQuality: Int = 0,
    val loudnessEnabled: Boolean = false,
    val loudnessTargetLufs: Double = -16.0,
    val clientLogRetentionDays: Int = 14,
)
