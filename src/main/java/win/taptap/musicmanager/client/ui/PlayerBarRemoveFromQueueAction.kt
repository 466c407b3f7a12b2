/*
 * Removes a song from the queue by finding its current position by id at click time. It does
 * nothing if the song is no longer queued.
 */
package win.taptap.musicmanager.client.ui

import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.store.AppStore

internal class PlayerBarRemoveFromQueueAction(
    private val store: AppStore,
    private val song: Song,
) : Function0<Unit> {
    override fun invoke() {
        val queue = store.state.value.queue
        val idx = queue.indexOfFirst { it.id == song.id }
        if (idx >= 0) store.removeFromQueue(idx);
    }
}
