/*
 * Sets up process-wide state at app start: it stores the application context, starts file logging
 * on platform storage, and installs a crash handler. The handler logs and flushes, then passes the
 * error to the previously installed handler.
 */
package win.taptap.musicmanager.client

import android.app.Application

import win.taptap.musicmanager.client.logging.AppLog

class AudioManagerApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidContextHolder.setContext(applicationContext)
        AppLog.init(platformStorage())
        // Capture uncaught crashes to the file log before the process dies.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                AppLog.error("crash", "Uncaught exception on ${thread.name}", error)
                AppLog.flushNow()
            }
            // runCatching above ensures a logging failure never stops this delegation.
            previous?.uncaughtException(thread, error)
        }
    }
}
