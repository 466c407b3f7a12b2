/*
 * Keeps a capped, in-memory list of redacted log records and mirrors it to a JSON file in the
 * attached storage. Each level call redacts and trims its text. It then appends a record with a
 * rising id inside withLogLock and prints the line. Warnings and errors are written to the file at
 * once, while lower levels are batched through a single delayed coroutine flush. Callers read
 * batches with pending and drop them with markUploaded, which rewrites the file. Until init or
 * attach supplies storage, flushNow writes nothing.
 */
package win.taptap.musicmanager.client.logging

import kotlin.math.max
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import win.taptap.musicmanager.client.APP_VERSION
import win.taptap.musicmanager.client.currentTimeMillis
import win.taptap.musicmanager.client.platformName
import win.taptap.musicmanager.client.withLogLock
import win.taptap.musicmanager.client.data.AppStorage

object AppLog {
    const val MAX_ENTRIES = 500
    const val FILE = "logs.json"

    private const val FLUSH_DELAY_MS = 1500L
    private const val MAX_TAG = 48
    private const val MAX_MESSAGE = 2_000
    private const val MAX_DETAIL = 8_000

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    private var storage: AppStorage? = null
    private var scope: CoroutineScope? = null
    private var entries = mutableListOf<LogRecord>()
    private var nextId: Long = 1L
    private var owner: String? = null
    private var flushJob: Job? = null
    private var collecting = true
    private var minimum = LogLevel.INFO
    private val sessionId = newSessionId()

    fun attach(storage: AppStorage, scope: CoroutineScope) {
        // Only the first call loads storage; later calls just replace the scope used for delayed
        // flushes.
        if (this.storage == null) init(storage)
        this.scope = scope
    }

    fun init(storage: AppStorage) {
        withLogLock {
            this.storage = storage
            // A missing or unparsable file gives null here, so the log starts empty with id 1.
            val loaded = runCatching {
                storage.read(FILE)?.let { json.decodeFromString<StoredLogs>(it) }
            }.getOrNull()
            entries = loaded?.entries?.toMutableList() ?: mutableListOf()
            // Takes the larger of the saved counter and one past the highest loaded id, so new ids
            // never repeat loaded ones; a saved 5 with a highest id of 9 gives 10.
            nextId = max(loaded?.nextId ?: 1L, (entries.maxOfOrNull { it.id } ?: 0L) + 1L)
            owner = loaded?.owner
        }
        info("app", "Started AudioManager $APP_VERSION on $platformName")
    }

    fun setCollecting(enabled: Boolean) { collecting = enabled }
    fun setMinimumLevel(level: LogLevel) { minimum = level }

    fun setOwner(name: String?) {
        val reset = withLogLock {
            // Entries are wiped only when one non-null owner is replaced by a different non-null
            // owner; moving to or from null keeps them.
            val changed = owner != null && name != null && owner != name
            if (changed) {
                entries.clear()
                nextId = 1L
            }
            owner = name
            changed
        }
        // The flush runs after the lock block, and only when entries were actually discarded.
        if (reset) flushNow()
    }

    fun ownerName(): String? = withLogLock { owner }

    fun debug(tag: String, message: String, error: Throwable? = null) = log(LogLevel.DEBUG, tag, message, error)
    fun info(tag: String, message: String, error: Throwable? = null) = log(LogLevel.INFO, tag, message, error)
    fun warn(tag: String, message: String, error: Throwable? = null) = log(LogLevel.WARN, tag, message, error)
    fun error(tag: String, message: String, error: Throwable? = null) = log(LogLevel.ERROR, tag, message, error)

    /**
     * Returns the oldest records first, because records are appended at the end and trimmed from
     * the front; a limit below 1 is treated as 1.
     */
    fun pending(limit: Int = 100): List<LogRecord> = withLogLock { entries.take(limit.coerceAtLeast(1)) }

    fun pendingCount(): Int = withLogLock { entries.size }

