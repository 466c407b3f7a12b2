package win.taptap.musicmanager.client

import android.content.Context

/** The application context, set by AudioManagerApplication and MainActivity before anything reads it. */
object AndroidContextHolder {
    private lateinit var appContext: Context

    val context: Context get() = appContext

    fun setContext(context: Context) {
        appContext = context
    }
}
