/*
 * Runs the store's log upload at boot and does not handle its outcome.
 */
package win.taptap.musicmanager.client.store

internal suspend fun AppStore.uploadLogsOnBoot() {
    uploadLogs()
}
