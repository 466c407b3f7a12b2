package win.taptap.musicmanager.client.ui

import kotlin.jvm.internal.Lambda

// Key selector for the queue list: hands each index and its item to the key function.
class PlayerBarQueueItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * An index outside the list throws before the key function runs.
     */
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
