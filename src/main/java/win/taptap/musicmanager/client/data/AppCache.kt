/*
 * Persists the session, cached state, settings and playback snapshot as JSON text through an
 * AppStorage, one named entry each. Loads turn read or decode failures into null or a fresh
 * default. Writes and deletes swallow storage exceptions, so callers never see errors and a failed
 * save goes unreported.
 */
package win.taptap.musicmanager.client.data

import kotlinx.serialization.json.Json

class AppCache(private val storage: AppStorage) {
    /**
     * Unknown keys are ignored, so entries with extra fields still decode. With explicitNulls off,
     * null properties are left out on encode and missing nullable ones read back as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    fun loadSession(): SessionState? = read(SESSION_FILE)
        ?.let { runCatching { json.decodeFromString(SessionState.serializer(), it) }.getOrNull() }

    fun saveSession(session: SessionState?) {
        if (session == null) delete(SESSION_FILE)
        else write(SESSION_FILE, json.encodeToString(SessionState.serializer(), session))
    }

    fun load(): CachedState {
        val text = read(CACHE_FILE) ?: return CachedState()
        val loaded = runCatching {
            json.decodeFromString(CachedState.serializer(), text)
        }.getOrNull()
        // A decoded cache whose version differs from CACHE_VERSION is treated as absent, so a
        // format change restarts from an empty CachedState.
        return loaded?.takeIf { it.version == CachedState.CACHE_VERSION } ?: CachedState()
    }

    fun save(state: CachedState) {
        write(CACHE_FILE, json.encodeToString(CachedState.serializer(), state))
    }

    fun loadSettings(): ClientSettings = read(SETTINGS_FILE)
        ?.let { runCatching { json.decodeFromString(ClientSettings.serializer(), it) }.getOrNull() }
        ?: ClientSettings()

    fun saveSettings(settings: ClientSettings) {
        write(SETTINGS_FILE, json.encodeToString(ClientSettings.serializer(), settings))
    }

    fun loadPlayback(): PlaybackSnapshot? = read(PLAYBACK_FILE)
        ?.let { runCatching { json.decodeFromString(PlaybackSnapshot.serializer(), it) }.getOrNull() }

    fun savePlayback(snapshot: PlaybackSnapshot?) {
        // A snapshot with no current item and an empty queue has nothing to restore, so the file
        // is removed instead of written.
        if (snapshot == null || (snapshot.current == null && snapshot.queue.isEmpty())) delete(PLAYBACK_FILE)
        else write(PLAYBACK_FILE, json.encodeToString(PlaybackSnapshot.serializer(), snapshot))
    }

    /**
     * The session file is not deleted here, so the stored session survives a clear.
     */
    fun clear() {
        delete(CACHE_FILE)
        delete(PLAYBACK_FILE)
        delete(SETTINGS_FILE)
    }

    private fun read(name: String) = runCatching { storage.read(name) }.getOrNull()

    private fun write(name: String, text: String) {
        runCatching { storage.write(name, text) }
    }

    private fun delete(name: String) {
        runCatching { storage.delete(name) }
    }

    private companion object {
        const val CACHE_FILE = "mood-cache.json"
        const val SESSION_FILE = "session.json"
        const val SETTINGS_FILE = "settings.json"
        const val PLAYBACK_FILE = "playback.json"
    }
}
