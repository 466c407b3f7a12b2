/*
 * Renders the now-playing transport row as three icon buttons that hand taps to the AppStore,
 * which owns playback. The composable reads AppState only to pass it on for the middle button's
 * glyph. It keeps no state of its own and redraws when a new state is passed in.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

// Previous / play-pause / skip buttons, with the larger play-pause button in the middle.
@Composable
internal fun LazyItemScope.NowPlayingControls(store: AppStore, state: AppState) {
    // Full width with SpaceEvenly puts equal gaps around the buttons, and vertical centering keeps
    // the 52 dp side buttons level with the 76 dp middle one.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = { store.previous() }, modifier = Modifier.size(52.dp)) {
            Icon(Icons.Rounded.SkipPrevious, "Previous")
        }
        // The tap only calls togglePlayPause, while NowPlayingPlayPauseIcon picks the glyph from
        // state.
        IconButton(onClick = { store.togglePlayPause() }, modifier = Modifier.size(76.dp)) {
            NowPlayingPlayPauseIcon(state)
        }
        IconButton(onClick = { store.skip() }, modifier = Modifier.size(52.dp)) {
            Icon(Icons.Rounded.SkipNext, "Skip")
        }
    }
}
