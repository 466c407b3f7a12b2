/*
 * Draws a 52 dp rounded play or pause icon, chosen from the playing flag of the given app state.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import win.taptap.musicmanager.client.store.AppState

@Composable
fun NowPlayingPlayPauseIcon(state: AppState) {
    // While playing, the pause glyph appears, because the icon names the action a tap would take
    // rather than the current state.
    val icon = if (state.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow
    val contentDescription = if (state.playing) "Pause" else "Play"
    Icon(imageVector = icon, contentDescription = contentDescription, modifier = Modifier.size(52.dp))
}
