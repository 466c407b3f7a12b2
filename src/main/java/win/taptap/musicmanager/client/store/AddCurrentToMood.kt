/*
 * Adds a song to a mood on the server and writes the updated mood into the store's state. The
 * target comes from the explicit id first, then the session's mood. With neither, only an error
 * message is posted. Any failure in the main path is passed to message.
 */
package win.taptap.musicmanager.client.store

import kotlinx.coroutines.flow.update
import win.taptap.musicmanager.client.api.Session
import win.taptap.musicmanager.client.api.Song

internal suspend fun AppStore.addCurrentToMood(targetMoodId: String?, session: Session?, song: Song) {
    runCatching {
        val target = targetMoodId ?: session?.moodId
        if (target == null) {
            _state.update {
                it.copy(
                    message = "Start a mood before adding tracks",
                    messageIsError = true,
                    messageId = it.messageId + 1,
                )
            }
            // runCatching is inline, so this return leaves the whole function, not just the
            // lambda.
            return
        }
        val result = api.addSong(target, song.id)
        val updatedMood = result.detail.mood
        // Only the mood whose id matches is replaced. messageId is bumped so a repeated identical
        // message still counts as new.
        _state.update { current ->
            current.copy(
                moods = current.moods.map { if (it.id == updatedMood.id) updatedMood else it },
                message = "Added to ${updatedMood.name}",
                messageIsError = false,
                messageId = current.messageId + 1,
            )
        }
        // Refreshing the mood detail is best effort; a failure here is ignored.
        runCatching { api.mood(updatedMood.id) }.getOrNull()?.let { applyMoodDetail(it) }
    }.onFailure(::message)
}
