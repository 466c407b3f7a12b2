/*
 * Fetches the mood for search and applies it only if no newer target selection started; failures
 * are ignored.
 */
package win.taptap.musicmanager.client.store

internal suspend fun AppStore.loadSearchTarget(generation: Int, moodId: String) = runCatching { api.mood(moodId) }
        .onSuccess { detail ->
            if (generation != searchTargetGeneration) return@onSuccess // a newer selection won; don't clobber
            applyMoodDetail(detail)
        }