    fun markUploaded(ids: Set<Long>) {
        if (ids.isEmpty()) return
        withLogLock { entries.removeAll { it.id in ids } }
        flushNow()
    }

    fun clear() {
        withLogLock {
            entries.clear()
            nextId = 1L
            owner = null
        }
        // A failed delete is ignored, so a stale file may be reloaded by a later init.
        runCatching { storage?.delete(FILE) }
    }

    fun flushNow() {
        val target = storage ?: return
        val snapshot = withLogLock { StoredLogs(nextId, owner, entries.toList()) }
        // Write failures are swallowed; the in-memory entries stay as they are.
        runCatching { target.write(FILE, json.encodeToString(snapshot)) }
    }

    // Masks bearer tokens, authorization headers and secret values in query strings and JSON.
    fun redact(value: String): String {
        var text = value
        text = bearer.replace(text) { "${it.groupValues[1]}***" }
        text = authorization.replace(text) { "${it.groupValues[1]}***" }
        text = querySecret.replace(text) { "${it.groupValues[1]}***" }
        return jsonSecret.replace(text) { "${it.groupValues[1]}***${it.groupValues[2]}" }
    }

    private fun log(level: LogLevel, tag: String, message: String, error: Throwable?) {
        // Records below the minimum severity are dropped before any redaction or locking work
        // happens.
        if (!collecting || level.severity < minimum.severity) return
        val cleanTag = redact(tag).trim().take(MAX_TAG).ifBlank { "app" }
        val cleanMessage = redact(message).trim().take(MAX_MESSAGE).ifBlank { "(empty)" }
        // A stack trace that is blank after redaction is stored as null rather than as an empty
        // detail.
        val stacktrace = error?.stackTraceToString()?.let { redact(it).take(MAX_DETAIL) }?.takeIf { it.isNotBlank() }
        withLogLock {
            entries.add(
                LogRecord(
                    id = nextId++,
                    timestamp = currentTimeMillis(),
                    level = level.label,
                    tag = cleanTag,
                    message = cleanMessage,
                    detail = stacktrace,
                    sessionId = sessionId,
                ),
            )
            // Drops the oldest records, so at most MAX_ENTRIES remain.
            while (entries.size > MAX_ENTRIES) entries.removeAt(0)
        }
        println("${level.label.uppercase()}/$cleanTag: $cleanMessage")
        // WARN and ERROR persist immediately; DEBUG and INFO only schedule a delayed write.
        if (level.severity >= LogLevel.WARN.severity) flushNow() else scheduleFlush()
    }

    // Batches low-severity writes: one delayed flush at a time, or an immediate flush without a scope.
    private fun scheduleFlush() {
        val target = scope
        if (target == null) {
            flushNow()
            return
        }
        val current = flushJob
        // While a delayed flush is pending, further low-level logs add no new job, because that
        // flush will write them too.
        if (current?.isActive == true) return
        flushJob = target.launch {
            delay(FLUSH_DELAY_MS)
            // The job is cleared before writing, so a log arriving during the write can schedule
            // the next flush.
            flushJob = null
            flushNow()
        }
    }

    private fun newSessionId(): String =
        "run-" + buildString {
            repeat(2) {
                append(Random.nextInt().toUInt().toString(16).padStart(8, '0'))
            }
        }

    /**
     * Only tokens of eight or more characters are masked; the captured prefix is kept.
     */
    private val bearer = Regex("""(?i)\b(bearer\s+)[A-Za-z0-9._~+/=-]{8,}""")
    /**
     * Masks everything after the colon up to the end of that line.
     */
    private val authorization = Regex("""(?i)\b(authorization\s*:\s*)[^\r\n]+""")
    private val querySecret = Regex("""(?i)(\b(?:token|access_token|password|passwd|arl|key)=)[^&\s"'<>]+""")
    private val jsonSecret = Regex("""(?i)("(?:token|access_token|password|arl|key)"\s*:\s*")[^"]*(")""")
}
