/*
 * Client preferences kept in one immutable serializable value; every field has a default, so input
 * that omits a field still decodes.
 */
package win.taptap.musicmanager.client.data

import kotlinx.serialization.Serializable

@Serializable
data class ClientSettings(
    val offlineMoods: Set<String> = emptySet(),
    val normalizationEnabled: Boolean = true,
    val crossfadeSeconds: Int = 0,
    val diagnosticsEnabled: Boolean = true,
    val deviceId: String = ""
)
