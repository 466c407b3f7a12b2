/*
 * Implements AppStorage over app-private files: text records sit directly in the root folder,
 * while song audio and artwork sit in a downloads subfolder, named by a sanitized song id. Every
 * write goes first to a sibling ".part" file that is then renamed onto the target, falling back to
 * copy-and-delete when the rename fails. The temp file is removed on any exception. Listing and
 * size queries read the downloads folder as it is on disk.
 */
package win.taptap.musicmanager.client

import android.content.Context

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable

import java.io.File
import java.io.FileOutputStream

import win.taptap.musicmanager.client.data.AppStorage

/**
 * Persists to app-private files under `filesDir/audiomanager`; downloaded MP3s are
 * written to `filesDir/audiomanager/downloads` via a `.part`→rename atomic step so a
 * failed download never leaves a corrupt file behind.
 */
internal class AndroidStorage(context: Context) : AppStorage {
    private val root = File(context.filesDir, "audiomanager").apply { mkdirs() }
    private val downloads = File(root, "downloads").apply { mkdirs() }

    override fun read(name: String): String? {
        val f = File(root, name)
        return if (f.isFile) f.readText() else null
    }

    override fun write(name: String, text: String) {
        // Create the folder again so a write still works if the folder was removed after
        // construction.
        root.mkdirs()
        atomicWrite(File(root, name)) { it.writeText(text) }
    }

    override fun delete(name: String) {
        File(root, name).delete()
    }

    override fun saveDownload(songId: String, bytes: ByteArray): String {
        downloads.mkdirs()
        val target = File(downloads, safeName(songId) + ".mp3")
        atomicWrite(target) { it.writeBytes(bytes) }
        return target.absolutePath
    }

    override suspend fun saveDownloadStream(songId: String, source: ByteReadChannel): String {
        downloads.mkdirs()
        val target = File(downloads, safeName(songId) + ".mp3")
        // The streaming path manages its own ".part" file instead of calling atomicWrite, because
        // readAvailable is suspending and atomicWrite's lambda is not.
        val tmp = File(downloads, "${safeName(songId)}.mp3.part")
        try {
            FileOutputStream(tmp).use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    // readAvailable returns -1 once the channel is closed and drained; 0 means
                    // nothing was read this time, so the loop continues.
                    val n = source.readAvailable(buf)
                    if (n < 0) break
                    if (n > 0) out.write(buf, 0, n)
                }
                out.flush()
            }
            // An empty result throws IllegalStateException, and the catch below deletes the
            // ".part" file, so no zero-byte mp3 is left.
            check(tmp.length() > 0L) { "empty download" }
            if (!tmp.renameTo(target)) {
                tmp.copyTo(target, overwrite = true)
                tmp.delete()
            }
            return target.absolutePath
        } catch (t: Throwable) {
            tmp.delete()
            throw t
        }
    }

    override fun downloadPath(songId: String): String? {
        val f = File(downloads, safeName(songId) + ".mp3")
        return if (f.isFile) f.absolutePath else null
    }

    override fun saveArtwork(songId: String, bytes: ByteArray): String? {
        // Empty artwork returns null without touching the disk.
        if (bytes.isEmpty()) return null
        downloads.mkdirs()
        val target = File(downloads, safeName(songId) + ".jpg")
        atomicWrite(target) { it.writeBytes(bytes) }
        return target.absolutePath
    }

    override fun artworkBytes(songId: String): ByteArray? {
        val f = File(downloads, safeName(songId) + ".jpg")
        return if (f.isFile) f.readBytes() else null
    }

    override fun listDownloads(): Map<String, Long> {
        // listFiles returns null when the folder is missing or cannot be read.
        val files = downloads.listFiles() ?: return emptyMap()
        // Keys are file names without ".mp3", which are sanitized ids, so "a b" is listed as
        // "a_b"; values are byte lengths.
        return files
            .filter { it.isFile && it.extension == "mp3" }
            .associate { it.nameWithoutExtension to it.length() }
    }

    override fun deleteDownload(songId: String) {
        File(downloads, safeName(songId) + ".mp3").delete()
        File(downloads, safeName(songId) + ".jpg").delete()
    }

    /**
     * Sums every file in downloads, including ".jpg" artwork and any ".part" file still present.
     */
    override fun storageUsedBytes(): Long = downloads.listFiles()?.sumOf { it.length() } ?: 0L

    private fun atomicWrite(target: File, write: (File) -> Unit) {
        val tmp = File(target.parentFile, target.name + ".part")
        try {
            write(tmp)
            if (!tmp.renameTo(target)) {
                tmp.copyTo(target, overwrite = true)
                tmp.delete()
            }
        } catch (t: Throwable) {
            tmp.delete()
            throw t
        }
    }

    /**
     * Each character other than a letter, digit, '-' or '_' becomes '_', so "ab/c.d" gives
     * "ab_c_d"; "a.b" and "a/b" both map to "a_b".
     */
    private fun safeName(songId: String): String =
        songId.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '_' }
            .joinToString("")
}
