/*
 * Draws a 30 dp icon chosen from the app state's playing flag.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import win.taptap.musicmanager.client.store.AppState

private class PlayerBarPlayPauseIcon(private val state: AppState) {
    @Composable
    fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        Icon(
            imageVector = if (state.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
            contentDescription = if (state.playing) "Pause" else "Play",
            modifier = Modifier.size(30.dp),
        )
    }
}
