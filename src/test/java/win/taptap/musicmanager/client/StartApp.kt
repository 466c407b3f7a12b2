/*
 * Starts the app as a device would, then writes a screenshot of the first screen to
 * target/start-screen.png. A PlaybackService instance is created and its binder registered for the
 * media session intent, so the activity's binding reaches it. Time is advanced in real and looper
 * steps before capturing.
 */
package win.taptap.musicmanager.client

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

// The host's part under Robolectric: application, bound PlaybackService, MainActivity, then a screenshot.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Empty because ActivityScenario launches the activity; the rule is used only to wait for idle
     * and to capture the root.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(PlaybackService::class.java).create().get()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, PlaybackService::class.java), service.onBind(intent))
        ActivityScenario.launch(MainActivity::class.java)
        // The start.seconds property defaults to 10; each second is ten steps of 100 ms real sleep
        // plus 100 ms of looper time, so 10 gives 100 steps.
        repeat((System.getProperty("start.seconds") ?: "10").toInt() * 10) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        rule.waitForIdle()
        val file = File("target/start-screen.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
