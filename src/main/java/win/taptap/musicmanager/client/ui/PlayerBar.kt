/*
 * Draws the bottom playback bar and a play-queue dialog whose rows can be dragged to reorder them.
 * PlayerBar reads one AppState snapshot and sends every user action to AppStore. Local open/closed
 * flags decide which menu or dialog is shown. The slider keeps its own drag fraction, so the
 * engine is asked to seek only once, on release. QueueDialog records the pointer position during a
 * drag, and a coroutine loop auto-scrolls the list, finds the row under the pointer with
 * queueIndexAt, and calls store.moveInQueue.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

/** Height of one row in the queue list. */
private val QUEUE_ROW_HEIGHT = 58.dp

/**
 * The playback strip docked to the bottom of the shell while a track is loaded.
 *
 * Shown only while there is a current track (`state.current != null`).
 *
 * Controls:
 *  - seek slider across the top (enabled only on a seekable source with a
 *    known duration)
 *  - mood button: adds the current track to the session's mood, or opens the
 *    mood picker when there is no session
 *  - play queue, an overflow menu and the sleep timer
 *  - cover art, title, artist and progress text; tapping opens Now Playing
 *  - previous · play/pause · skip
 */
@Composable
fun PlayerBar(state: AppState, store: AppStore) {
    // When nothing is loaded the bar emits nothing at all. The remember calls below come after
    // this return, so their flags are dropped while there is no track and start closed again when
    // one loads.
    val current = state.current ?: return

    // Set by the mood button when there is no session and by the overflow entry. Cleared when the
    // picker is dismissed or a mood is picked.
    val pickerOpen = remember { mutableStateOf(false) }
    val sleepMenuOpen = remember { mutableStateOf(false) }
    val moreMenuOpen = remember { mutableStateOf(false) }
    // Opens QueueDialog, which is composed after the Surface, outside the bar's layout.
    val queueOpen = remember { mutableStateOf(false) }
    /** Slider position while the user drags, so the thumb tracks the finger
     *  without seeking the engine on every intermediate value. */
    val draggingFraction = remember(current.id) { mutableStateOf<Float?>(null) }

    // Null means no countdown is running. This one read feeds both the timer button label and the
    // progress line.
    val sleepRemaining = state.sleepTimerRemainingSeconds
    val bg = MaterialTheme.colorScheme.surfaceVariant

    Surface(
        modifier = Modifier.navigationBarsPadding(),
        color = bg,
        tonalElevation = 8.dp,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // A drag value wins over playback position, so the thumb does not jump back while the
            // finger moves. Because draggingFraction is keyed on current.id, a track change drops
            // an unfinished drag. Example: position 90 and duration 240 give 0.375. A position
            // past the end clamps to 1. A duration of 0 gives 0 instead of dividing by zero.
            val displayFraction =
                draggingFraction.value
                    ?: if (state.durationSeconds > 0) {
                        (state.positionSeconds / state.durationSeconds).toFloat().coerceIn(0f, 1f)
                    } else 0f

            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 8.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // onValueChange only updates the local fraction. The store is touched only in
                // onValueChangeFinished. Seeking is disabled for sources the store reports as not
                // seekable, and while the duration is unknown.
                Slider(
                    value = displayFraction,
                    onValueChange = { draggingFraction.value = it },
                    enabled = store.canSeek() && state.durationSeconds > 0,
                    modifier = Modifier.weight(1f),
                    onValueChangeFinished = {
                        val f = draggingFraction.value
                        if (f != null && state.durationSeconds > 0) {
                            // Converts the fraction back to seconds, for example 0.5 × 240 = 120.
                            // The duration check is repeated because it may have changed during
                            // the drag. Clearing the fraction afterwards lets the thumb follow
                            // playback again.
                            store.seekTo(f * state.durationSeconds)
                        }
                        draggingFraction.value = null
                    },
                )
                // Adds the current track to the session's mood, or opens the
                // mood picker when there is no session.
                IconButton(
                    onClick = {
                        if (state.session != null) store.addCurrentToMood(null) else pickerOpen.value = true
                    },
                ) {
                    Icon(
                        imageVector = AppIcons.InsertChart,
                        contentDescription = "Mood scrobble",
                    )
                }
                IconButton(onClick = { queueOpen.value = true }) {
                    Icon(AppIcons.List, contentDescription = "Play queue")
                }
                // Overflow menu; its entry opens the mood picker.
                Box(contentAlignment = Alignment.TopStart) {
                    // Wrapping the button and menu in one Box anchors the dropdown to this button.
                    IconButton(onClick = { moreMenuOpen.value = true }) {
                        Icon(AppIcons.MoreVert, contentDescription = "More playback options")
                    }
                    DropdownMenu(
                        expanded = moreMenuOpen.value,
                        onDismissRequest = { moreMenuOpen.value = false },
                    ) {
                        // Closes the menu before raising the picker, so only one popup is shown at
                        // a time.
                        DropdownMenuItem(
                            text = { Text("Add to mood…") },
                            onClick = {
                                moreMenuOpen.value = false
                                pickerOpen.value = true
                            },
                            leadingIcon = { Icon(AppIcons.InsertChart, contentDescription = null) },
                        )
                    }
                }
                // Sleep timer menu.
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(onClick = { sleepMenuOpen.value = true }) {
                        // While a countdown runs, the button shows the seconds left, for example
                        // "75s", in the error color instead of the icon.
                        val remaining = sleepRemaining
                        if (remaining != null) {
                            Text(
                                "${remaining}s",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        } else {
                            // With stop-after-track set, the icon changes to TimerMinus and takes
                            // the error tint. Otherwise it uses the surrounding content color.
                            Icon(
                                if (state.sleepAtTrackEnd) AppIcons.TimerMinus else AppIcons.Timer,
                                contentDescription = "Sleep timer",
                                tint = if (state.sleepAtTrackEnd) {
                                    MaterialTheme.colorScheme.error
                                } else {
                                    LocalContentColor.current
                                },
                            )
                        }
                    }
                    // The sleep options live in SleepTimerMenu. This Box only supplies the open
                    // flag and a callback that closes it.
                    SleepTimerMenu(
                        expanded = sleepMenuOpen.value,
                        onDismiss = { sleepMenuOpen.value = false },
                        state = state,
                        store = store,
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The cover and text area form one click target that calls openNowPlaying.
                // weight(1f) gives it all the width left over after the three transport buttons.
                Row(
                    modifier = Modifier.weight(1f).clickable { store.openNowPlaying() },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Cover(store, current.id, Modifier.size(48.dp), displaySize = 160)
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            current.title,
                            style = MaterialTheme.typography.bodyLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            current.artist,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Both times are truncated with toInt before formatting, so 90.9 seconds
                        // is shown as 90. Stop-after-track takes precedence over a running
                        // countdown, so only one sleep note is ever appended.
                        Text(
                            buildString {
                                append(formatDuration(state.positionSeconds.toInt()))
                                append(" / ")
                                append(formatDuration(state.durationSeconds.toInt()))
                                if (state.sleepAtTrackEnd) {
                                    append("  ·  sleep after track")
                                } else if (sleepRemaining != null) {
                                    append("  ·  sleep ")
                                    append(formatDuration(sleepRemaining.toInt()))
                                }
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                IconButton(onClick = { store.previous() }, modifier = Modifier.size(40.dp)) {
                    Icon(AppIcons.SkipPrev, contentDescription = "Previous")
                }
                // Play/pause is sized 48dp against 40dp for its neighbours. Its icon and
                // description flip on state.playing.
                IconButton(onClick = { store.togglePlayPause() }, modifier = Modifier.size(48.dp)) {
                    Icon(
                        if (state.playing) AppIcons.Pause else AppIcons.Play,
                        contentDescription = if (state.playing) "Pause" else "Play",
                    )
                }
                IconButton(onClick = { store.skip() }, modifier = Modifier.size(40.dp)) {
                    Icon(AppIcons.SkipNext, contentDescription = "Skip")
                }
            }
        }
    }

    // The dialogs are composed only while their flags are set. Closing a dialog removes it from
    // composition.
    if (queueOpen.value) {
        QueueDialog(state, store) { queueOpen.value = false }
    }

    if (pickerOpen.value) {
        // The session's mood is passed so the picker can mark it. Picking closes the dialog, then
        // adds the track with an explicit mood id. The bar's mood button instead passes null when
        // a session exists.
        MoodPickerDialog(
            moods = state.moods,
            currentMoodId = state.session?.moodId,
            onDismiss = { pickerOpen.value = false },
            onPick = { mood ->
                pickerOpen.value = false
                store.addCurrentToMood(mood.id)
            },
        )
    }
}

/**
 * The play queue in a dialog. Rows drag to reorder: while a drag is in flight
 * the list auto-scrolls near its edges and the queue is reordered whenever the
 * pointer crosses onto another row.
 */
@Composable
fun QueueDialog(
    state: AppState,
    store: AppStore,
    onDismiss: () -> Unit,
) {
    // One list state is shared by the LazyColumn, the auto-scroll loop and onDragStart, which
    // reads row offsets from it.
    val listState = rememberLazyListState()
    /** Index of the grabbed row; null while nothing is dragged. */
    val dragging = remember { mutableStateOf<Int?>(null) }
    /** Pointer y (list viewport coords) and grab point within the row, tracked live. */
    val pointerY = remember { mutableStateOf(0f) }
    // The grab point is measured from the top of the pressed row. It is used in onDragStart to
    // turn a row-relative touch into a viewport y.
    val grabOffset = remember { mutableStateOf(0f) }

    // Converted to pixels because pointerY and the layout offsets are in pixels. At a density of
    // 3, the edge band is 144px.
    val edgePx = with(LocalDensity.current) { 48.dp.toPx() }

    // Auto-scroll while dragging near the list's edges. Re-resolves the hovered
    // row each tick because scrolling moves rows under a stationary pointer.
    LaunchedEffect(dragging.value) {
        // The effect is keyed on dragging.value, so it starts when a drag begins and ends when the
        // value goes back to null. Each reorder changes the key and relaunches the loop, which
        // then carries on from the new index.
        while (dragging.value != null) {
            val y = pointerY.value
            // Example: with a viewport end of 1000px and a 144px band, y below 144 scrolls up 18px
            // per tick and y above 856 scrolls down.
            val viewport = listState.layoutInfo.viewportEndOffset
            if (y < edgePx) {
                listState.scrollBy(-18f)
            } else if (y > viewport - edgePx) {
                listState.scrollBy(18f)
            }
            // The hovered row is read after scrolling, since the rows have moved under a pointer
            // that stayed still.
            val from = dragging.value
            val over = queueIndexAt(listState, y)
            if (from != null && over != null && over != from) {
                // After the move, the dragged index follows the track to its new slot. Without
                // this, the next tick would compare against the old index and move a different
                // row.
                store.moveInQueue(from, over)
                dragging.value = over
            }
            // About 60 ticks per second, so an edge drag scrolls roughly 18 × 60 = 1080px per
            // second.
            delay(16)
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth().heightIn(max = 620.dp),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
        ) {
            Column(modifier = Modifier.padding(vertical = 12.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Play queue",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = onDismiss) { Text("Close") }
                }
                HorizontalDivider(modifier = Modifier.padding(top = 8.dp))

                val queue = state.queue
                // An empty queue shows a message and no list, so there are no rows to drag.
                if (queue.isEmpty()) {
                    Text(
                        "Nothing queued.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(20.dp),
                    )
                } else {
                    // fill = false lets a short queue shrink the list to its content. A long one
                    // is capped by the Surface's 620dp height limit.
                    LazyColumn(state = listState, modifier = Modifier.weight(1f, fill = false)) {
                        itemsIndexed(queue) { index, track ->
                            val isDragging = dragging.value == index
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(QUEUE_ROW_HEIGHT)
                                    .pointerInput(index) {
                                        // The long-press drag detector is keyed on index through
                                        // pointerInput, so it restarts when a row's index changes.
                                        // onDragStart adds the row's viewport top to the touch
                                        // offset: a row at 116px touched 20px down gives pointerY
                                        // 136. If the row is not found among visible items, the
                                        // top falls back to 0. onDrag consumes each change so the
                                        // list does not scroll with the finger, and adds only the
                                        // vertical delta.
                                        detectDragGesturesAfterLongPress(
                                            onDragStart = { offset ->
                                                val rowTop = listState.layoutInfo.visibleItemsInfo
                                                    .firstOrNull { it.index == index }?.offset ?: 0
                                                grabOffset.value = offset.y
                                                pointerY.value = rowTop + grabOffset.value
                                                dragging.value = index
                                            },
                                            onDragEnd = { dragging.value = null },
                                            onDragCancel = { dragging.value = null },
                                            onDrag = { change, dragAmount ->
                                                change.consume()
                                                pointerY.value += dragAmount.y
                                            },
                                        )
                                    }
                                    .padding(horizontal = 20.dp),
                                verticalArrangement = Arrangement.Center,
                            ) {
                                // The grabbed row's title turns to the primary color, so the user
                                // can see which track is moving.
                                Text(
                                    track.title,
                                    color = if (isDragging) MaterialTheme.colorScheme.primary else LocalContentColor.current,
                                    style = MaterialTheme.typography.bodyLarge,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Text(
                                    track.artist,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The index of the visible list row under [y], in list viewport coordinates. */
internal fun queueIndexAt(listState: LazyListState, y: Float): Int? =
    listState.layoutInfo.visibleItemsInfo
        .firstOrNull { y >= it.offset && y < it.offset + it.size }
        ?.index
