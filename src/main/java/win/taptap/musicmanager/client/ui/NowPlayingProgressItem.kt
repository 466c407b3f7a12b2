/*
 * Renders a seek slider above a row that shows elapsed and total time, as one item of a lazy list.
 * While the user drags, the slider shows the caller-held drag value instead of the incoming
 * progress. On release, it turns that value into seconds, asks the store to seek, and clears the
 * drag so the slider follows playback again.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

@Composable
fun LazyItemScope.NowPlayingProgressItem(progress: Float, store: AppStore, state: AppState, dragSeconds: MutableState<Float?>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val localDrag = dragSeconds.value
        val sliderValue = localDrag ?: progress
        // Seeking needs the store's permission and a positive duration, which the release handler
        // checks again before multiplying.
        val canSeek = store.canSeek() && state.durationSeconds > 0
        Slider(value = sliderValue, onValueChange = { dragSeconds.value = it }, enabled = canSeek, onValueChangeFinished = {
            // The drag value is a fraction of the track length
            val value = dragSeconds.value
            if (value != null && state.durationSeconds > 0) {
                // For example, a drag value of 0.25 on a 200-second track seeks to 50 seconds.
                store.seekTo(value * state.durationSeconds)
            }
            dragSeconds.value = null
        })
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Position is truncated to whole seconds before formatting, so 75.9 is passed as 75.
            Text(
                formatDuration(state.positionSeconds.toInt()),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            // The weighted spacer pushes the total duration to the far end of the row.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                formatDuration(state.durationSeconds.toInt()),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
