/*
 * Routes system back presses to onBack through the Compose BackHandler while enabled.
 */
package win.taptap.musicmanager.client

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
    BackHandler(enabled = enabled, onBack = onBack)
}
