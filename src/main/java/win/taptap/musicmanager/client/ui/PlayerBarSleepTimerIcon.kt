/*
 * Draws the sleep timer icon, tinted with the primary color while a timer is active and with the
 * muted variant color otherwise.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import win.taptap.musicmanager.client.store.AppState

private class PlayerBarSleepTimerIcon(
    private val sleepRemaining: Long?,
    private val state: AppState,
) {
    @Composable
    fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        Icon(Icons.Rounded.Bedtime, "Sleep timer",
            tint = if (sleepRemaining != null || state.sleepAtTrackEnd) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            })
    }
}
