/*
 * Renders the now-playing view for the current song from an AppState snapshot and sends user
 * actions to AppStore methods. NowPlayingScreen builds one lazy column from top to bottom: cover,
 * title and source line, seek bar, transport row, action buttons, sleep and offline notices, and
 * the first ten queue entries. Playback data comes from the store's state. The screen itself keeps
 * only three remembered flags for the queue dialog, the mood picker and the sleep menu, plus the
 * seek-bar drag position. SleepTimerMenu is the dropdown anchored to the sleep button; each of its
 * items closes the menu and then calls a sleep method on the store.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore
import win.taptap.musicmanager.client.store.sourceLabel

/**
 * The now-playing screen: artwork, track info, seek bar, transport,
 * actions and the upcoming queue.
 */
@Composable
fun NowPlayingScreen(state: AppState, store: AppStore) {
    // With no current song the screen shows only the empty state and returns early, so nothing
    // below runs and song is non-null from here on.
    val song = state.current ?: run {
        EmptyState(
            title = "Nothing playing",
            message = "Pick a mood and press play.",
            modifier = Modifier.fillMaxSize(),
        )
        return
    }

    // These flags are remembered without a key, so an open menu or dialog stays open when the
    // track changes.
    var sleepMenu by remember { mutableStateOf(false) }
    var queueOpen by remember { mutableStateOf(false) }
    var picker by remember { mutableStateOf(false) }

    // Scrubbing state: while the user drags the seek bar we show the drag
    // position instead of the playout position, then commit on release.
    val songId = song.id
    // Keyed on the song id, so a drag that is still pending when the track changes is discarded
    // and never shown against, or committed to, the new song.
    var dragSeconds by remember(songId) { mutableStateOf<Float?>(null) }

    // Playback fraction for the slider, for example 90 s of 180 s gives 0.5. A zero or negative
    // duration yields 0 instead of dividing by it, and coerceIn clamps a position that runs past
    // the duration.
    val progress = if (state.durationSeconds > 0) {
        (state.positionSeconds / state.durationSeconds).toFloat().coerceIn(0f, 1f)
    } else 0f

    // Appends the bitrate only when it is positive and "offline" only when the song id is in
    // downloads, e.g. a source label followed by " · 320 kbps · offline".
    val quality = buildString {
        append(sourceLabel(song.source))
        if (song.bitRate > 0) append(" · ").append(song.bitRate).append(" kbps")
        if (state.downloads.contains(song.id)) append(" · offline")
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Cover(
                    store, song.id,
                    Modifier.size(320.dp),
                    shape = MaterialTheme.shapes.large,
                )
            }
        }

        item {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(song.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                val sub = buildString {
                    append(song.artist)
                    // A null album drops both the separator and the album, leaving just the
                    // artist.
                    song.album?.let { append(" · ").append(it) }
                }
                Text(
                    sub,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    quality,
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        item {
            // While the thumb is dragged, the left time label follows the drag; otherwise it shows
            // the playout position.
            val displayedSeconds = dragSeconds ?: state.positionSeconds.toFloat()
            // Dragging stores seconds, not a fraction: 0.25 of a 200 s track gives 50 s, which is
            // turned back into 0.25 for display using the same zero-duration guard. The seek is
            // sent only on release, and clearing dragSeconds afterwards makes the slider follow
            // state.positionSeconds again. With a zero duration every drag maps to 0 s.
            Slider(
                value = dragSeconds?.let { seconds ->
                    if (state.durationSeconds > 0) {
                        (seconds / state.durationSeconds).toFloat().coerceIn(0f, 1f)
                    } else 0f
                } ?: progress,
                onValueChange = { dragSeconds = (it * state.durationSeconds).toFloat() },
                onValueChangeFinished = {
                    dragSeconds?.let { store.seekTo(it.toDouble()) }
                    dragSeconds = null
                },
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    formatDuration(displayedSeconds.toDouble()),
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodyMedium,
                    fontFamily = FontFamily.Monospace,
                )
                // The right-hand label always shows the full duration, not the time remaining.
                Text(
                    formatDuration(state.durationSeconds),
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodyMedium,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }

        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { store.toggleShuffle() }) {
                    Icon(
                        Icons.Default.Shuffle,
                        contentDescription = "Shuffle",
                    )
                }
                IconButton(onClick = { store.previous() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Previous")
                }
                // Only this button's icon and content description change with state.playing; the
                // other transport buttons always look the same.
                FilledIconButton(onClick = { store.togglePlayPause() }) {
                    Icon(
                        if (state.playing) Icons.Default.PauseCircle else Icons.Default.PlayCircle,
                        contentDescription = if (state.playing) "Pause" else "Play",
                    )
                }
                IconButton(onClick = { store.skip() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Next")
                }
                IconButton(onClick = { store.toggleRepeat() }) {
                    Icon(Icons.Default.Repeat, contentDescription = "Repeat")
                }
            }
        }

        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only raises the flag; the mood picker dialog itself is composed after the list,
                // at the end of the screen.
                OutlinedButton(onClick = { picker = true }) {
                    Text("＋ Add to mood")
                }
                Spacer(modifier = Modifier.width(8.dp))
                // Toggles the full queue dialog, which is composed after the list; its own
                // dismissal clears the flag.
                OutlinedButton(onClick = { queueOpen = !queueOpen }) {
                    Text("Queue")
                }
                Spacer(modifier = Modifier.width(8.dp))
                // The Box wraps the button and the DropdownMenu together, so the menu opens at the
                // sleep button.
                Box {
                    OutlinedButton(onClick = { sleepMenu = !sleepMenu }) {
                        Text("Sleep·M")
                    }
                    SleepTimerMenu(
                        expanded = sleepMenu,
                        onDismiss = { sleepMenu = false },
                        state = state,
                        store = store,
                    )
                }
            }
        }

        // Stop-after-this-song takes priority: when it is set, the countdown notice is not shown
        // even if a timer value also exists.
        if (state.sleepAtTrackEnd) {
            item {
                Text(
                    "Sleep mode · stops after this song",
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else if (state.sleepTimerRemainingSeconds != null) {
            item {
                // The branch runs only when the remaining time is not null; the fallback just
                // gives formatDuration a non-null Double.
                Text(
                    "Sleep mode · ${formatDuration(state.sleepTimerRemainingSeconds ?: 0.0)} left",
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodyMedium,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }

        // Shown under the same condition as the " · offline" suffix in the quality line.
        if (state.downloads.contains(song.id)) {
            item {
                Text(
                    "Available offline",
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // Header of the inline queue list
        item {
            // The count is the size of the whole queue, while at most ten rows are listed below.
            Text(
                "Up next · ${state.queue.size}",
                style = MaterialTheme.typography.titleMedium,
            )
        }

        if (state.queue.isEmpty()) {
            item {
                Text(
                    "Queue is empty",
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            // Lazy list keys must be unique, and the same song id may appear twice among these
            // ten items, so the key holds the position too.
            itemsIndexed(state.queue.take(10), key = { i, item -> "np-$i-${item.id}" }) { _, q ->
                QueueItem(q, store)
            }
        }
    }

    // The dialogs sit outside the LazyColumn so they are not tied to a scrolling list item; they
    // stay up until their dismiss callbacks clear the flags.
    if (queueOpen) {
        QueueDialog(state, store, onDismiss = { queueOpen = false })
    }

    if (picker) {
        // The current mood comes from the session and is null when there is none. On a pick, the
        // dialog closes first and then the current song is added to the chosen mood's id.
        MoodPickerDialog(
            moods = state.moods,
            currentMoodId = state.session?.moodId,
            onDismiss = { picker = false },
            onPick = { m ->
                picker = false
                store.addCurrentToMood(m.id)
            },
        )
    }
}

/**
 * Menu of sleep options. Every item calls onDismiss before the store call, so the menu closes
 * whichever option is chosen.
 */
@Composable
fun SleepTimerMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    state: AppState,
    store: AppStore,
) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        DropdownMenuItem(
            text = {
                Text("⏭ Stop after this song", color = MaterialTheme.colorScheme.secondary)
            },
            onClick = { onDismiss(); store.setSleepAfterTrack() },
        )
        // The preset values are passed as whole minutes to setSleepTimer, one menu item per value.
        listOf(15, 30, 45, 60, 90).forEach { minutes ->
            DropdownMenuItem(
                text = { Text("$minutes minutes", color = MaterialTheme.colorScheme.secondary) },
                onClick = { onDismiss(); store.setSleepTimer(minutes) },
            )
        }
        // Cancel appears only while a countdown or stop-after-this-song is active, and it cancels
        // by passing null to setSleepTimer.
        if (state.sleepTimerRemainingSeconds != null || state.sleepAtTrackEnd) {
            HorizontalDivider()
            DropdownMenuItem(
                text = { Text("Cancel sleep mode", color = MaterialTheme.colorScheme.error) },
                onClick = { onDismiss(); store.setSleepTimer(null) },
            )
        }
    }
}
