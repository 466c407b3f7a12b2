/*
 * Starts one local Python server process per test JVM and lets tests call its HTTP API directly,
 * so they can check what the server holds after the app has acted. It also registers a Robolectric
 * binding for PlaybackService and polls the main looper until a condition holds. StoreHarness
 * builds on these: it binds the service before it creates AppStore on a MainScope, its signIn
 * waits for booting to end before logging in, and close releases the store, cancels the scope and
 * then destroys the service.
 */
package win.taptap.musicmanager.client

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaSessionService
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

/** The server stand-in (stubs/server.py), started once per test JVM on a free port. */
object StandIn {
    const val USER = "tester"
    const val PASSWORD = "secret"
    /**
     * Lazy, so the process starts on the first read of url and every later read reuses it; port 0
     * lets the server pick a free port, which it reports in its first output line.
     */
    val url: String by lazy {
        val process = ProcessBuilder("python3", "stubs/server.py", "--port", "0", "--user", "$USER:$PASSWORD",
            "--download-seconds", "0.3").redirectErrorStream(true).start()
        // The process is destroyed only when the JVM shuts down, so all test classes in the JVM
        // share one server.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val reader = process.inputStream.bufferedReader()
        val port = Regex("port (\\d+)").find(reader.readLine())!!.groupValues[1]
        // Keeps reading the server's remaining output so a full pipe never stalls the process; as
        // a daemon, the thread does not keep the JVM alive.
        Thread { reader.forEachLine { } }.apply { isDaemon = true }.start()
        "http://127.0.0.1:$port"
    }

    /** A raw call to the stand-in, to check what the server holds after the app acted. */
    fun call(method: String, path: String, token: String?, body: String? = null): Pair<Int, String> {
        // The path goes after /api/v1, so "/me" becomes url + "/api/v1/me".
        val conn = URL("$url/api/v1$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        // HttpURLConnection throws when inputStream is read on an error status, so codes of 400
        // and above are read from errorStream instead; that stream can be null, which yields "".
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        return conn.responseCode to (stream?.bufferedReader()?.readText() ?: "")
    }
}

/** Binds PlaybackService the way Android would for MediaControllerAudioPlayer (as the start does). */
fun bindPlaybackService(): PlaybackService {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(PlaybackService::class.java).create().get()
    val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
    // Robolectric then hands the service's binder to any bindService call with this intent,
    // without a real system binding.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        intent, ComponentName(app, PlaybackService::class.java), service.onBind(intent))
    return service
}

/** Runs the main looper (and the clock) until [condition] holds. */
fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // Fails with IllegalStateException once the wall-clock timeout has passed.
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        // idleFor moves Robolectric's clock on by 50 ms and runs the tasks that are due; the short
        // real sleep gives HTTP and server threads time to progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
}

/** An AppStore as App() builds it, on the main thread's scope, with PlaybackService bound. */
class StoreHarness {
    /**
     * Bound here, before AppStore is constructed, so the binding exists when the store starts.
     */
    val service = bindPlaybackService()
    val scope: CoroutineScope = MainScope()
    val store = AppStore(scope)
    val state: AppState get() = store.state.value

    fun signIn(): StoreHarness {
        waitUntil { !state.booting }
        store.login(StandIn.url, StandIn.USER, StandIn.PASSWORD)
        waitUntil { state.authenticated && !state.loading }
        return this
    }

    fun close() {
        store.release()
        scope.cancel()
        service.onDestroy()
    }
}
