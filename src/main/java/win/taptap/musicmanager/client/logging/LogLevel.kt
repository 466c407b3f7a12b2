/*
 * Severity orders the levels for filtering; the label is stored in records.
 */
package win.taptap.musicmanager.client.logging

enum class LogLevel(val label: String, val severity: Int) {
    DEBUG("debug", 0),
    INFO("info", 1),
    WARN("warn", 2),
    ERROR("error", 3),
}
