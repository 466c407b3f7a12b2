package win.taptap.musicmanager.client.store

/** Run from login: uploads buffered logs right away. */
private suspend fun AppStore.loginUploadLogs() {
    uploadLogs(true)
}
