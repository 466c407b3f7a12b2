/*
 * Puts named text entries, per-song download and artwork files, and storage usage totals behind
 * one interface. read, write, saveDownload and saveArtwork may throw IOException.
 * saveDownloadStream returns null unless an implementation overrides it.
 */
package win.taptap.musicmanager.client.data

import io.ktor.utils.io.ByteReadChannel
import java.io.IOException

interface AppStorage {
    @Throws(IOException::class)
    fun read(name: String): String?
    @Throws(IOException::class)
    fun write(name: String, text: String)
    fun delete(name: String)

    @Throws(IOException::class)
    fun saveDownload(songId: String, bytes: ByteArray): String
    suspend fun saveDownloadStream(songId: String, source: ByteReadChannel): String? = null
    fun deleteDownload(songId: String)
    fun downloadPath(songId: String): String?
    fun listDownloads(): Map<String, Long>
    fun storageUsedBytes(): Long

    @Throws(IOException::class)
    fun saveArtwork(songId: String, bytes: ByteArray): String?
    fun artworkBytes(songId: String): ByteArray?
}
