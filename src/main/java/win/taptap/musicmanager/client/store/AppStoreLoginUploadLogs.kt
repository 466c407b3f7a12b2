package win.taptap.musicmanager.client.store

/** Run from login: uploads buffered logs right away. */
internal suspend fun AppStore.loginUploadLogs() {
    uploadLogs(true)
}
