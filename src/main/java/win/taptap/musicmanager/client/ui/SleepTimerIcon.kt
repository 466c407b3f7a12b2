/*
 * Draws the bedtime icon, picking its tint from AppState each time it recomposes.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import win.taptap.musicmanager.client.store.AppState

// Highlighted while a sleep timer or stop-at-track-end is active.
@Composable
internal fun SleepTimerIcon(state: AppState) {
    Icon(
        Icons.Rounded.Bedtime,
        "Sleep timer",
        tint = if (state.sleepTimerRemainingSeconds != null || state.sleepAtTrackEnd) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        }
    )
}
