/*
 * Turns a long-press drag on the queue list into live reordering, sharing three mutable states
 * with whatever draws the dragged row. On start it records the grabbed index, the pointer y and
 * where inside the row the finger landed. Each move updates the pointer y, and when the finger
 * crosses onto another row it moves the song in the store and follows it to the new index. Ending
 * or cancelling clears the dragged index.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import win.taptap.musicmanager.client.store.AppStore

// Long-press a queue row, then drag it to reorder the queue.
private class PlayerBarQueueDragHandler(
    private val listState: LazyListState,
    private val draggingIndex: MutableState<Int?>,
    private val dragPointerY: MutableState<Float>,
    private val grabOffset: MutableState<Float>,
    private val store: AppStore,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGesturesAfterLongPress(
            onDragStart = { startOffset: Offset ->
                val from = queueIndexAt(listState, startOffset.y)
                val tile = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == from }
                if (from != null && tile != null) {
                    draggingIndex.value = from
                    dragPointerY.value = startOffset.y
                    // Distance from the row's top to the finger. For example, a pointer at y 260
                    // over a row starting at 240 stores 20.
                    grabOffset.value = startOffset.y - tile.offset
                }
            },
            onDrag = { change: PointerInputChange, _: Offset ->
                change.consume()
                dragPointerY.value = change.position.y
                val from = draggingIndex.value
                val atPointer = queueIndexAt(listState, change.position.y)
                if (from != null && atPointer != null && atPointer != from) {
                    store.moveInQueue(from, atPointer)
                    // Tracking the new index keeps later comparisons on the moved song. Without
                    // it, the next move would shift whatever song now sits at the old index.
                    draggingIndex.value = atPointer
                }
            },
            onDragEnd = {
                draggingIndex.value = null
            },
            onDragCancel = {
                draggingIndex.value = null
            },
        )
    }
}
