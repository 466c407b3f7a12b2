/*
 * Supplies the Android versions of the platform hooks: OkHttp engine, storage and media3 audio
 * player built from AndroidContextHolder's context, plus network, image-decoding, locking and
 * clock helpers.
 */
package win.taptap.musicmanager.client

import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import win.taptap.musicmanager.client.data.AppStorage
import win.taptap.musicmanager.client.playback.AudioPlayer

val platformName: String = "android"

fun platformEngine(): HttpClientEngine = OkHttp.create()

fun defaultServerUrl(): String = "http://10.0.2.2:8080"

fun platformStorage(): AppStorage = AndroidStorage(AndroidContextHolder.context)

fun createAudioPlayer(): AudioPlayer = MediaControllerAudioPlayer(AndroidContextHolder.context)

/**
 * Counts as unmetered only when the active network has both internet and not-metered capabilities;
 * no active network or no capabilities gives false.
 */
fun isUnmeteredNetwork(): Boolean {
    val cm = AndroidContextHolder.context.getSystemService(ConnectivityManager::class.java)
        ?: return true // can't tell
    val network = cm.activeNetwork ?: return false
    val caps = cm.getNetworkCapabilities(network) ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
}

/**
 * Returns null when BitmapFactory cannot decode the bytes.
 */
fun decodeImage(bytes: ByteArray): ImageBitmap? =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()

// Serializes log writes within this process.
private val LOG_LOCK = Any()
/**
 * Runs the block while holding LOG_LOCK and returns its result; other threads calling withLogLock
 * wait until it finishes.
 */
fun <T> withLogLock(block: () -> T): T = synchronized(LOG_LOCK) { block() }

fun currentTimeMillis(): Long = System.currentTimeMillis()
