/*
 * Serializable progress record for one external download, with its retry count, error and
 * resulting song id.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class DownloadStatus(
    val source: String = "youtube",
    val externalId: String,
    val state: String,
    val attempts: Int = 0,
    val error: String? = null,
    val songId: String? = null
) {
    /**
     * Only the exact states queued or downloading count as active; any other string, including an
     * unknown one, is inactive.
     */
    val active: Boolean get() = state == "queued" || state == "downloading"
}
