package win.taptap.musicmanager.client

/** App version string. */
const val APP_VERSION = "0.5.0"
