/*
 * Serializable log snapshot defaulting to no entries, nextId 1 and null owner.
 */
package win.taptap.musicmanager.client.logging

import kotlinx.serialization.Serializable

@Serializable
internal data class StoredLogs(
    val nextId: Long = 1,
    val owner: String? = null,
    val entries: List<LogRecord> = emptyList(),
)
