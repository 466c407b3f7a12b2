/*
 * Streams a downloaded song's bytes to storage under its id and returns storage's nullable result.
 */
package win.taptap.musicmanager.client.store

import io.ktor.utils.io.ByteReadChannel
import win.taptap.musicmanager.client.api.Song

internal suspend fun AppStore.saveDownloadedSong(song: Song, channel: ByteReadChannel): String? {
    return storage.saveDownloadStream(song.id, channel)
}
